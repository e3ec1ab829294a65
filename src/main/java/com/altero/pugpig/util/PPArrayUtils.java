package com.altero.pugpig.util;

import java.util.List;

public class PPArrayUtils {
	/**
	 * True when both are null, or both hold equal items in the same order.
	 */
	public static boolean arraysAreEqual(List a, List b) {
		return a == null ? b == null : a.equals(b);
	}
}
