package com.altero.pugpigbolt.domain;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.IRunnableWith;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;

/**
 * The app's named texts, addresses and image source sets, from the bolt/bundle.json asset
 * ("strings", "urls", "srcsets").
 */
public class BoltBundle {
    public static BoltBundle activeBundle = new BoltBundle(BoltConfig.readJsonAsset("bolt/bundle.json"));

    private final JSONObject json;

    public BoltBundle(JSONObject json) {
        this.json = json;
    }

    private String named(String section, String name) {
        JSONObject values = json.optJSONObject(section);
        return values != null ? values.optString(name, null) : null;
    }

    /** The text of that name, or null. */
    public String getNamedLocalisableString(String name) {
        return named("strings", name);
    }

    /** The address of that name, or null. */
    public String getNamedLocalisableUrl(String name) {
        return named("urls", name);
    }

    /** The image source set of that name, or null. */
    public String getNamedLocalisableSrcSet(String name) {
        return named("srcsets", name);
    }

    /**
     * Fetches the image in the background; the callback gets it on the main thread, or null
     * when it can't be had.
     */
    public void getBitmapDrawable(String url, IRunnableWith<Drawable> callback) {
        new Thread(() -> {
            Drawable drawable = null;
            try (InputStream in = new URL(url).openStream()) {
                drawable = new BitmapDrawable(App.getContext().getResources(), BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                PPLog.Log("Could not load image %s: %s", url, e.getMessage());
            }
            Drawable result = drawable;
            Dispatch.mainHandler().post(() -> callback.run(result));
        }).start();
    }
}
