package com.altero.pugpig.ui;

/**
 * How a document's pages are laid out; a number in the config is taken as the ordinal.
 */
public enum PPPaneModel {
	Scrolling,
	Horizontal,
	Vertical
}
