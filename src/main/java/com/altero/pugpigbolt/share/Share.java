/*
 * Builds a plain-text send intent carrying the link, plus the subject when one is given, and opens
 * the system chooser for it.
 */
package com.altero.pugpigbolt.share;

import android.content.Intent;

import com.altero.pugpigbolt.App;

public class Share {
    /**
     * Offers the link to the apps that can send it.
     */
    public void sendShareUriIntent(String uri, String subject) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, uri);
        if (subject != null)
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The NEW_TASK flag lets the chooser start from a context that is not an activity, such as
        // an application context.
        App.getContext().startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
