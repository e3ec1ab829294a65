package com.altero.pugpig.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods by name ("selectors"), now or later on the main thread. Private methods are
 * found too, in the class and its superclasses.
 */
public class Dispatch {
	private static Handler mainHandler;

	public static synchronized Handler mainHandler() {
		if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper())
			mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	public static void performSelectorAfterDelay(Object target, String selector, Object argument, double delayInSeconds) {
		mainHandler().postDelayed(() -> performSelector(target, selector, argument), (long) (delayInSeconds * 1000));
	}

	/**
	 * Calls the target's method of that name: with a null argument the one without parameters
	 * comes first, else the one whose parameter takes the argument. Logs and returns null when
	 * there is none.
	 */
	public static Object performSelector(Object target, String selector, Object argument) {
		Method method = argument == null ? findMethod(target.getClass(), selector, null, 0) : null;
		if (method == null)
			method = findMethod(target.getClass(), selector, argument, 1);
		if (method == null && argument != null)
			method = findMethod(target.getClass(), selector, null, 0);
		if (method == null) {
			PPLog.Log("No method %s on %s", selector, target.getClass().getName());
			return null;
		}
		try {
			method.setAccessible(true);
			return method.getParameterCount() == 0 ? method.invoke(target) : method.invoke(target, argument);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		}
	}

	private static Method findMethod(Class<?> type, String name, Object argument, int parameterCount) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == parameterCount
						&& (argument == null ? parameterCount == 0 || !method.getParameterTypes()[0].isPrimitive()
								: method.getParameterTypes()[0].isInstance(argument)))
					return method;
			}
		}
		return null;
	}
}
