package com.altero.pugpig.ui;

import android.graphics.Typeface;

/**
 * A typeface with its size in pixels.
 */
public class Font {
	public final Typeface typeface;
	public final float size;

	public Font(Typeface typeface, float size) {
		this.typeface = typeface;
		this.size = size;
	}
}
