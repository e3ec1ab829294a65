package com.altero.pugpig.promoslots;

import java.net.URL;

public interface PromoSlotsManagerDelegate {
	/** A web link on the promo's page was tapped; returns whether it was followed. */
	boolean promoSlotDidClickLink(PromoSlot promoSlot, URL url);

	/** A pugpig: link (an app command) on the promo's page was tapped. */
	void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL url);

	/** The promos were loaded again. */
	void promoSlotsChanged();
}
