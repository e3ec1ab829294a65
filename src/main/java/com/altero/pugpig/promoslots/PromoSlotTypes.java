package com.altero.pugpig.promoslots;

import java.util.Locale;

/**
 * Who a promo is for: Standard for everyone, Marketing for readers who don't subscribe (but a
 * subscribe link whenever one can be bought), Private for subscribers.
 */
public enum PromoSlotTypes {
	Standard,
	Marketing,
	Private;

	/**
	 * The type of that name in any case; Standard for none or another name.
	 */
	static PromoSlotTypes fromString(String name) {
		for (PromoSlotTypes type : values())
			if (name != null && type.name().toLowerCase(Locale.US).equals(name.toLowerCase(Locale.US)))
				return type;
		return Standard;
	}
}
