package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The look of the screens, read from the Theme.plist asset. A key is a path through nested
 * dictionaries ("Picker.BackgroundColor" is "BackgroundColor" in the "Picker" dictionary).
 * Colours are "#RRGGBB" or "#AARRGGBB" strings, images are drawable resource names, fonts are
 * family names.
 */
public class PPTheme {
	private static PPTheme currentTheme;

	private Dictionary values;

	public static PPTheme currentTheme() {
		if (currentTheme == null) {
			currentTheme = new PPTheme();
			Object list = PropertyList.withContentsOfURL(URLUtils.URLWithString("file:///android_asset/Theme.plist"));
			currentTheme.values = list instanceof Dictionary ? (Dictionary) list : new Dictionary();
		}
		return currentTheme;
	}

	public boolean isPhone() {
		return Application.context().getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	/**
	 * The value at the key's path, or null when there is none.
	 */
	public Object objectForKey(String key) {
		Object value = values;
		for (String part : key.split("\\.")) {
			if (!(value instanceof Dictionary))
				return null;
			value = ((Dictionary) value).objectForKey(part);
		}
		return value;
	}

	public boolean booleanForKey(String key, boolean defaultValue) {
		Object value = objectForKey(key);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	/**
	 * The colour under the key, or transparent when there is none.
	 */
	public int colorForKey(String key) {
		return colorForKey(key, Color.TRANSPARENT);
	}

	public int colorForKey(String key, int defaultColor) {
		Object value = objectForKey(key);
		try {
			return value instanceof String ? Color.parseColor((String) value) : defaultColor;
		} catch (IllegalArgumentException e) {
			return defaultColor;
		}
	}

	/**
	 * The drawable resource named under the key, or 0 when there is none.
	 */
	public int imageForKey(String key) {
		Object value = objectForKey(key);
		Context context = Application.context();
		return value instanceof String ? context.getResources().getIdentifier((String) value, "drawable", context.getPackageName()) : 0;
	}

	public ArrayList arrayForKey(String key) {
		Object value = objectForKey(key);
		return value instanceof ArrayList ? (ArrayList) value : new ArrayList();
	}

	/**
	 * The font of "<name>.Font" (a family name, default sans-serif) at "<name>.FontSize" dp.
	 */
	private Font fontWithName(String name, float defaultSize) {
		Object family = objectForKey(name + ".Font");
		Object size = objectForKey(name + ".FontSize");
		float dp = size instanceof Number ? ((Number) size).floatValue() : defaultSize;
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Application.context().getResources().getDisplayMetrics());
		return new Font(Typeface.create(family instanceof String ? (String) family : "sans-serif", Typeface.NORMAL), px);
	}

	/**
	 * A label in the theme's font and "<name>.TextColor" for that name; without a text colour it
	 * takes black or white, whichever reads on the background.
	 */
	public Label labelWithName(String name, float defaultSize, int backgroundColor) {
		Label label = new Label(Application.context());
		label.setFont(fontWithName(name, defaultSize));
		int contrast = Color.alpha(backgroundColor) > 0 && luminance(backgroundColor) < 0.5 ? Color.WHITE : Color.BLACK;
		label.setTextColor(colorForKey(name + ".TextColor", contrast));
		label.setBackgroundColor(backgroundColor);
		return label;
	}

	private static double luminance(int color) {
		return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
	}

	/**
	 * Locks the activity to "portrait" or "landscape" when the key says so.
	 */
	public void setOrientation(Activity activity, String key) {
		Object value = objectForKey(key);
		if (value instanceof String) {
			String orientation = ((String) value).toLowerCase(Locale.US);
			if (orientation.equals("portrait"))
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if (orientation.equals("landscape"))
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	public static int dimenResourceValueInPixels(int resourceId) {
		return Application.context().getResources().getDimensionPixelSize(resourceId);
	}
}
