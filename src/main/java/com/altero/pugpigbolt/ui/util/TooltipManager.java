/*
 * Records the names of seen tips as a string set, under the key "seen" in the "tips" preferences
 * file.
 */
package com.altero.pugpigbolt.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.altero.pugpigbolt.App;

import java.util.HashSet;
import java.util.Set;

/**
 * Which tips the reader has seen, kept in preferences.
 */
public class TooltipManager {
    private static SharedPreferences preferences() {
        return App.getContext().getSharedPreferences("tips", Context.MODE_PRIVATE);
    }

    public boolean hasSeen(String tip) {
        return preferences().getStringSet("seen", new HashSet<>()).contains(tip);
    }

    public void markSeen(String tip) {
        // The set is copied before adding because the one returned by getStringSet must not be
        // modified; changes made to it in place may not be saved.
        Set<String> seen = new HashSet<>(preferences().getStringSet("seen", new HashSet<>()));
        seen.add(tip);
        preferences().edit().putStringSet("seen", seen).apply();
    }

    /** Every tip shows again. */
    public void clearSeenTips() {
        // With the key removed, hasSeen falls back to its empty default set and returns false for
        // every tip.
        preferences().edit().remove("seen").apply();
    }
}
