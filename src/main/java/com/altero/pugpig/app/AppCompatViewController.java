package com.altero.pugpig.app;

import android.view.ViewGroup;

/**
 * A screen whose view comes from a layout resource, with a handler for the back key.
 */
public class AppCompatViewController extends ViewController {
	public interface OnBackPressedHandler {
		/**
		 * @return true when the back press was handled and the default must not run
		 */
		boolean hasHandledBackPress();
	}

	private final int layoutResource;
	private OnBackPressedHandler onBackPressedHandler;

	public AppCompatViewController(int layoutResource) {
		this.layoutResource = layoutResource;
	}

	@Override
	protected ViewGroup loadView() {
		setContentView(layoutResource);
		return (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
	}

	public void setOnBackPressedHandler(OnBackPressedHandler handler) {
		onBackPressedHandler = handler;
	}

	@Override
	public void onBackPressed() {
		if (onBackPressedHandler == null || !onBackPressedHandler.hasHandledBackPress())
			super.onBackPressed();
	}
}
