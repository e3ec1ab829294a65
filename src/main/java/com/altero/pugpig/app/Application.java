package com.altero.pugpig.app;

import android.content.Context;

import java.io.File;

/**
 * The app's Application: gives the older library static access to the context and files.
 */
public class Application extends android.app.Application {
	private static Application instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context context() {
		return instance;
	}

	public static File filesDir() {
		return instance != null ? instance.getFilesDir() : null;
	}
}
