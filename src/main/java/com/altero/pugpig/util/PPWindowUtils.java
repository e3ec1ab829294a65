package com.altero.pugpig.util;

import android.content.res.Configuration;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class PPWindowUtils {
	/**
	 * Pads the container so its content clears the system bars: the status bar above, and the
	 * navigation bar below in portrait or at its side in landscape.
	 */
	public static void resizeContainerForSystemBars(View container, int orientation) {
		if (container == null)
			return;
		WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(container);
		if (windowInsets == null)
			return;
		Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			container.setPadding(bars.left, bars.top, bars.right, 0);
		else
			container.setPadding(0, bars.top, 0, bars.bottom);
	}
}
