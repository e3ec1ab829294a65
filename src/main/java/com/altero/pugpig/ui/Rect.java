package com.altero.pugpig.ui;

/**
 * A rectangle in pixels: its origin, width and height.
 */
public class Rect {
	public final int x;
	public final int y;
	public final int width;
	public final int height;

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
