package com.altero.pugpig.app;

import android.content.Context;

import com.altero.pugpig.products.AppDelegate;

import java.io.File;
import java.util.HashMap;
import java.util.function.Supplier;

/**
 * The app's Application: gives the older library static access to the context, the files, the
 * app delegate and the screen on top. The shared managers live here too, so a new Application
 * (a new process, or a new host run) starts with new ones.
 */
public class Application extends android.app.Application {
	private static Application instance;
	private static ViewController topViewController;

	private final HashMap<Class<?>, Object> sharedInstances = new HashMap<>();
	private AppDelegate delegate;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		topViewController = null;
		delegate = new AppDelegate();
	}

	public static Context context() {
		return instance;
	}

	public static File filesDir() {
		return instance != null ? instance.getFilesDir() : null;
	}

	public static Object delegate() {
		return instance.delegate;
	}

	public static ViewController topViewController() {
		return topViewController;
	}

	static void setTopViewController(ViewController viewController) {
		topViewController = viewController;
	}

	/**
	 * This Application's one instance of the type, made by the supplier on first use.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T> T shared(Class<T> type, Supplier<T> supplier) {
		Object object = instance.sharedInstances.get(type);
		if (object == null) {
			object = supplier.get();
			instance.sharedInstances.put(type, object);
		}
		return (T) object;
	}
}
