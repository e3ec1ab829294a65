/*
 * Stand-in for the app store's billing service, which is not served here. It offers every
 * subscription it is asked about and answers unpaid: a purchase is refused, and only a test's own
 * call to setPaidForTest makes a subscription owned.
 */
package com.altero.standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StoreBilling {
    private final Set<String> owned = new HashSet<>();
    private final List<Runnable> listeners = new ArrayList<>();

    /** The subscriptions of those product ids that the store sells: all of them. */
    public List<String> availableSubscriptions(List<String> productIds) {
        return new ArrayList<>(productIds);
    }

    public boolean isOwned(String productId) {
        return owned.contains(productId);
    }

    /** Buying is answered unpaid: nothing is bought. */
    public boolean purchase(String productId) {
        return false;
    }

    /** Called after every change of what is owned. */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /** For tests only: the app never calls it. */
    public void setPaidForTest(String productId, boolean paid) {
        if (paid) owned.add(productId); else owned.remove(productId);
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
    }
}
