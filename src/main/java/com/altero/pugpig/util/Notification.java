package com.altero.pugpig.util;

/**
 * What NotificationCenter hands its observers: the name and the object that posted it.
 */
public class Notification {
	private final String name;
	private final Object object;

	public Notification(String name, Object object) {
		this.name = name;
		this.object = object;
	}

	public String name() {
		return name;
	}

	public Object object() {
		return object;
	}
}
