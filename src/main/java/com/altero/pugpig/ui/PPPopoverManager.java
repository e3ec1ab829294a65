package com.altero.pugpig.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows popover fragments in a container over the screen, each on the back stack under its id,
 * so the back key closes the newest first.
 */
public class PPPopoverManager {
	private final Activity activity;
	private final ViewGroup container;
	private int count;

	public PPPopoverManager(Activity activity, ViewGroup container) {
		this.activity = activity;
		this.container = container;
	}

	private FragmentManager fragmentManager() {
		return activity.getFragmentManager();
	}

	public String present(Fragment popover, FrameLayout.LayoutParams initialLayoutParams, String instanceId) {
		String id = instanceId != null ? instanceId : "popover" + (++count);
		if (fragmentManager().findFragmentByTag(id) != null)
			destroy(id);
		fragmentManager().beginTransaction().add(container.getId(), popover, id).addToBackStack(id).commit();
		if (initialLayoutParams != null) {
			fragmentManager().executePendingTransactions();
			if (popover.getView() != null)
				popover.getView().setLayoutParams(initialLayoutParams);
		}
		return id;
	}

	/**
	 * Hides the popover; it keeps its place on the back stack.
	 */
	public void hide(String instanceId) {
		Fragment popover = fragmentManager().findFragmentByTag(instanceId);
		if (popover != null)
			fragmentManager().beginTransaction().hide(popover).commit();
	}

	/**
	 * Closes the popover, and any shown after it; once the screen is going, its popovers go
	 * with it.
	 */
	public void destroy(String instanceId) {
		if (!activity.isDestroyed() && !fragmentManager().isStateSaved())
			fragmentManager().popBackStackImmediate(instanceId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public void destroyAll() {
		if (!activity.isDestroyed() && fragmentManager().getBackStackEntryCount() > 0)
			destroy(fragmentManager().getBackStackEntryAt(0).getName());
	}
}
