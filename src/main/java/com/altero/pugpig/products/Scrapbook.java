/*
 * Keeps saved items per group as one JSON array string of {"title","url"} objects, stored under
 * the group's key in the private "scrapbook" preferences. items parses that string into Item
 * objects, and save reads the same string, appends one object and writes it back. Items come back
 * in the order they were saved, duplicates included, and a group never saved reads as "[]", an
 * empty list.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The reader's saved items (title and address), kept in preferences by group.
 */
public class Scrapbook {
	public static class Item {
		public final String title;
		public final String url;

		Item(String title, String url) {
			this.title = title;
			this.url = url;
		}
	}

	private static SharedPreferences preferences() {
		return Application.context().getSharedPreferences("scrapbook", Context.MODE_PRIVATE);
	}

	public ArrayList<Item> items(String group) {
		ArrayList<Item> items = new ArrayList<>();
		try {
			JSONArray saved = new JSONArray(preferences().getString(group, "[]"));
			for (int i = 0; i < saved.length(); i++)
				items.add(new Item(saved.getJSONObject(i).getString("title"), saved.getJSONObject(i).getString("url")));
		} catch (JSONException e) {
			// Stored text that is not an array of objects with "title" and "url" strings ends up
			// here as an unchecked exception, not as a shorter list.
			throw new IllegalStateException(e);
		}
		return items;
	}

	public void save(String group, String title, String url) {
		try {
			JSONArray saved = new JSONArray(preferences().getString(group, "[]"));
			saved.put(new JSONObject().put("title", title).put("url", url));
			// apply updates the in-memory preferences at once and writes to disk later, so a
			// following items call already sees the new entry.
			preferences().edit().putString(group, saved.toString()).apply();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
