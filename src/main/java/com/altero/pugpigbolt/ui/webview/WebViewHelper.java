/*
 * Configures Android WebViews for app content and builds the strings and URLs they load.
 * configureWebView applies fixed settings, a combined user agent, optional dark-mode forcing, a
 * chrome client, ad registration and an optional JavaScript bridge. The system default user agent
 * and dark-mode support are cached both in static fields and in shared preferences.
 * getDefaultUserAgent and darkModeIsFeasible read from memory first, then preferences, then the
 * live WebView. Their validated counterparts query the live value and persist it only when it
 * differs. Config-driven query parameters and a root font size are injected into pages, the latter
 * only for URLs that isBridgeSafeUrl accepts.
 */
package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.altero.pugpigaudio.util.AudioUtil;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;

public class WebViewHelper {
    /**
     * Preference keys that persist the last checked values, so later processes can read them
     * without querying the WebView.
     */
    private static final String SHARED_PREFS_CACHED_DARK_MODE_SUPPORT = "com.altero.bolt.darkmode_supported";
    private static final String SHARED_PREFS_CACHED_DEFAULT_USER_AGENT = "com.altero.bolt.default_user_agent";

    /**
     * In-memory copies of the persisted values; null means not yet loaded in this process.
     */
    static String cachedDefaultUserAgent = null;
    static boolean hasValidatedCachedDefaultUserAgent = false;
    static Boolean cachedDarkModeSupport = null;


    /**
     * Returns the app's own user-agent suffix. configureWebView appends it after the system
     * default with " - " between them. Locale.US keeps the formatting independent of the device
     * language.
     */
    public static String getUserAgent() {
        Context context = App.getContext();

        String brand  = Build.BRAND;
        // BRAND is used when present; the manufacturer is the fallback when BRAND is null or
        // empty.
        String make   = (brand == null || brand.isEmpty() ? Build.MANUFACTURER : brand);

        String userAgent = String.format(Locale.US, "PugpigBolt %s (%s, Android %s) on %s (model %s)",
                                  "4.16.1",
                                  make,
                                  Build.VERSION.RELEASE,
                                  context.getString(R.string.device_type),
                                  Build.MODEL);

        return userAgent;
    }


    //------------------------------------------------------------------------------------------
    // ensure that the WebView is correctly configured
    //------------------------------------------------------------------------------------------
    public static void configureWebView(final Fragment fragment, final WebView webView, final String title, final boolean exposePugpigBridgeService, final boolean allowMultipleWindows)
    {
        final Activity activity = fragment.getActivity();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Runs before getDefaultUserAgent so the cached system user agent is refreshed against the
        // live WebView once per process, rather than only read back from preferences.
        validatedDefaultUserAgent(); // cache the default user agent

        settings.setUserAgentString(WebViewHelper.getDefaultUserAgent() + " - " + WebViewHelper.getUserAgent());
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        // Fixing text zoom at 100 stops the system font scale from resizing page text.
        // injectFontSize sets the root font size separately.
        settings.setTextZoom(100); // no zooming for fonts
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true); // zoom by pinch enabled
        settings.setDisplayZoomControls(false); // but we don't show the zoom controls


        // Blocks http subresources on https pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Pre-rasterises tiles while the view is offscreen, trading memory for smoother
        // appearance.
        settings.setOffscreenPreRaster(true);

        if (allowMultipleWindows) {
            settings.setSupportMultipleWindows(true);
        }

        // Refreshes the cached and persisted dark-mode support flag; the return value is not
        // needed here.
        validatedDarkModeIsFeasible();
        if (App.getConfig().darkModeIsAvailable())
        {
            try
            {
                // The web-theme-only strategy darkens a page only through its own dark styles,
                // with no algorithmic colour inversion. The whole block is wrapped so that a
                // WebView without these features does not abort configuration.
                WebSettingsCompat.setForceDarkStrategy(settings, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);

                if (AppUtils.isAppInDarkmode())
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
                else
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
            }
            catch (Exception e) {}
        }

        webView.setWebChromeClient(new WebViewHelperWebChromeClient(activity, webView, title));
        // A transparent background lets the hosting view show through before and behind page
        // content.
        webView.setBackgroundColor(Color.TRANSPARENT);

        if (App.getAdProvider() != null) {
            App.getAdProvider().registerWebAdView(webView);
        }

        if(exposePugpigBridgeService)
        {
            // Methods marked @JavascriptInterface become callable from page script as
            // pugpigBridgeService.<method>. These calls arrive on a WebView background thread,
            // which is why UI work is posted to the main thread.
            final PugpigBridgeService pugpigBridgeService = new PugpigBridgeService()
            {
                @JavascriptInterface
                @Override
                public void openAudioPlayer() {
                    // The activity was captured when configuration ran and may be null or of
                    // another type; navigation happens only inside a TabContainerActivity.
                    if (activity instanceof TabContainerActivity) {
                        activity.runOnUiThread(() -> ((TabContainerActivity)activity).navigate(NavGraphDirections.actionGlobalAudioPlayer()));
                    }
                }

                @JavascriptInterface
                @Override
                public void playAudio(String payload) {
                    if (activity != null) {
                        // The payload is a JSON string from the page, parsed before being handed
                        // to the audio handler.
                        AudioUtil.handleAudioPayload(activity, JSONUtils.parse(payload));
                    }
                }

                @JavascriptInterface
                @Override
                public boolean providerAction(String url)
                {
                    return providerAction(webView, url);
                    }

                @JavascriptInterface
                @Override
                public void showToolTip(String tipId) {
                    if (tipId != null) {
                        // Scheduling a tip needs the fragment and webView captured at
                        // configuration time.
                        App.runOnMainThread(() -> App.INSTANCE.tooltipManager.scheduleTip(tipId, fragment, webView));
                    }
                }

                @JavascriptInterface
                @Override
                    public void fireToast(String toast) {
                    if (toast != null && webView != null) {
                        App.runOnMainThread(() -> App.INSTANCE.toastManager.showToastFromJson(toast));
                    }
                }
            };

            webView.addJavascriptInterface(pugpigBridgeService, "pugpigBridgeService");
        }
    }


    public static boolean isBridgeSafeUrl(String urlString)
    {
        if (TextUtils.isEmpty(urlString))
        {
            return false;
        }

        Uri url = Uri.parse(urlString);
        if (url == null)
        {
            return false;
        }

        if ("file".equals(url.getScheme()) ||
            "localhost".equals(url.getHost()) ||
            App.getConfig().liveDomain.equals(url.getHost()) ||
            App.getConfig().secureDomains.contains(url.getHost()))
        {
            return true;
        }

        return false;
    }


    /**
     * Given a URI, inspect the config file to see what host-dependent query
     * parameters we want to add, and append them with their substitutions filled in.
     */
    public static Uri injectConfigQueryParamsForUri(Uri uri)
    {
        // The config decides, per URI, which parameter names to add and their template values.
        HashMap<String, String> queryParams = App.getConfig().getInjectedQueryParamsForUri(uri);

        if (queryParams.isEmpty())
        {
            return uri;
        }
        else
        {
            Uri.Builder uriBuilder = uri.buildUpon();

            // Each value is a template whose key paths are resolved by the lambda below. Every
            // unrecognised or null key path becomes an empty string rather than failing. HashMap
            // iteration means the appended order is not fixed.
            for (final String queryParamName : queryParams.keySet())
            {
                // appendQueryParameter adds a parameter even when one of the same name already
                // exists; it does not replace it.
                uriBuilder.appendQueryParameter(queryParamName, StringUtils.stringWithSubstitutions(queryParams.get(queryParamName), keyPath -> {
                    if (keyPath == null)
                    {
                        return "";
                    }
                    else if ("access_token".equals(keyPath))
                    {
                        String activeToken = App.getAuth().activeThirdPartyToken();
                        return (activeToken != null) ? activeToken : "";
                    }
                    else if (keyPath.startsWith("userinfo."))
                    {
                        // For example, key path "userinfo.email" looks up "email" in the auth
                        // user-info map.
                        String item = keyPath.substring("userinfo.".length());
                        String infoItem = App.getAuth().userInfo().get(item);
                        return (infoItem != null) ? infoItem : "";
                    }
                    else if (keyPath.equals("app.darkmode"))
                    {
                        // MODE_NIGHT_YES maps to "Dark" and MODE_NIGHT_NO to "Light". Any other
                        // setting, such as following the system, maps to "System".
                        switch (App.userDarkmodeSetting())
                        {
                            case AppCompatDelegate.MODE_NIGHT_YES: return "Dark";
                            case AppCompatDelegate.MODE_NIGHT_NO : return "Light";
                            default                              : return "System";
                        }
                    }
                    else
                    {
                        return "";
                    }
                }));
            }

            return uriBuilder.build();
        }
    }


    /**
     * Given a url, inspect the config file to see what host-dependent query
     * parameters we want to add, and append them with their substitutions filled in.
     */
    public static String injectConfigQueryParamsForUrl(String url)
    {
        if (url == null)
        { return null; }

        // String wrapper around the Uri version. Only a null input short-circuits; any other
        // string is parsed and rebuilt.
        Uri urlWithInjectedParams = WebViewHelper.injectConfigQueryParamsForUri(Uri.parse(url));
        return urlWithInjectedParams.toString();
    }


    /**
     * Resolves support lazily, once per process: memory first, then the persisted flag, then a
     * live WebView feature check.
     */
    public static boolean darkModeIsFeasible()
    {
        if (cachedDarkModeSupport == null)
        {
            if (App.getSharedPreferences().contains(SHARED_PREFS_CACHED_DARK_MODE_SUPPORT))
            { cachedDarkModeSupport = App.getSharedPreferences().getBoolean(SHARED_PREFS_CACHED_DARK_MODE_SUPPORT, false); }
            else
            { cachedDarkModeSupport = validatedDarkModeIsFeasible(); }
        }

        return cachedDarkModeSupport;
    }


    private static boolean validatedDarkModeIsFeasible()
    {
        boolean checkedAvailability = false;

        try
        {
            // Both force-dark and force-dark-strategy must be supported, because configureWebView
            // sets both. A Throwable from the check leaves the result false.
            checkedAvailability = WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY);
        }
        catch (Throwable e) {}

        // Preferences are written only when the result is new or has changed.
        if (cachedDarkModeSupport == null || checkedAvailability != cachedDarkModeSupport)
        {
            cachedDarkModeSupport = checkedAvailability;
            App.getSharedPreferences()
                              .edit()
                              .putBoolean(SHARED_PREFS_CACHED_DARK_MODE_SUPPORT, checkedAvailability)
                              .apply();
        }

        return checkedAvailability;
    }


    /**
     * Falls back to a live query when preferences hold no value or hold null.
     */
    public static String getDefaultUserAgent()
    {
        if (cachedDefaultUserAgent == null)
        {
            if (App.getSharedPreferences().contains(SHARED_PREFS_CACHED_DEFAULT_USER_AGENT))
            {
                cachedDefaultUserAgent = App.getSharedPreferences().getString(SHARED_PREFS_CACHED_DEFAULT_USER_AGENT, null);
            }

            if (cachedDefaultUserAgent == null)
            {
                cachedDefaultUserAgent = validatedDefaultUserAgent();
            }
        }

        return cachedDefaultUserAgent;
    }

    public static String validatedDefaultUserAgent()
    {
        // Query the system default user agent once per run and keep it cached in preferences.
        if (hasValidatedCachedDefaultUserAgent && cachedDefaultUserAgent != null)
        { return cachedDefaultUserAgent; }

        // The flag is set before querying, so later calls return the cached value even if this
        // query falls back.
        hasValidatedCachedDefaultUserAgent = true;

        String validatedUserAgent = null;

        try
            { validatedUserAgent = WebSettings.getDefaultUserAgent(App.getContext()); }
        catch (Throwable e)
            { validatedUserAgent = "???"; }

        // Writes to preferences only when the live value differs from the cached one.
        if (cachedDefaultUserAgent == null || !cachedDefaultUserAgent.equals(validatedUserAgent))
        {
            cachedDefaultUserAgent = validatedUserAgent;
            App.getSharedPreferences()
                              .edit()
                              .putString(SHARED_PREFS_CACHED_DEFAULT_USER_AGENT, validatedUserAgent)
                              .apply();
        }

        return cachedDefaultUserAgent;
    }


    /**
     * Sets the page's root font size as a percentage. For example, an activeFontSize of 1.25
     * yields "(1.250000*100) + '%'", which the page evaluates to 125%. In the format string, %%
     * produces the literal percent sign.
     */
    public static void injectFontSize(WebView webview, String url)
    {
        if (WebViewHelper.isBridgeSafeUrl(url))
        {
            String jsString = String.format(Locale.US, "document.documentElement.style.fontSize = (%f*100) + '%%';", App.activeFontSize());
            webview.evaluateJavascript(jsString, null);
        }
    }
}
