package com.altero.pugpig.util;

import android.content.Context;

import com.altero.pugpig.app.Application;

import java.util.Locale;

public class PPStringUtils {
	/**
	 * Formats without the user's locale, so numbers and dates read the same everywhere.
	 */
	public static String machineFormat(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}

	/**
	 * The app's string resource of that name, or the given default when there is none.
	 */
	public static String getLocalizedString(String name, String defaultValue) {
		Context context = Application.context();
		if (context != null) {
			int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
			if (id != 0)
				return context.getString(id);
		}
		return defaultValue;
	}
}
