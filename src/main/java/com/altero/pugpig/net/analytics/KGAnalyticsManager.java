package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.PPLog;

/**
 * The storefront's analytics: each event goes to the log when the config's analytics name the
 * log tracker (KGLogAnalytics, on by default); the app sends events to no backend.
 */
public class KGAnalyticsManager {
	public static KGAnalyticsManager sharedInstance() {
		return Application.shared(KGAnalyticsManager.class, KGAnalyticsManager::new);
	}

	private void track(String event, String value) {
		if (PPConfig.sharedConfig().analyticsDictionary().objectForKey("KGLogAnalytics") != null)
			PPLog.Log("Analytics: %s %s", event, value);
	}

	public void trackFilterClicked(String filterName) {
		track("filter clicked", filterName);
	}

	public void setScreenStorefront() {
		track("screen", "storefront");
	}
}
