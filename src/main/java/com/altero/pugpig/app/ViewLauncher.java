/*
 * A fluent builder that collects a screen class and string extras, then builds an Intent that
 * starts that activity with them.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * What a screen needs to be opened: its class and its extras.
 */
public class ViewLauncher {
	private final Class<?> viewClass;
	private final Bundle extras = new Bundle();

	private ViewLauncher(Class<?> viewClass) {
		this.viewClass = viewClass;
	}

	public static ViewLauncher launcherForClass(Class<?> viewClass) {
		return new ViewLauncher(viewClass);
	}

	public ViewLauncher putExtra(String key, String value) {
		extras.putString(key, value);
		return this;
	}

	public Intent intent(Context context) {
		// Each call builds a new Intent from the extras held at that moment.
		return new Intent(context, viewClass).putExtras(extras);
	}
}
