package com.altero.pugpig.ui;

import android.app.Fragment;
import android.widget.FrameLayout;

/**
 * A screen that shows popovers (panels over its content).
 */
public interface PPPopoverLauncher {
	/**
	 * Shows the panel; the id names it later (one is made when null).
	 * @return the popover's id
	 */
	String presentPopover(Fragment popoverPanel, FrameLayout.LayoutParams initialLayoutParams, String instanceId);

	void hidePopover(String instanceId);

	void destroyPopover(String instanceId);
}
