/*
 * Works out the reader's auth state from two services, store billing and sign-in, looked up
 * through Application.shared on each use, with the config's "auth" options switching features on.
 * The constructor subscribes to both, so a change in either calls every registered listener in
 * turn. Store checks go through storeProducts, which asks billing about the config's subscription
 * ids on each call; subscriber status, upgrade and purchase eligibility are derived from that and
 * the sign-in state.
 */
package com.altero.pugpigbolt.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.navigation.NavDirections;

import com.altero.pugpig.app.Application;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.standin.SignInService;
import com.altero.standin.StoreBilling;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Who the reader is to the newer app: a store subscription (the billing service) or a
 * third-party sign-in, as the config's "auth" options allow. Listeners, kept by id, hear of
 * every change of either. Neither service offers a sign-in, voucher or link screen here, so
 * those directions are null.
 */
public class Auth {
    /** anonymous: signed out, no subscription; registered: signed in, no subscription. */
    public enum VagueAuthState { anonymous, registered, subscriber }

    /**
     * A LinkedHashMap, so listeners are called in the order first added, and adding under an id
     * already in use replaces that listener in its place.
     */
    private final Map<Integer, IRunnableWith<Integer>> listeners = new LinkedHashMap<>();

    public Auth() {
        billing().addListener(this::changed);
        signIn().addListener(this::changed);
    }

    private void changed() {
        // Iterates a copy, so a listener may add or remove listeners while being told; each is
        // passed its own id.
        for (Map.Entry<Integer, IRunnableWith<Integer>> listener : new ArrayList<>(listeners.entrySet()))
            listener.getValue().run(listener.getKey());
    }

    private static StoreBilling billing() {
        return Application.shared(StoreBilling.class, StoreBilling::new);
    }

    private static SignInService signIn() {
        return Application.shared(SignInService.class, SignInService::new);
    }

    private static JSONObject options() {
        return App.getConfig().auth;
    }

    /**
     * Keeps the config's ids in their order and returns what billing().availableSubscriptions
     * makes of them; a missing "store_subscriptions" list passes an empty one.
     */
    private static List<String> storeProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = options().optJSONArray("store_subscriptions");
        for (int i = 0; ids != null && i < ids.length(); i++)
            products.add(ids.optString(i));
        return billing().availableSubscriptions(products);
    }

    public void addOnAuthChanged(int id, IRunnableWith<Integer> listener) {
        listeners.put(id, listener);
    }

    public void removeOnAuthChanged(int id) {
        listeners.remove(id);
    }

    public VagueAuthState subscriberStatus() {
        // Examples: an owned store product means subscriber; signed in with a "subscription" entry
        // in userInfo means subscriber; signed in without one, registered; otherwise anonymous.
        // Sign-in counts only when "third_party" is true.
        if (isAuthorisedByGoogleStore() || (isAuthorisedByThirdParty() && userInfo().containsKey("subscription")))
            return VagueAuthState.subscriber;
        return isAuthorisedByThirdParty() ? VagueAuthState.registered : VagueAuthState.anonymous;
    }

    public Map<String, String> userInfo() {
        return signIn().userInfo();
    }

    public boolean isThirdPartyAuthEnabled() {
        // optBoolean gives false for a missing key, as with every option read here.
        return options().optBoolean("third_party");
    }

    public boolean isAuthorisedByThirdParty() {
        return isThirdPartyAuthEnabled() && signIn().isSignedIn();
    }

    public NavDirections getLoginNavDirections() {
        return null;
    }

    public void signOut() {
        signIn().signOut();
    }

    /** The signed-in reader's subscription, or null. */
    public String subscriptionMessage() {
        String subscription = userInfo().get("subscription");
        return subscription != null ? App.getContext().getString(R.string.settings_subscription_message, subscription) : null;
    }

    public boolean isVouchersEnabled() {
        return options().optBoolean("vouchers");
    }

    public boolean isAuthorisedByVoucher() {
        return false;
    }

    public String voucherMessage() {
        return null;
    }

    public NavDirections getVoucherCodeNavDirections() {
        return null;
    }

    public boolean canLinkSubscription() {
        // Only a store subscriber who could sign in but hasn't, with "link_subscription" and
        // "third_party" both set.
        return options().optBoolean("link_subscription") && isThirdPartyAuthEnabled() && isAuthorisedByGoogleStore() && !isAuthorisedByThirdParty();
    }

    public NavDirections getLinkSubscriptionNavDirections(Activity activity) {
        return null;
    }

    public boolean allowExternalPurchaseLink() {
        // Hidden from subscribers of either kind, since it tests the combined status.
        return options().optBoolean("external_purchase_link") && subscriberStatus() != VagueAuthState.subscriber;
    }

    public boolean isGoogleStoreAvailable() {
        return !storeProducts().isEmpty();
    }

    public boolean isAmazonStoreAvailable() {
        return false;
    }

    public boolean isAuthorisedByGoogleStore() {
        // Asks billing about each available product and stops at the first one owned.
        for (String product : storeProducts())
            if (billing().isOwned(product))
                return true;
        return false;
    }

    /** A store subscriber can move up to the last (top) subscription the config names. */
    public boolean isSubscriptionUpgradeAvailable() {
        List<String> products = storeProducts();
        // Reached only after isAuthorisedByGoogleStore found an owned product, so the list it saw
        // was not empty; example: ids monthly then annual, with only monthly owned, give true.
        return isAuthorisedByGoogleStore() && !billing().isOwned(products.get(products.size() - 1));
    }

    public boolean isEligibleForStoreSubscriptionPurchase() {
        // A reader signed in by third party is never eligible; a store subscriber is eligible only
        // when an upgrade exists; anyone else needs the store to offer products.
        return isGoogleStoreAvailable() && !isAuthorisedByThirdParty() && (!isAuthorisedByGoogleStore() || isSubscriptionUpgradeAvailable());
    }

    public String storeMessage() {
        return App.getContext().getString(R.string.settings_store_message);
    }

    /** The store's page for managing subscriptions. */
    public boolean launchGooglePlayStoreSubscriptions(Context context) {
        // Opens the page with this app's package id as its query; the result is true whenever
        // startActivity returns.
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions?package=" + App.getAppId())));
        return true;
    }

    /** Buys the subscription; the store answers. */
    public boolean purchase(String productId) {
        return billing().purchase(productId);
    }

    /** The subscriptions the store sells for this app. */
    public List<String> availableSubscriptions() {
        return storeProducts();
    }
}
