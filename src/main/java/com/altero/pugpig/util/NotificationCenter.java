package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;

/**
 * Named notifications. An observer is called by method name (private methods too), with the
 * Notification when the method takes one, else without; a null name or object matches any.
 * Posting calls the observers at once, on the posting thread.
 */
public class NotificationCenter {
	private static class Observation {
		final Object observer;
		final String selector;
		final String name;
		final Object object;

		Observation(Object observer, String selector, String name, Object object) {
			this.observer = observer;
			this.selector = selector;
			this.name = name;
			this.object = object;
		}

		boolean matches(String name, Object object) {
			return (this.name == null || name == null || this.name.equals(name))
					&& (this.object == null || object == null || this.object == object);
		}
	}

	private final ArrayList<Observation> observations = new ArrayList<>();

	private static NotificationCenter defaultCenter() {
		return Application.shared(NotificationCenter.class, NotificationCenter::new);
	}

	public static void addObserver(Object observer, String selector, String name, Object object) {
		ArrayList<Observation> observations = defaultCenter().observations;
		synchronized (observations) {
			observations.add(new Observation(observer, selector, name, object));
		}
	}

	/**
	 * Removes the observer's observations of that name and object (null for any).
	 */
	public static void removeObserver(Object observer, String name, Object object) {
		ArrayList<Observation> observations = defaultCenter().observations;
		synchronized (observations) {
			observations.removeIf(o -> o.observer == observer && o.matches(name, object));
		}
	}

	public static void postNotification(String name, Object object) {
		ArrayList<Observation> observations = defaultCenter().observations;
		ArrayList<Observation> matching = new ArrayList<>();
		synchronized (observations) {
			for (Observation o : observations)
				if (o.matches(name, object))
					matching.add(o);
		}
		Notification notification = new Notification(name, object);
		for (Observation o : matching)
			Dispatch.performSelector(o.observer, o.selector, notification);
	}
}
