package com.altero.pugpig.ui;

/**
 * Insets in pixels, given in the order top, left, bottom, right.
 */
public class EdgeInsets {
	public final int top;
	public final int left;
	public final int bottom;
	public final int right;

	public EdgeInsets(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
}
