package com.altero.pugpig.ui.toolbar;

/**
 * Gets a toolbar's icon clicks before its icons provider does.
 */
public interface PPToolbarDelegate {
	/**
	 * @return true when the click was handled and the provider must not get it
	 */
	boolean handleIconClick(String key);
}
