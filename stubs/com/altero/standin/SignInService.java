/*
 * Stand-in for the third-party sign-in service, which is not served here. It starts signed out
 * and offers no sign-in screen: only a test's own call to signInForTest signs a user in.
 */
package com.altero.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignInService {
    private Map<String, String> user;
    private final List<Runnable> listeners = new ArrayList<>();

    public boolean isSignedIn() {
        return user != null;
    }

    /** What the service knows of the signed-in user (empty when signed out). */
    public Map<String, String> userInfo() {
        return user != null ? Collections.unmodifiableMap(user) : Collections.emptyMap();
    }

    public void signOut() {
        user = null;
        changed();
    }

    /** Called after every sign-in and sign-out. */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /** For tests only: the app never calls it. */
    public void signInForTest(Map<String, String> userInfo) {
        user = new HashMap<>(userInfo);
        changed();
    }

    private void changed() {
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
    }
}
