/*
 * Checks app-store subscriptions for the product ids in a provider's "Subscriptions" entry, asking
 * a billing object that each Application creates once.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.standin.StoreBilling;

import java.util.ArrayList;

/**
 * The app store's subscriptions named by an Authorisation provider ("Subscriptions"), answered
 * by the store's billing service.
 */
public class KGMultipleStoreSubscriptionAuthorisation {
	private final ArrayList<String> productIds = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public KGMultipleStoreSubscriptionAuthorisation(Dictionary provider) {
		Object subscriptions = provider.objectForKey("Subscriptions");
		// A missing or non-list entry leaves the list empty, so no subscription is offered or
		// active.
		if (subscriptions instanceof ArrayList)
			productIds.addAll((ArrayList<String>) subscriptions);
	}

	static StoreBilling billing() {
		return Application.shared(StoreBilling.class, StoreBilling::new);
	}

	public ArrayList<String> availableSubscriptions() {
		return new ArrayList<>(billing().availableSubscriptions(productIds));
	}

	public boolean hasActiveSubscription() {
		// Returns true as soon as any listed product is owned; an empty list gives false.
		for (String productId : productIds)
			if (billing().isOwned(productId))
				return true;
		return false;
	}
}
