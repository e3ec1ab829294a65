/*
 * Reports whether the active network is connected, and calls registered observers back by method
 * name when a network becomes available. Observers and the one platform callback live in a shared
 * instance that each Application creates once. The callback is registered with the first observer
 * and unregistered once the last is removed. Each availability event is rechecked on the main
 * thread before every observer's method is invoked through Dispatch.performSelector.
 */
package com.altero.pugpig.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dispatch;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Whether the network can be reached, and observers called by method name when it comes back.
 */
public class NetworkReachability {
	/**
	 * Insertion order fixes the calling order; adding the same observer again replaces its method
	 * name.
	 */
	private final Map<Object, String> observers = new LinkedHashMap<>();
	private ConnectivityManager.NetworkCallback callback;

	private static NetworkReachability shared() {
		return Application.shared(NetworkReachability.class, NetworkReachability::new);
	}

	private static ConnectivityManager connectivityManager() {
		return (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean isNetworkReachable() {
		NetworkInfo info = connectivityManager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Calls the observer's method of that name, on the main thread, each time the network comes
	 * back, until the observer is removed.
	 */
	public static void addObserver(Object observer, String selector) {
		NetworkReachability reachability = shared();
		reachability.observers.put(observer, selector);
		if (reachability.callback == null) {
			reachability.callback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					Dispatch.mainHandler().post(reachability::networkCameBack);
				}
			};
			connectivityManager().registerNetworkCallback(new NetworkRequest.Builder().build(), reachability.callback);
		}
	}

	public static void removeObserver(Object observer) {
		NetworkReachability reachability = shared();
		reachability.observers.remove(observer);
		// The callback is unregistered only when no observer is left, so a later addObserver
		// registers a new one.
		if (reachability.observers.isEmpty() && reachability.callback != null) {
			connectivityManager().unregisterNetworkCallback(reachability.callback);
			reachability.callback = null;
		}
	}

	private void networkCameBack() {
		if (!isNetworkReachable())
			return;
		// The loop runs over a copy, so an observer may remove itself or others during its call.
		for (Map.Entry<Object, String> observer : new LinkedHashMap<>(observers).entrySet())
			Dispatch.performSelector(observer.getKey(), observer.getValue(), null);
	}
}
