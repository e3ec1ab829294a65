package com.altero.pugpig.promoslots;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

/**
 * A promo: a view showing its page ("URL") in a web view, "Height" dp high (default 120), with
 * its "Link", "Type", "Placement" and "Filters" (the filters' internal names it shows in) from a
 * Config.plist "Promo Slots" entry. A tap on a link in the page goes to the manager's delegates.
 */
public class PromoSlot extends FrameLayout {
	private final WebView webView;
	private final URL url;
	private final URL link;
	private final PromoSlotTypes type;
	private final String placement;
	private final ArrayList<String> filterKeys;

	@SuppressWarnings("unchecked")
	public PromoSlot(Context context, Dictionary entry) {
		super(context);
		url = URLUtils.URLWithString((String) entry.objectForKey("URL"));
		link = URLUtils.URLWithString((String) entry.objectForKey("Link"));
		type = PromoSlotTypes.fromString((String) entry.objectForKey("Type"));
		placement = (String) entry.objectForKey("Placement");
		filterKeys = (ArrayList<String>) entry.objectForKey("Filters");

		Object height = entry.objectForKey("Height");
		float dp = height instanceof Number ? ((Number) height).floatValue() : 120;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics())));
		webView = new WebView(context);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				PromoSlotsManager.sharedInstance().linkTapped(PromoSlot.this, URLUtils.URLWithString(request.getUrl().toString()));
				return true;
			}
		});
		reload();
	}

	/**
	 * Loads the promo's page again.
	 */
	public void reload() {
		if (url != null)
			webView.loadUrl(url.toExternalForm());
	}

	public URL link() {
		return link;
	}

	public PromoSlotTypes type() {
		return type;
	}

	/** "hero" for the promo above the documents; null for the others. */
	public String placement() {
		return placement;
	}

	/** The internal names of the filters the promo shows in, or null for all. */
	public ArrayList<String> filterKeys() {
		return filterKeys;
	}
}
