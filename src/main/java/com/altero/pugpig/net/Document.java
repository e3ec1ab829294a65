package com.altero.pugpig.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One document (an edition) of the storefront feed.
 */
public class Document {
	private final LinkedHashMap<String, ArrayList<String>> categories = new LinkedHashMap<>();

	/**
	 * The first category term under the scheme, or null when there is none.
	 */
	public String categoryWithScheme(String scheme) {
		ArrayList<String> terms = categoriesWithScheme(scheme);
		return terms != null ? terms.get(0) : null;
	}

	/**
	 * The category terms under the scheme, or null when there are none.
	 */
	public ArrayList<String> categoriesWithScheme(String scheme) {
		return categories.get(scheme);
	}
}
