/*
 * Parses the config JSON once into fields, reading leniently: a missing list becomes empty, a
 * missing text empty, a missing object an empty object, so only parameters and the auto-archive
 * default can be null. Tab lookup, the text size nearest a stored value and the auth states a menu
 * item shows in are worked out from these fields.
 */
package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.Auth.VagueAuthState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The newer app's config, from the bolt/config.json asset: its tabs, text sizes, auto-archive
 * periods (ISO-8601, such as "P31D"), dark mode, sign-in and store options and addresses.
 */
public class BoltConfig {
    public enum TabType { timeline, storefront, settings, web }

    public static class CustomTab {
        public final String name;
        public final TabType type;
        public final boolean toolbarHidden;
        /** The tab's own settings (a settings tab's "menu"), or null. */
        public final JSONObject parameters;

        CustomTab(JSONObject json) {
            name = json.optString("name");
            // A missing type means web; a type not among the four names makes valueOf throw
            // IllegalArgumentException, which stops the whole config from loading.
            type = TabType.valueOf(json.optString("type", "web"));
            toolbarHidden = json.optBoolean("toolbarHidden", false);
            parameters = json.optJSONObject("parameters");
        }
    }

    public static class AutoArchive {
        public final List<TemporalAmount> options = new ArrayList<>();
        public final TemporalAmount defaultOption;

        AutoArchive(JSONObject json) {
            JSONArray periods = json.optJSONArray("options");
            for (int i = 0; periods != null && i < periods.length(); i++)
                options.add(Period.parse(periods.optString(i)));
            // Null when no default is given; EditionLibrary then returns null for a reader who has
            // not chosen a period.
            defaultOption = json.has("default") ? Period.parse(json.optString("default")) : null;
        }
    }

    public final List<CustomTab> tabs = new ArrayList<>();
    public final List<Double> fontSizes = new ArrayList<>();
    public final AutoArchive autoArchive;
    public final String version;
    public final String sourceBaseUrl;
    public final String catalogUrl;
    /** The sign-in and store options ("third_party", "vouchers", "store_subscriptions", ...). */
    public final JSONObject auth;
    private final boolean darkMode;

    public BoltConfig(JSONObject json) {
        JSONArray tabList = json.optJSONArray("tabs");
        for (int i = 0; tabList != null && i < tabList.length(); i++)
            tabs.add(new CustomTab(tabList.optJSONObject(i)));
        JSONArray sizes = json.optJSONArray("font_sizes");
        for (int i = 0; sizes != null && i < sizes.length(); i++)
            fontSizes.add(sizes.optDouble(i));
        // Keeps the list non-empty, so index 0, which fontSizeIndexForSize starts from, always
        // exists.
        if (fontSizes.isEmpty())
            fontSizes.add(1.0);
        autoArchive = new AutoArchive(json.optJSONObject("auto_archive") != null ? json.optJSONObject("auto_archive") : new JSONObject());
        version = json.optString("version");
        sourceBaseUrl = json.optString("source_base_url");
        catalogUrl = json.optString("catalog_url");
        auth = json.optJSONObject("auth") != null ? json.optJSONObject("auth") : new JSONObject();
        darkMode = json.optBoolean("dark_mode", false);
    }

    public static JSONObject readJsonAsset(String path) {
        // Reads the whole asset as UTF-8 text; a missing file and bad JSON both become
        // IllegalStateException naming the path.
        try (InputStream in = App.getContext().getAssets().open(path)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Can't read " + path, e);
        }
    }

    /** The tab of that name, or null. */
    public CustomTab tab(String name) {
        // Names are compared exactly, and the first tab of a repeated name wins.
        for (CustomTab tab : tabs)
            if (tab.name.equals(name))
                return tab;
        return null;
    }

    /**
     * The auth states a menu item shows in: those named, or all when there are no conditions.
     * Unknown names are left out.
     */
    public static HashSet<VagueAuthState> loadConditions(JSONArray conditions) {
        // Null conditions give every state, but an empty array gives an empty set.
        if (conditions == null)
            return new HashSet<>(Arrays.asList(VagueAuthState.values()));
        HashSet<VagueAuthState> states = new HashSet<>();
        // Names must match the enum exactly: ["registered", "Subscriber"] gives only registered.
        for (int i = 0; i < conditions.length(); i++)
            for (VagueAuthState state : VagueAuthState.values())
                if (state.name().equals(conditions.optString(i)))
                    states.add(state);
        return states;
    }

    /** The index of the text size nearest to that size. */
    public int fontSizeIndexForSize(double size) {
        int nearest = 0;
        // Example: sizes 0.8, 1.0, 1.2 and size 1.1 give distances 0.3, 0.1 and 0.1; the strict
        // less-than keeps the first of a tie, so the result is 1.
        for (int i = 1; i < fontSizes.size(); i++)
            if (Math.abs(fontSizes.get(i) - size) < Math.abs(fontSizes.get(nearest) - size))
                nearest = i;
        return nearest;
    }

    public boolean darkModeIsAvailable() {
        return darkMode;
    }
}
