/*
 * Shows a sign-out confirmation dialog; only the positive button signs out and runs the callback.
 */
package com.altero.pugpigbolt.ui.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;

public class LogOutForm {
    /**
     * Asks the reader to confirm, then signs out; the callback, if any, runs after.
     */
    public static void show(Activity activity, Runnable onSignedOut) {
        // The negative button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity)
            .setTitle(R.string.settings_sign_out_title)
            .setMessage(R.string.settings_sign_out_message)
            .setPositiveButton(R.string.settings_sign_out, (dialog, which) -> {
                App.getAuth().signOut();
                if (onSignedOut != null)
                    onSignedOut.run();
            })
            .setNegativeButton(R.string.settings_cancel, null)
            .show();
    }
}
