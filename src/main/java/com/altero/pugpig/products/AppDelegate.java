package com.altero.pugpig.products;

import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.SettingsActivity;
import com.altero.pugpigbolt.ui.fragment.SettingsFragmentDirections;

import java.net.URL;
import java.util.ArrayList;

/**
 * The storefront app's delegate: its filters, the picker's saved position and filter, loading
 * the documents, promo links and the app-wide actions of the toolbar icons.
 */
public class AppDelegate {
	public static final String SCRAPBOOK_GROUP = "scrapbook";
	private static final String ACCOUNT_TAB = "account";

	private Dictionary docPickerPosition;
	private int docPickerFilterIndex;

	public AppDelegate() {
		refreshDocumentsAndDownload(false);
	}

	/**
	 * Gives the manager All, Downloaded, then one grouped filter per Config.plist "Filters" entry.
	 */
	public void addFiltersToManager(PPDocumentPickerFilterManager manager) {
		ArrayList<PPDocumentFilter> filters = new ArrayList<>();
		filters.add(new PPAllDocumentFilter());
		filters.add(new PPDownloadedDocumentFilter());
		ArrayList<Dictionary> entries = PPConfig.sharedConfig().filterProviders();
		if (entries != null)
			for (Dictionary entry : entries)
				filters.add(new PPGroupedDocumentFilter(entry));
		manager.setFilters(filters);
	}

	public Dictionary docPickerPosition() {
		return docPickerPosition;
	}

	public void setDocPickerPosition(Dictionary position) {
		docPickerPosition = position;
	}

	public int docPickerFilterIndex() {
		return docPickerFilterIndex;
	}

	public void setDocPickerFilterIndex(int index) {
		docPickerFilterIndex = index;
	}

	public boolean isLoading() {
		return DocumentManager.sharedManager().isLoading();
	}

	/**
	 * Loads the feed and the promo pages again; with download, the newest document is
	 * downloaded once the feed has loaded.
	 */
	public void refreshDocumentsAndDownload(boolean download) {
		DocumentManager.sharedManager().refresh(download);
		PromoSlotsManager.sharedInstance().refresh();
	}

	/**
	 * Follows the promo's link: pugpig://subscribe opens the subscribe screen,
	 * pugpig://document/<id> opens that document, any other web link opens in the browser.
	 * @return whether the link led somewhere
	 */
	public boolean promoSlotClick(PromoSlot promoSlot) {
		URL link = promoSlot.link();
		if (link == null)
			return false;
		if ("subscribe".equals(link.getHost()))
			return showSubscribe();
		if ("pugpig".equals(link.getProtocol())) {
			Document document = "document".equals(link.getHost())
					? DocumentManager.sharedManager().documentWithUuid(link.getPath().replaceFirst("^/", "")) : null;
			if (document != null)
				PPDocumentUtils.openDocument(document);
			return document != null;
		}
		Application.topViewController().presentViewController(BrowserViewController.launcherForUrl(link.toExternalForm()));
		return true;
	}

	public void promoSlotExecute(PromoSlot promoSlot) {
		promoSlotClick(promoSlot);
	}

	public void closeApp() {
		ViewController top = Application.topViewController();
		if (top != null)
			top.finishAffinity();
	}

	/**
	 * Loads the feed again and downloads its newest document.
	 */
	public boolean updateCurrentDocument() {
		refreshDocumentsAndDownload(true);
		return true;
	}

	/**
	 * Brings the storefront back on top, closing the screens above it.
	 */
	public boolean returnToDocumentPicker() {
		ViewController top = Application.topViewController();
		if (top == null)
			return false;
		top.startActivity(new Intent(top, DocumentPickerViewController.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		return true;
	}

	/**
	 * The reader's saved items, when Config.plist's "Enable Scrapbooking" is on; else null.
	 */
	public Scrapbook scrapbook() {
		return PPConfig.sharedConfig().enableScrapbooking() ? Application.shared(Scrapbook.class, Scrapbook::new) : null;
	}

	/**
	 * Shows the saved items of the scrapbook's own group.
	 */
	public boolean openScrapbook() {
		if (scrapbook() == null)
			return false;
		SettingsActivity.navigate(Application.topViewController(), SettingsFragmentDirections.actionGlobalSavedTimeline().setGroup(SCRAPBOOK_GROUP));
		return true;
	}

	public boolean showSettings() {
		return showSettingsTab(SettingsActivity.SETTINGS_TAB);
	}

	/**
	 * The settings screen of the account tab (sign-in and subscription rows).
	 */
	public boolean showAccount() {
		return showSettingsTab(ACCOUNT_TAB);
	}

	private boolean showSettingsTab(String name) {
		ViewController top = Application.topViewController();
		if (top == null || App.getConfig().tab(name) == null)
			return false;
		top.startActivity(SettingsActivity.intent(top, name));
		return true;
	}

	boolean showSubscribe() {
		SettingsActivity.navigate(Application.topViewController(), SettingsFragmentDirections.actionGlobalSubscribe());
		return true;
	}
}
