/*
 * Gives the rest of the newer app one static place to reach its config and theme, its shared
 * services, deep-link handling and three reader settings. The config and theme are parsed from
 * JSON assets on first use and then kept; each service comes from Application.shared by its class,
 * with its constructor passed in to make one. The settings live in the private "settings"
 * preferences file, which EditionLibrary also uses for its "auto_archive" key.
 */
package com.altero.pugpigbolt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.navigation.NavDirections;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpigbolt.analytics.Analytics;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.library.EditionLibrary;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.CatalogFeed;
import com.altero.pugpigbolt.share.Share;
import com.altero.pugpigbolt.ui.SettingsActivity;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.util.TooltipManager;

import java.util.List;

/**
 * The newer app's static access to its config, theme, services and the reader's settings
 * (kept in preferences).
 */
public class App {
    /**
     * Declared without initialisers, so the config loaded while INSTANCE is built below is not
     * reset to null later in class set-up.
     */
    private static BoltConfig config;
    private static BoltTheme theme;

    /**
     * Building it reads the config asset through sourceBaseUrl, so the application context must be
     * ready when App is first loaded.
     */
    public static final App INSTANCE = new App();

    public final TooltipManager tooltipManager = new TooltipManager();
    /** Where the app's own web links start, from the config. */
    public final String sourceBaseUrl = getConfig().sourceBaseUrl;

    public static Context getContext() {
        return Application.context();
    }

    /**
     * Synchronized so two threads asking at once parse the asset only once; while the asset is
     * missing or bad, readJsonAsset throws IllegalStateException and config stays null, so each
     * later call tries again.
     */
    public static synchronized BoltConfig getConfig() {
        if (config == null)
            config = new BoltConfig(BoltConfig.readJsonAsset("bolt/config.json"));
        return config;
    }

    public static synchronized BoltTheme getTheme() {
        if (theme == null)
            theme = new BoltTheme(BoltConfig.readJsonAsset("bolt/theme.json"));
        return theme;
    }

    public static Auth getAuth() {
        return Application.shared(Auth.class, Auth::new);
    }

    public static CatalogFeed getCatalogFeed() {
        return Application.shared(CatalogFeed.class, CatalogFeed::new);
    }

    public static Analytics getAnalytics() {
        return Application.shared(Analytics.class, Analytics::new);
    }

    public static Share getShare() {
        return Application.shared(Share.class, Share::new);
    }

    public static EditionLibrary getEditionLibrary() {
        return Application.shared(EditionLibrary.class, EditionLibrary::new);
    }

    public static Device getDevice() {
        return Application.shared(Device.class, Device::new);
    }

    public static String getAppId() {
        return getContext().getPackageName();
    }

    public static String getVersionName() {
        try {
            return getContext().getPackageManager().getPackageInfo(getAppId(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The version of the storefront library that shows the editions. */
    public static String getBoltTimelineOrStorefrontVersion() {
        return "Storefront " + PPConfig.versionString();
    }

    public static void runDelayedOnMainThread(Runnable runnable, long delayInMillis) {
        // A new main-looper Handler for each call, so the work runs on the main thread after the
        // delay whichever thread posts it.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayInMillis);
    }

    /**
     * Opens a link: one to a settings item (/t/<tab>/<item>) at that item's screen (or its tab's,
     * for an item with no screen of its own), any other in the browser screen.
     */
    public static void handleDeepLink(Context context, Uri uri) {
        List<String> path = uri.getPathSegments();
        // Example: /t/more/about gives the segments t, more and about, and looks up the tab named
        // more; any other shape, or an unknown tab name, leaves tab null and sends the link to the
        // browser.
        BoltConfig.CustomTab tab = path.size() == 3 && path.get(0).equals("t") ? getConfig().tab(path.get(1)) : null;
        NavDirections directions = tab != null ? SettingsFragment.navDirection(tab, path.get(2), uri) : null;
        if (tab != null) {
            SettingsActivity.navigate(context, directions != null ? directions : SettingsFragment.direction(tab, false));
        } else {
            Intent intent = BrowserViewController.launcherForUrl(uri.toString()).intent(context);
            // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
            // an activity, such as the application context.
            if (!(context instanceof android.app.Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private static SharedPreferences preferences() {
        return getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The reader's text size, a factor of the normal size. */
    public static double activeFontSize() {
        // Kept as a float, so setActiveFontSize narrows the double and a value read back may
        // differ in its last digits; 1 when never set.
        return preferences().getFloat("font_size", 1f);
    }

    public static void setActiveFontSize(double size) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next read already sees the new size.
        preferences().edit().putFloat("font_size", (float) size).apply();
    }

    /** An AppCompatDelegate night mode. */
    public static int userDarkmodeSetting() {
        return preferences().getInt("dark_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static void setUserDarkmodeSetting(int mode) {
        preferences().edit().putInt("dark_mode", mode).apply();
    }

    /** Whether two pages show side by side where there is room. */
    public static boolean userAllowSpreadsSetting() {
        return preferences().getBoolean("allow_spreads", false);
    }

    public static void setUserAllowSpreadsSetting(boolean allow) {
        preferences().edit().putBoolean("allow_spreads", allow).apply();
    }
}
