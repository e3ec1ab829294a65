package com.altero.pugpig.ui.toolbar;

/**
 * When the reader's toolbar shows; a number in the config is taken as the ordinal.
 */
public enum PPToolbarVisibility {
	Auto,
	AutoTop,
	Always
}
