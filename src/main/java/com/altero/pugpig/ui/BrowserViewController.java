/*
 * Shows a single web page. launcherForUrl puts the address into the launch intent, and viewDidLoad
 * builds a full-size WebView, applies the optional title and background colour extras, then loads
 * the address when it yields a URL.
 */
package com.altero.pugpig.ui;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * A web page screen. It loads the "url" its intent carries, titled "title", on the
 * "backgroundColour" colour, when the intent gives them.
 */
public class BrowserViewController extends com.altero.pugpig.app.ViewController {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_BACKGROUND_COLOUR = "backgroundColour";

	protected WebView webView;

	/**
	 * What opens this screen on that address.
	 */
	public static ViewLauncher launcherForUrl(String url) {
		return ViewLauncher.launcherForClass(BrowserViewController.class).putExtra(EXTRA_URL, url);
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		webView = new WebView(this);
		// Setting a plain WebViewClient keeps the pages that links lead to inside this WebView
		// instead of handing them to another app.
		webView.setWebViewClient(new WebViewClient());
		view().addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Intent intent = getIntent();
		if (intent.hasExtra(EXTRA_TITLE))
			setTitle(intent.getStringExtra(EXTRA_TITLE));
		if (intent.hasExtra(EXTRA_BACKGROUND_COLOUR))
			setBackgroundColor(intent.getIntExtra(EXTRA_BACKGROUND_COLOUR, 0));
		// When URLWithString yields null, for example with no "url" extra, nothing is loaded and
		// the page stays blank.
		URL url = URLUtils.URLWithString(intent.getStringExtra(EXTRA_URL));
		if (url != null)
			loadURL(url);
	}

	public void loadURL(URL url) {
		webView.loadUrl(url.toExternalForm());
	}

	public void setBackgroundColor(int color) {
		// Both the screen's view and the WebView get the colour, so it shows around and behind the
		// page while the page loads.
		view().setBackgroundColor(color);
		webView.setBackgroundColor(color);
	}
}
