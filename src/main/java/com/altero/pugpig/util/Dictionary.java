package com.altero.pugpig.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values kept under string keys, in the order they were set.
 */
public class Dictionary {
	private final Map<String, Object> map = new LinkedHashMap<>();

	public Object objectForKey(String key) {
		return map.get(key);
	}

	public void setObject(Object object, String key) {
		if (object == null)
			map.remove(key);
		else
			map.put(key, object);
	}

	public void setBool(boolean value, String key) {
		map.put(key, value);
	}

	public Map<String, Object> map() {
		return map;
	}
}
