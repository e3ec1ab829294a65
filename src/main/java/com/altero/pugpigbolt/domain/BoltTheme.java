/*
 * Reads the theme JSON and turns its values into Android colours, typefaces and drawables. The
 * four spread-mode colours and the two name maps are read once when the theme is built; every
 * other getter reads and parses its key again on each call, since nothing is cached. Colours fall
 * back rather than fail when missing or unreadable, but an unknown title mode throws while the
 * theme is built.
 */
package com.altero.pugpigbolt.domain;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.altero.pugpigbolt.App;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The newer app's look, from the bolt/theme.json asset: each getter reads the key of its name
 * (getSettings_backgroundColour reads "settings_backgroundColour"). Colours are "#RRGGBB" or
 * "#AARRGGBB" (a missing background is white, any other missing colour black), fonts are family
 * names (default sans-serif), images and icons are drawable resource names.
 */
public class BoltTheme {
    public enum ToolbarTitleMode { text, logo, none }

    private final JSONObject json;

    public final int settings_spreadmode_backgroundColour;
    public final int settings_spreadmode_selected_backgroundColour;
    public final int settings_spreadmode_textColour;
    public final int settings_spreadmode_selected_textColour;
    /** The icon (drawable name) of each settings menu item, by item name. */
    public final Map<String, String> settings_menu_icons = new HashMap<>();
    /** How each tab's toolbar shows its title, by tab name. */
    public final Map<String, ToolbarTitleMode> tab_toolbar_titleModes = new HashMap<>();

    public BoltTheme(JSONObject json) {
        this.json = json;
        settings_spreadmode_backgroundColour = colour("settings_spreadmode_backgroundColour");
        settings_spreadmode_selected_backgroundColour = colour("settings_spreadmode_selected_backgroundColour");
        settings_spreadmode_textColour = colour("settings_spreadmode_textColour");
        settings_spreadmode_selected_textColour = colour("settings_spreadmode_selected_textColour");
        JSONObject icons = json.optJSONObject("settings_menu_icons");
        // When the object is missing, the keys of an empty object end the loop at once, so
        // icons.optString is never reached on null.
        for (Iterator<String> keys = icons != null ? icons.keys() : new JSONObject().keys(); keys.hasNext(); ) {
            String key = keys.next();
            settings_menu_icons.put(key, icons.optString(key));
        }
        JSONObject modes = json.optJSONObject("tab_toolbar_titleModes");
        for (Iterator<String> keys = modes != null ? modes.keys() : new JSONObject().keys(); keys.hasNext(); ) {
            String key = keys.next();
            // valueOf takes only text, logo or none, exactly; any other value throws
            // IllegalArgumentException out of the constructor.
            tab_toolbar_titleModes.put(key, ToolbarTitleMode.valueOf(modes.optString(key)));
        }
    }

    private int colour(String key) {
        // Null rather than empty when the key is absent, so a missing colour can be told from a
        // given one.
        String value = json.optString(key, null);
        // The fallback follows the key's ending:
        // settings_custom_banner_action_button_background_color falls back to white,
        // settings_toolbar_tintColour to black.
        int missing = key.endsWith("backgroundColour") || key.endsWith("background_color") ? Color.WHITE : Color.BLACK;
        try {
            return value != null ? Color.parseColor(value) : missing;
        } catch (IllegalArgumentException e) {
            return missing;
        }
    }

    private Typeface font(String key) {
        // The family name goes to Typeface.create at normal style, so a font key chooses a family
        // but never a weight or slant.
        return Typeface.create(json.optString(key, "sans-serif"), Typeface.NORMAL);
    }

    /**
     * The four auto-archive colours pair plain and selected states for background and text; the
     * two backgrounds fall back to white, the two text colours to black.
     */
    public int getSettings_auto_archive_backgroundColour() {
        return colour("settings_auto_archive_backgroundColour");
    }

    public int getSettings_auto_archive_selected_backgroundColour() {
        return colour("settings_auto_archive_selected_backgroundColour");
    }

    public int getSettings_auto_archive_selected_textColour() {
        return colour("settings_auto_archive_selected_textColour");
    }

    public int getSettings_auto_archive_textColour() {
        return colour("settings_auto_archive_textColour");
    }

    public int getSettings_backgroundColour() {
        return colour("settings_backgroundColour");
    }

    /**
     * Ends in background_color rather than backgroundColour, which the fallback rule also counts
     * as a background, so this defaults to white.
     */
    public int getSettings_custom_banner_action_button_background_color() {
        return colour("settings_custom_banner_action_button_background_color");
    }

    public Typeface getSettings_custom_banner_action_button_font() {
        return font("settings_custom_banner_action_button_font");
    }

    /**
     * A tint, so a missing value falls back to black.
     */
    public int getSettings_custom_banner_action_button_tint_color() {
        return colour("settings_custom_banner_action_button_tint_color");
    }

    public int getSettings_custom_banner_backgroundColour() {
        return colour("settings_custom_banner_backgroundColour");
    }

    /**
     * Each banner part has its own font and colour key; a missing font gives sans-serif, a missing
     * colour black.
     */
    public Typeface getSettings_custom_banner_body_font() {
        return font("settings_custom_banner_body_font");
    }

    public int getSettings_custom_banner_body_font_color() {
        return colour("settings_custom_banner_body_font_color");
    }

    public Typeface getSettings_custom_banner_subtitle_font() {
        return font("settings_custom_banner_subtitle_font");
    }

    public int getSettings_custom_banner_subtitle_font_colour() {
        return colour("settings_custom_banner_subtitle_font_colour");
    }

    public Typeface getSettings_custom_banner_title_font() {
        return font("settings_custom_banner_title_font");
    }

    public int getSettings_custom_banner_title_font_colour() {
        return colour("settings_custom_banner_title_font_colour");
    }

    public int getSettings_darkmode_backgroundColour() {
        return colour("settings_darkmode_backgroundColour");
    }

    public int getSettings_darkmode_selected_backgroundColour() {
        return colour("settings_darkmode_selected_backgroundColour");
    }

    public int getSettings_darkmode_selected_textColour() {
        return colour("settings_darkmode_selected_textColour");
    }

    public int getSettings_darkmode_textColour() {
        return colour("settings_darkmode_textColour");
    }

    public int getSettings_list_row_backgroundColour() {
        return colour("settings_list_row_backgroundColour");
    }

    public Typeface getSettings_list_row_font() {
        return font("settings_list_row_font");
    }

    public int getSettings_list_row_font_colour() {
        return colour("settings_list_row_font_colour");
    }

    public Typeface getSettings_list_row_title_font() {
        return font("settings_list_row_title_font");
    }

    public int getSettings_list_row_title_font_colour() {
        return colour("settings_list_row_title_font_colour");
    }

    public int getSettings_list_sectionDetail_font_colour() {
        return colour("settings_list_sectionDetail_font_colour");
    }

    public Typeface getSettings_list_sectionHeader_font() {
        return font("settings_list_sectionHeader_font");
    }

    public int getSettings_list_sectionHeader_font_colour() {
        return colour("settings_list_sectionHeader_font_colour");
    }

    public int getSettings_list_separator_colour() {
        return colour("settings_list_separator_colour");
    }

    public int getSettings_menu_icon_tint_colour() {
        return colour("settings_menu_icon_tint_colour");
    }

    public int getSettings_textresize_image_tint_colour() {
        return colour("settings_textresize_image_tint_colour");
    }

    public String getSettings_textresize_larger_image() {
        // The drawable name as written, or null, for getIcon or getTintedDrawable to look up.
        return json.optString("settings_textresize_larger_image", null);
    }

    /**
     * The slider colours are not background keys, so both fall back to black when unset.
     */
    public int getSettings_textresize_slider_thumb_colour() {
        return colour("settings_textresize_slider_thumb_colour");
    }

    public int getSettings_textresize_slider_tint_colour() {
        return colour("settings_textresize_slider_tint_colour");
    }

    public String getSettings_textresize_smaller_image() {
        return json.optString("settings_textresize_smaller_image", null);
    }

    public int getSettings_toolbar_backgroundColour() {
        return colour("settings_toolbar_backgroundColour");
    }

    public String getSettings_toolbar_logo() {
        // The logo is a drawable name too, null when not set.
        return json.optString("settings_toolbar_logo", null);
    }

    public int getSettings_toolbar_tintColour() {
        return colour("settings_toolbar_tintColour");
    }

    public Typeface getSettings_toolbar_titleFont() {
        return font("settings_toolbar_titleFont");
    }

    public int getTimeline_tabbar_backgroundColour() {
        // The only key read here outside the settings group; white when missing.
        return colour("timeline_tabbar_backgroundColour");
    }

    /** A drawable of that resource name of its own (tinting it changes no other), or null for none. */
    public Drawable getIcon(String name) {
        Context context = App.getContext();
        // getIdentifier returns 0 when no drawable has that name, which ends in null here just as
        // a null name does.
        int id = name != null ? context.getResources().getIdentifier(name, "drawable", context.getPackageName()) : 0;
        // Drawables from one resource share a constant state; mutate() gives this one its own, so
        // a tint set on it stays on it.
        return id != 0 ? ContextCompat.getDrawable(context, id).mutate() : null;
    }

    /** The named drawable tinted with the colour, or null for none. */
    public static Drawable getTintedDrawable(String name, int tint) {
        // Static, so it uses App's shared theme, not any instance it is called through.
        Drawable drawable = App.getTheme().getIcon(name);
        if (drawable != null)
            drawable.setTint(tint);
        return drawable;
    }
}
