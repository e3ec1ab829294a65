package com.altero.pugpig.ui.toolbar;

/**
 * Decides, for each icon name, whether it shows, its label and drawables, how it shows as an
 * action, and what a click does.
 */
public interface PPToolbarIconsProvider {
	void init(PPToolbar toolbar);

	boolean iconVisible(String icon);

	/** The label's string resource, or 0. */
	int textResourceID(String icon);

	/** The drawable resource, or 0. */
	int iconResourceID(String icon);

	/** The drawable resource of the selected state, or 0 when it has none. */
	int selectedIconResourceID(String icon);

	/** @return whether the click was handled */
	boolean handleClick(String icon);

	/** The MenuItem show-as-action flag for "always", "never" or anything else. */
	int iconAction(String action);
}
