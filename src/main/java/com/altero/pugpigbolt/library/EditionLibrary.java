package com.altero.pugpigbolt.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpigbolt.App;

import java.time.Period;
import java.time.temporal.TemporalAmount;

/**
 * The reader's editions: the storefront's downloads, and how long they are kept.
 */
public class EditionLibrary {
    private static SharedPreferences preferences() {
        return App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The chosen auto-archive period, else the config's default. */
    public TemporalAmount getAutoArchivePeriod() {
        String period = preferences().getString("auto_archive", null);
        return period != null ? Period.parse(period) : App.getConfig().autoArchive.defaultOption;
    }

    public void setAutoArchivePeriod(TemporalAmount period) {
        preferences().edit().putString("auto_archive", period.toString()).apply();
    }

    /** Deletes every downloaded edition. */
    public void undownloadAll() {
        for (Object document : DocumentManager.sharedManager().documents())
            if (((Document) document).isDownloaded())
                ((Document) document).delete();
    }
}
