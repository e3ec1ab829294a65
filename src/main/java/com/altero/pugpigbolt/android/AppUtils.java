package com.altero.pugpigbolt.android;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.altero.pugpigbolt.App;

public class AppUtils {
    /**
     * A short tick of the vibrator, where the device has one.
     */
    public static void vibrate() {
        Vibrator vibrator = (Vibrator) App.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator())
            vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
    }
}
