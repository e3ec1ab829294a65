/*
 * Exercises the storefront activity end to end against the stub feed of five documents. It covers
 * what the picker shows, filters from the bar and the drawer and their return on a new launch,
 * search, cover taps and long presses, promo slots, the wishlist popover, the order in which back
 * closes things, document-set changes and an offline start. Helpers find picker views by integer
 * tag with a recursive walk: 1 marks a cover image, 3 a title and 4 the action button. Started
 * activities are read one at a time with nextStarted, so a test takes earlier intents before
 * checking a later one.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.support.AppTest;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.PPFilterBar;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.standin.StoreBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StorefrontTest extends AppTest {
	/**
	 * The feed's order as the picker shows it with no narrowing filter. Tests compare against it
	 * once a search is closed or the network returns.
	 */
	private static final List<String> ALL = Arrays.asList("December 2026", "November 2026", "Winter Special", "Summer Special", "Reader's Guide");

	private static PPDocumentPicker picker(DocumentPickerViewController storefront) {
		return storefront.findViewById(R.id.documentPicker);
	}

	/** The titles (tag 3) the picker shows, in order. */
	private static List<String> shownTitles(DocumentPickerViewController storefront) {
		List<String> titles = new ArrayList<>();
		collect(picker(storefront), 3, titles, new ArrayList<>());
		return titles;
	}

	/**
	 * A depth-first walk that adds matches to views in layout order, and also adds the text of any
	 * TextView among them to texts. The boxed int must equal the view's tag, so a tag held as the
	 * String "3" or as a Long never matches.
	 */
	private static void collect(View view, int tag, List<String> texts, List<View> views) {
		if (Integer.valueOf(tag).equals(view.getTag())) {
			views.add(view);
			if (view instanceof TextView)
				texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), tag, texts, views);
	}

	private static List<View> tagged(DocumentPickerViewController storefront, int tag) {
		List<View> views = new ArrayList<>();
		collect(picker(storefront), tag, new ArrayList<>(), views);
		return views;
	}

	/**
	 * Every child whose text equals name is clicked, and a name that is absent clicks nothing, so
	 * later assertions fail instead. Each child is cast to TextView, so any other view type here
	 * throws. The idle lets the picker reload.
	 */
	private static void chooseFilter(DocumentPickerViewController storefront, int viewId, String name) {
		ViewGroup filters = storefront.findViewById(viewId);
		for (int i = 0; i < filters.getChildCount(); i++)
			if (((TextView) filters.getChildAt(i)).getText().toString().equals(name))
				click(filters.getChildAt(i));
		idle(1000);
	}

	private static PPToolbar toolbar(DocumentPickerViewController storefront) {
		return storefront.findViewById(R.id.documentPickerToolbar);
	}

	/**
	 * Fails with the missing name as its message instead of returning null.
	 */
	private static Document document(String name) {
		for (Object document : DocumentManager.sharedManager().documents())
			if (((Document) document).name().equals(name))
				return (Document) document;
		throw new AssertionError(name);
	}

	private static void download(Document document) {
		// No callback is passed; isDownloaded is polled instead.
		document.download(null);
		waitFor(document::isDownloaded);
	}

	@Test
	public void opensWithTheFeedsDocumentsInTheThemesLook() {
		DocumentPickerViewController storefront = launchWithDocuments();
		assertEquals(ALL, shownTitles(storefront));
		// Waits until the fifth and last cover has its image, then checks that every cover is
		// fully opaque.
		waitFor(() -> ((ImageView) tagged(storefront, 1).get(4)).getDrawable() != null);
		for (View cover : tagged(storefront, 1))
			assertEquals(1f, cover.getAlpha(), 0f);
		assertEquals("Download", ((TextView) tagged(storefront, 4).get(0)).getText().toString());
		assertEquals(View.INVISIBLE, tagged(storefront, 5).get(0).getVisibility());
		assertEquals(0xFFFFF8F0, ((ColorDrawable) storefront.view().getBackground()).getColor());
		assertNotNull(((ImageView) storefront.findViewById(R.id.documentPickerBackground)).getDrawable());
		assertEquals("Editions", toolbar(storefront).getTitle().toString());
	}

	@Test
	public void filtersShowTheirDocumentsAndAreRestoredOnReturn() {
		DocumentPickerViewController storefront = launchWithDocuments();
		assertEquals(View.VISIBLE, storefront.findViewById(R.id.filtersToolbar).getVisibility());
		// The filter bar indices seen in these tests are 1 for Downloaded and 2 for Specials. A
		// fresh launch brings back the last filter chosen together with its list.
		chooseFilter(storefront, R.id.filtersToolbar, "Specials");
		assertEquals(Arrays.asList("Winter Special", "Summer Special"), shownTitles(storefront));

		download(document("November 2026"));
		chooseFilter(storefront, R.id.filtersToolbar, "Downloaded");
		assertEquals(Arrays.asList("November 2026"), shownTitles(storefront));

		DocumentPickerViewController again = launchWithDocuments();
		assertEquals(1, ((PPFilterBar) again.findViewById(R.id.filtersToolbar)).currentFilterIndex());
		assertEquals(Arrays.asList("November 2026"), shownTitles(again));
	}

	@Test
	public void aFilterOfOnePinnedDocumentOpensItAndKeepsThePreviousFilter() {
		DocumentPickerViewController storefront = launchWithDocuments();
		chooseFilter(storefront, R.id.filtersToolbar, "Specials");
		// Takes whatever intent is already queued, so the next read belongs to the Guide choice.
		// Guide holds one pinned document, so choosing it opens that document in the browser,
		// while the bar and the list stay on Specials.
		nextStarted(storefront);
		chooseFilter(storefront, R.id.filtersToolbar, "Guide");
		Intent opened = nextStarted(storefront);
		assertEquals(BrowserViewController.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://localhost:18473/content/guide.html", opened.getStringExtra("url"));
		assertEquals(2, ((PPFilterBar) storefront.findViewById(R.id.filtersToolbar)).currentFilterIndex());
		assertEquals(Arrays.asList("Winter Special", "Summer Special"), shownTitles(storefront));
	}

	@Test
	public void aFilterChosenBeforeTheBackKeyIsRestoredAndThePinnedFilterReturnsToIt() {
		// Uses a bare launch and waits for titles itself. Specials, chosen before back and the
		// activity's destruction, is still index 2 on the next launch. Choosing Guide from there
		// leaves it at 2 as well.
		ActivityController<DocumentPickerViewController> first = launch();
		waitFor(() -> !shownTitles(first.get()).isEmpty());
		chooseFilter(first.get(), R.id.filtersToolbar, "Specials");
		first.get().onBackPressed();
		first.pause().stop().destroy();

		DocumentPickerViewController again = launchWithDocuments();
		PPFilterBar filters = again.findViewById(R.id.filtersToolbar);
		assertEquals(2, filters.currentFilterIndex());
		chooseFilter(again, R.id.filtersToolbar, "Guide");
		assertEquals(2, filters.currentFilterIndex());
	}

	@Test
	public void withoutTheFilterBarTheDrawerMenuFilters() {
		// Edits the live theme to hide the filter bar and add a filtermenu toolbar icon. The
		// finally block undoes both even when an assertion fails, so later tests see the theme
		// unchanged.
		Dictionary picker = (Dictionary) PPTheme.currentTheme().objectForKey("Picker");
		ArrayList<Object> icons = PPTheme.currentTheme().arrayForKey("documentPickerToolbar.Icons");
		Dictionary filterMenu = new Dictionary();
		filterMenu.setObject("filtermenu", "Name");
		picker.setBool(false, "ShowFilterBar");
		icons.add(filterMenu);
		try {
			DocumentPickerViewController storefront = launchWithDocuments();
			assertEquals(View.GONE, storefront.findViewById(R.id.filtersToolbar).getVisibility());
			DrawerLayout drawer = storefront.findViewById(R.id.drawer_layout);
			clickIcon(toolbar(storefront), "Filters");
			idle(1000);
			drawer.computeScroll();               // the drawer's slide runs on draws, which this host leaves out
			idle(100);
			assertTrue(drawer.isDrawerOpen(android.view.Gravity.START));
			// Choosing from the drawer's filtersMenu narrows the list and closes the drawer, which
			// shows only after another scroll step.
			chooseFilter(storefront, R.id.filtersMenu, "Specials");
			assertEquals(Arrays.asList("Winter Special", "Summer Special"), shownTitles(storefront));
			drawer.computeScroll();
			idle(100);
			assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));
		} finally {
			picker.setBool(true, "ShowFilterBar");
			icons.remove(filterMenu);
		}
	}

	@Test
	public void searchMatchesNameOrDescriptionAndClosingRestoresTheList() {
		DocumentPickerViewController storefront = launchWithDocuments();
		PPSearchToolbar search = storefront.findViewById(R.id.searchToolbar);
		clickIcon(toolbar(storefront), "Search");
		assertEquals(View.VISIBLE, search.getVisibility());
		// The field is reached by position, as the first child of the search bar's third child.
		// Matching ignores case ("SPECIAL" finds the two Specials) and reaches descriptions
		// ("gardens" finds only November 2026, whose title lacks the word).
		EditText field = (EditText) ((LinearLayout) search.getChildAt(2)).getChildAt(0);
		field.setText("SPECIAL");
		idle(1000);
		assertEquals(Arrays.asList("Winter Special", "Summer Special"), shownTitles(storefront));
		field.setText("gardens");
		idle(1000);
		assertEquals(Arrays.asList("November 2026"), shownTitles(storefront));
		assertNull(picker(storefront).promoSlots());           // no promos while searching
		assertNull(picker(storefront).heroPromo());

		click(search.getChildAt(1));           // its back icon
		idle(1000);
		assertEquals(View.GONE, search.getVisibility());
		assertEquals("", field.getText().toString());
		assertEquals(ALL, shownTitles(storefront));
	}

	@Test
	public void tappingACoverOpensTheDocumentOnlineOrItsDownloadedCopy() {
		DocumentPickerViewController storefront = launchWithDocuments();
		// Tapping the first cover opens its online page. Once it is downloaded, the same
		// document's action button gives a file: URL instead.
		click(tagged(storefront, 1).get(0));
		Intent online = nextStarted(storefront);
		assertEquals("http://localhost:18473/content/issue-2026-12.html", online.getStringExtra("url"));

		download(document("December 2026"));
		click(tagged(storefront, 4).get(0));    // now "Read"
		Intent offline = nextStarted(storefront);
		assertTrue(offline.getStringExtra("url").startsWith("file:"));
		// Building the browser from that intent checks that its WebView loads the local copy under
		// documents/issue-2026-12.
		BrowserViewController browser = org.robolectric.Robolectric.buildActivity(BrowserViewController.class, offline).setup().get();
		WebView web = (WebView) browser.view().getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/documents/issue-2026-12/issue-2026-12.html"));
	}

	@Test
	public void longPressOffersTheDocumentsActionsAndReloadsTheDownloadedFilter() {
		DocumentPickerViewController storefront = launchWithDocuments();
		// Downloaded starts empty; going back to All puts November 2026 second. Downloaded is then
		// chosen while the action dialog is open, and its Download item makes that list reload to
		// show the new copy.
		chooseFilter(storefront, R.id.filtersToolbar, "Downloaded");
		assertTrue(shownTitles(storefront).isEmpty());
		chooseFilter(storefront, R.id.filtersToolbar, "All");

		tagged(storefront, 1).get(1).performLongClick();
		assertEquals("November 2026", dialogTitle());
		ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Open", actions.getAdapter().getItem(0));
		assertEquals("Download", actions.getAdapter().getItem(1));
		assertEquals("Cancel", actions.getAdapter().getItem(2));
		chooseFilter(storefront, R.id.filtersToolbar, "Downloaded");
		shadowOf(actions).performItemClick(1);
		waitFor(() -> shownTitles(storefront).equals(Arrays.asList("November 2026")));
	}

	/**
	 * A minimal main-frame GET with a user gesture, passed to shouldOverrideUrlLoading as if a
	 * link in the page had been tapped.
	 */
	private static WebResourceRequest tap(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
		};
	}

	/**
	 * Reads the title of the most recent dialog through appcompat's alertTitle view. A dialog
	 * without that view makes the cast's getText throw.
	 */
	private static String dialogTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
	}

	@Test
	public void promosFollowTheirRulesAndTheirLinks() {
		DocumentPickerViewController storefront = launchWithDocuments();
		PPDocumentPicker picker = picker(storefront);
		assertEquals("subscribe", picker.heroPromo().link().getHost());      // marketing: not a subscriber
		assertEquals(1, picker.promoSlots().size());                       // the guide; not private, not specials
		PromoSlot guide = picker.promoSlots().get(0);
		assertEquals("pugpig://document/guide", guide.link().toString());

		chooseFilter(storefront, R.id.filtersToolbar, "Specials");
		assertEquals(2, picker.promoSlots().size());

		// Link taps in promo pages go through their WebViewClient. A document link starts that
		// document's browser URL, and the subscribe link starts an activity whose "action" extra
		// is the subscribe action id.
		WebView page = (WebView) guide.getChildAt(0);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tap("pugpig://document/guide"));
		assertEquals("http://localhost:18473/content/guide.html", nextStarted(storefront).getStringExtra("url"));
		WebView hero = (WebView) picker.heroPromo().getChildAt(0);
		shadowOf(hero).getWebViewClient().shouldOverrideUrlLoading(hero, tap("pugpig://subscribe"));
		assertEquals(com.altero.pugpigbolt.R.id.action_global_subscribe, nextStarted(storefront).getIntExtra("action", 0));

		// The paid flag takes effect once the looper runs, which drops the hero and adds the
		// private slot.
		Application.shared(StoreBilling.class, StoreBilling::new).setPaidForTest("subscription.annual", true);
		idle(1000);
		assertNull(picker.heroPromo());                                    // nothing left to buy
		assertEquals(3, picker.promoSlots().size());                       // the private one too
	}

	@Test
	public void wishlistListsWhatIsNotDownloadedAndBackClosesItFirst() {
		// With Winter Special downloaded, the wishlist lists the other four documents, and Summer
		// Special is the third. Downloading it from its dialog adds it to the Downloaded list
		// still on screen.
		DocumentPickerViewController storefront = launchWithDocuments();
		download(document("Winter Special"));
		chooseFilter(storefront, R.id.filtersToolbar, "Downloaded");
		clickIcon(toolbar(storefront), "Wishlist");
		// The popover is a fragment, so pending transactions run now to attach it. Its ListView is
		// the second child of the container's first child.
		storefront.getFragmentManager().executePendingTransactions();
		ViewGroup popovers = storefront.findViewById(R.id.popoversContainer);
		ListView list = (ListView) ((ViewGroup) popovers.getChildAt(0)).getChildAt(1);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Summer Special", list.getAdapter().getItem(2).toString());
		shadowOf(list).performItemClick(2);
		assertEquals("Summer Special", dialogTitle());
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);     // Download
		waitFor(() -> shownTitles(storefront).equals(Arrays.asList("Winter Special", "Summer Special")));

		clickIcon(toolbar(storefront), "Search");
		// Back closes one thing at a time: first the popover (search stays open), then search, and
		// only the third press finishes the activity.
		storefront.onBackPressed();
		storefront.getFragmentManager().executePendingTransactions();
		assertEquals(0, popovers.getChildCount());
		assertEquals(View.VISIBLE, storefront.findViewById(R.id.searchToolbar).getVisibility());
		storefront.onBackPressed();
		assertEquals(View.GONE, storefront.findViewById(R.id.searchToolbar).getVisibility());
		assertFalse(storefront.isFinishing());
		storefront.onBackPressed();
		assertTrue(storefront.isFinishing());
	}

	@Test
	public void aChangedDocumentSetIsShown() {
		DocumentPickerViewController storefront = launchWithDocuments();
		chooseFilter(storefront, R.id.filtersToolbar, "Downloaded");
		download(document("Summer Special"));
		// A download alone does not refresh the Downloaded list. The PPDocumentSetChanged post
		// below makes it reload.
		assertTrue(shownTitles(storefront).isEmpty());
		NotificationCenter.postNotification("PPDocumentSetChanged", null);
		idle(1000);
		assertEquals(Arrays.asList("Summer Special"), shownTitles(storefront));
	}

	/** The app started while the network is down. */
	public static class OfflineStart extends Application {
		/**
		 * The real network info is kept before a disconnected Wi-Fi state replaces it, so the test
		 * can restore it. super.onCreate runs afterwards, so app start already sees no network.
		 */
		static NetworkInfo online;

		@Override
		public void onCreate() {
			ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			online = connectivity.getActiveNetworkInfo();
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
			super.onCreate();
		}
	}

	@Test
	@Config(application = OfflineStart.class)
	public void offlineWithNothingToShowItReloadsWhenTheNetworkComesBack() {
		DocumentPickerViewController storefront = launch().get();
		idle(3000);
		assertTrue(shownTitles(storefront).isEmpty());
		// With nothing loaded, the picker's first child shows the empty-state text as its third
		// child.
		assertEquals("No editions yet.", ((TextView) ((ViewGroup) picker(storefront).getChildAt(0)).getChildAt(2)).getText().toString());
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(OfflineStart.online);
		// Restoring the network info alone is not noticed. Each registered callback is told a
		// network is available, passing null, and the feed then loads all five titles.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
			callback.onAvailable(null);
		waitFor(() -> shownTitles(storefront).equals(ALL));
	}

	@Test
	public void aViewsTagNamesTheClassAndMethodItsClickCalls() {
		DocumentPickerViewController storefront = launchWithDocuments();
		View button = new View(storefront);
		// The tag holds a class name and a method name joined by a dot, and handleOnclick calls
		// that method. Here it starts the picker activity again.
		button.setTag(AppDelegate.class.getName() + ".returnToDocumentPicker");
		DocumentPickerViewController.handleOnclick(button);
		assertEquals(DocumentPickerViewController.class.getName(), nextStarted(storefront).getComponent().getClassName());
	}
}
