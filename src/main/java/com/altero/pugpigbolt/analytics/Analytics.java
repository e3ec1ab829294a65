/*
 * Turns each tracking call into one log line, the event name followed by its values; the public
 * methods differ only in the name and values they pass.
 */
package com.altero.pugpigbolt.analytics;

import com.altero.pugpig.util.PPLog;

import java.util.Arrays;

/**
 * The newer app's analytics: each event goes to the log; nothing is sent anywhere.
 */
public class Analytics {
    private void track(String event, Object... values) {
        // Arrays.toString prints the values in brackets, such as "[settings, Text size]", or "[]"
        // for an event with none.
        PPLog.Log("Analytics: %s %s", event, Arrays.toString(values));
    }

    public void setScreen(String screen) {
        track("screen", screen);
    }

    public void trackLoginSelected(String provider, String source) {
        track("login selected", provider, source);
    }

    public void trackSubscriptionClicked() {
        track("subscription clicked");
    }

    public void trackSubscriptionLinkTapped(String source) {
        track("subscription link tapped", source);
    }

    public void trackSettingsItemSelected(String path, String title) {
        track("settings item selected", path, title);
    }

    public void trackTextResize(double size) {
        // The size is boxed and printed as a double, such as 1.2.
        track("text resize", size);
    }

    public void trackDarkModeToggle() {
        track("dark mode toggle");
    }

    public void trackSpreadModeToggle(String mode) {
        track("spread mode toggle", mode);
    }
}
