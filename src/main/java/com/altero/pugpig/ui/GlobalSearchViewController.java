/*
 * Shows a web page for searching across editions, or a centred message instead when the device is
 * offline or the user lacks access. A static URL, set from a feed by configureWithFeed, is shared
 * by all instances; canPerformGlobalSearch reports whether it is set. viewDidLoad runs the offline
 * and authorisation checks and loads that URL only when both pass.
 */
package com.altero.pugpig.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class GlobalSearchViewController extends BrowserViewController {
	protected static URL globalSearchUrl;

	public static void configureWithFeed(final OPDSFeed feed) {
		// The search link is only tested for presence; the URL kept is /search.html resolved
		// against the feed's base URL.
		String globalSearchUrlString = feed.stringFromQuery("//atom:link[@rel='search']/@href");
		globalSearchUrl = (globalSearchUrlString != null) ? URLUtils.URLWithString("/search.html", feed.baseURL()) : null;
	}

	public static boolean canPerformGlobalSearch() {
		return globalSearchUrl != null;
	}

	/**
	 * Authorisation counts as configured when the Pugpig auth list or the app-store subscription
	 * list is non-empty; e.g. with two auths configured the result is just isSubscriber(), while
	 * with both lists empty or null it is true.
	 */
	static boolean isAuthorisedForSearch() {
		final PPPurchasesManager manager = PPPurchasesManager.sharedManager();
		final boolean pugAuthsConfigured = (manager.pugpigAuths != null && manager.pugpigAuths.size() > 0);
		final boolean appStoreSubsConfigured = (manager.appStoreSubsAuth != null && manager.appStoreSubsAuth.availableSubscriptions().size() > 0);

		// Search is open to everyone when no authorisation is configured
		return !(pugAuthsConfigured || appStoreSubsConfigured) || manager.isSubscriber();
	}

	public GlobalSearchViewController() {}

	@Override
	public void init() {
		super.init();
	}

	@Override
	public void loadURL(URL url) {
		super.loadURL(url);
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();

		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view().getLayoutParams();
		// The layout params object is changed in place, moving the view down by the status bar
		// height.
		params.topMargin = PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height);

		final PPTheme theme = PPTheme.currentTheme();
		final int backgroundColor = theme.colorForKey("Picker.GlobalSearch.BackgroundColor");

		setBackgroundColor(backgroundColor);

		final Label label = theme.labelWithName("Picker.GlobalSearch", 22.0f, backgroundColor);
		label.setMaxLines(3);
		final FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		labelParams.gravity = Gravity.CENTER_VERTICAL;
		label.setLayoutParams(labelParams);
		label.setGravity(Gravity.CENTER);
		view().addView(label);
		
		// Offline is checked before sign-in, so an offline user sees the offline message; in both
		// failure cases the web view is hidden and only the label shows.
		if (!NetworkReachability.isNetworkReachable()) {
			label.setText(PPStringUtils.getLocalizedString("pugpig_label_globalsearch_offline", "You must be online to use cross-edition search."));
			webView.setVisibility(View.GONE);
		} else if (!isAuthorisedForSearch()) {
			label.setText(PPStringUtils.getLocalizedString("pugpig_label_globalsearch_authorise", "You must be signed in to use cross-edition search."));
			webView.setVisibility(View.GONE);
		} else {
			label.setVisibility(View.GONE);
			// Without this guard, a controller shown before configureWithFeed, or after a feed
			// with no search link, would load a null URL; the view then stays empty.
			if (globalSearchUrl != null) {
				loadURL(globalSearchUrl);
			}
		}
	}
}
