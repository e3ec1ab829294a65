/*
 * Builds one PromoSlot view for each Config.plist "Promo Slots" entry the first time a query needs
 * them, then keeps and reuses those same views. Each query returns a new list of the matches. Taps
 * on promo pages come in through linkTapped and go to every registered delegate, sorted by the
 * link's scheme. refresh reloads the pages already built and then tells the delegates.
 */
package com.altero.pugpig.promoslots;

import com.android.internal.util.Predicate;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;

/**
 * The promos of Config.plist "Promo Slots", and the delegates told of taps and reloads.
 */
public class PromoSlotsManager {
	private final ArrayList<PromoSlotsManagerDelegate> delegates = new ArrayList<>();
	private ArrayList<PromoSlot> promos;

	public static PromoSlotsManager sharedInstance() {
		return Application.shared(PromoSlotsManager.class, PromoSlotsManager::new);
	}

	public void addDelegate(PromoSlotsManagerDelegate delegate) {
		if (!delegates.contains(delegate))
			delegates.add(delegate);
	}

	public void removeDelegate(PromoSlotsManagerDelegate delegate) {
		delegates.remove(delegate);
	}

	@SuppressWarnings("unchecked")
	private ArrayList<PromoSlot> promos() {
		// Built lazily: a refresh before any query reloads nothing, because promos is still null.
		if (promos == null) {
			promos = new ArrayList<>();
			for (Dictionary entry : (ArrayList<Dictionary>) PPConfig.sharedConfig().arrayForKey("Promo Slots"))
				promos.add(new PromoSlot(Application.context(), entry));
		}
		return promos;
	}

	public ArrayList<PromoSlot> promosWithPlacement(String placement) {
		return promosWithBlock(promo -> placement.equals(promo.placement()));
	}

	public ArrayList<PromoSlot> promosWithBlock(Predicate<PromoSlot> predicate) {
		ArrayList<PromoSlot> matching = new ArrayList<>();
		for (PromoSlot promo : promos())
			if (predicate.apply(promo))
				matching.add(promo);
		return matching;
	}

	/**
	 * Loads the promo pages again and tells the delegates.
	 */
	public void refresh() {
		if (promos != null)
			for (PromoSlot promo : promos)
				promo.reload();
		// Iterating over a copy lets a delegate add or remove delegates inside its callback
		// without a ConcurrentModificationException.
		for (PromoSlotsManagerDelegate delegate : new ArrayList<>(delegates))
			delegate.promoSlotsChanged();
	}

	void linkTapped(PromoSlot promo, URL url) {
		for (PromoSlotsManagerDelegate delegate : new ArrayList<>(delegates)) {
			// Only a pugpig: URL counts as a command; a null URL or any other scheme is passed on
			// as a link click.
			if (url != null && "pugpig".equals(url.getProtocol()))
				delegate.promoSlotDidExecuteCommand(promo, url);
			else
				delegate.promoSlotDidClickLink(promo, url);
		}
	}
}
