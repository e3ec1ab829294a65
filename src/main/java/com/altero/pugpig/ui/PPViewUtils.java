package com.altero.pugpig.ui;

import android.view.View;

public class PPViewUtils {
	/**
	 * The rectangle, given in fromView's coordinates, in toView's coordinates (both as they are
	 * on screen, scrolling included).
	 */
	public static Rect convertRect(View toView, Rect rect, View fromView) {
		int[] to = new int[2];
		int[] from = new int[2];
		toView.getLocationInWindow(to);
		fromView.getLocationInWindow(from);
		return new Rect(rect.x + from[0] - to[0], rect.y + from[1] - to[1], rect.width, rect.height);
	}

	/**
	 * Whether the two share some area; rectangles that only touch do not.
	 */
	public static boolean rectIntersectsRect(Rect a, Rect b) {
		return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
	}
}
