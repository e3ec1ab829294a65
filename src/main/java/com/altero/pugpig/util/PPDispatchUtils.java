/*
 * Debounces delayed main-thread calls: pending keeps the newest Runnable for each selector, per
 * target compared by identity, and scheduling again cancels the older one.
 */
package com.altero.pugpig.util;

import java.util.IdentityHashMap;
import java.util.Map;

public class PPDispatchUtils {
	private static final Map<Object, Map<String, Runnable>> pending = new IdentityHashMap<>();

	/**
	 * Like Dispatch.performSelectorAfterDelay, but first cancels the same target's pending call
	 * of the same selector, so only the newest one runs.
	 */
	public static synchronized void performNewSelectorAfterDelay(Object target, String selector, Object argument, double delayInSeconds) {
		Map<String, Runnable> calls = pending.computeIfAbsent(target, t -> new java.util.HashMap<>());
		Runnable previous = calls.remove(selector);
		if (previous != null)
			Dispatch.mainHandler().removeCallbacks(previous);

		Runnable call = new Runnable() {
			@Override
			public void run() {
				synchronized (PPDispatchUtils.class) {
					// Removes only its own entry, then drops an emptied target map so the target
					// is not kept; two calls within the delay run the selector once.
					calls.remove(selector, this);
					if (calls.isEmpty())
						pending.remove(target);
				}
				Dispatch.performSelector(target, selector, argument);
			}
		};
		calls.put(selector, call);
		Dispatch.mainHandler().postDelayed(call, (long) (delayInSeconds * 1000));
	}
}
