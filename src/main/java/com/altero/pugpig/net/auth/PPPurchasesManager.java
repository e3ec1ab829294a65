/*
 * Decides whether the reader subscribes by combining store subscriptions with a sign-in service.
 * The constructor sorts the config's Authorisation providers by their "Store" value, then listens
 * to the shared billing and sign-in objects, so every change from either posts the auth-change
 * notification with this manager.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.standin.SignInService;

import java.util.ArrayList;

/**
 * Who may read: the config's Authorisation providers, answered by the store's billing service
 * (the "google" store) and the publisher's sign-in (providers with no store or the "pugpig"
 * store). "KGAuthChangeNotification" is posted after each change of either.
 */
public class PPPurchasesManager {
	public static final String AUTH_CHANGE_NOTIFICATION = "KGAuthChangeNotification";

	public final ArrayList<Dictionary> pugpigAuths = new ArrayList<>();
	public KGMultipleStoreSubscriptionAuthorisation appStoreSubsAuth;

	public static PPPurchasesManager sharedManager() {
		return Application.shared(PPPurchasesManager.class, PPPurchasesManager::new);
	}

	@SuppressWarnings("unchecked")
	private PPPurchasesManager() {
		for (Dictionary provider : (ArrayList<Dictionary>) PPConfig.sharedConfig().authProviders()) {
			String store = (String) provider.objectForKey("Store");
			// A provider with no "Store" entry goes to the sign-in list. Only the first provider
			// for the billing store builds the checker; later ones and any other store are
			// skipped.
			if (store == null || store.equalsIgnoreCase("pugpig"))
				pugpigAuths.add(provider);
			else if (store.equalsIgnoreCase("google") && appStoreSubsAuth == null)
				appStoreSubsAuth = new KGMultipleStoreSubscriptionAuthorisation(provider);
		}
		// One runnable serves both sources, so listeners get the same notification whichever one
		// changed.
		Runnable changed = () -> NotificationCenter.postNotification(AUTH_CHANGE_NOTIFICATION, this);
		KGMultipleStoreSubscriptionAuthorisation.billing().addListener(changed);
		signIn().addListener(changed);
	}

	private static SignInService signIn() {
		return Application.shared(SignInService.class, SignInService::new);
	}

	public boolean isSubscriber() {
		// Sign-in counts only when at least one sign-in provider is configured; being signed in
		// with none gives false.
		return (appStoreSubsAuth != null && appStoreSubsAuth.hasActiveSubscription())
				|| (hasPugpigProviders() && signIn().isSignedIn());
	}

	public boolean canBuySubscription() {
		// Returns false when no store provider is configured, no subscription is offered, or the
		// reader already subscribes by either route.
		return appStoreSubsAuth != null && !appStoreSubsAuth.availableSubscriptions().isEmpty() && !isSubscriber();
	}

	public boolean hasPugpigProviders() {
		return !pugpigAuths.isEmpty();
	}
}
