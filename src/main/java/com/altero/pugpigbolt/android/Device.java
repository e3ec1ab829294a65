package com.altero.pugpigbolt.android;

import android.os.Build;

import com.altero.pugpigbolt.App;

/**
 * What the app knows of the device it runs on.
 */
public class Device {
    public static final boolean isAmazonDevice = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);

    /** Pixels per dp. */
    public float density() {
        return App.getContext().getResources().getDisplayMetrics().density;
    }
}
