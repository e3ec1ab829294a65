package com.altero.pugpig.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class URLUtils {
	/**
	 * Lets links with the app's own schemes (such as pugpig://subscribe) be held as URLs; they
	 * are only read, never opened.
	 */
	private static final URLStreamHandler LINK_ONLY_HANDLER = new URLStreamHandler() {
		@Override
		protected URLConnection openConnection(URL url) throws java.io.IOException {
			throw new java.io.IOException("Not a fetchable URL: " + url);
		}
	};

	/**
	 * The URL of the text, or null when it is null or not a URL.
	 */
	public static URL URLWithString(String string) {
		return URLWithString(string, null);
	}

	/**
	 * The text resolved against the base URL, or null when it is null or not a URL.
	 */
	public static URL URLWithString(String string, URL baseURL) {
		if (string == null)
			return null;
		try {
			return new URL(baseURL, string);
		} catch (MalformedURLException e) {
			try {
				if (string.matches("[A-Za-z][A-Za-z0-9+.-]*://.*"))
					return new URL(null, string, LINK_ONLY_HANDLER);
			} catch (MalformedURLException ignored) {
			}
			return null;
		}
	}
}
