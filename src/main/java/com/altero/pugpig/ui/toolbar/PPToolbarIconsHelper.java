package com.altero.pugpig.ui.toolbar;

import android.view.MenuItem;

public class PPToolbarIconsHelper {
	/**
	 * "always" shows the icon on the bar, "never" in the overflow menu, anything else on the bar
	 * if there is room.
	 */
	public static int iconAction(String action) {
		if (PPToolbarIcons.SHOW_ALWAYS.equalsIgnoreCase(action))
			return MenuItem.SHOW_AS_ACTION_ALWAYS;
		if (PPToolbarIcons.SHOW_NEVER.equalsIgnoreCase(action))
			return MenuItem.SHOW_AS_ACTION_NEVER;
		return MenuItem.SHOW_AS_ACTION_IF_ROOM;
	}
}
