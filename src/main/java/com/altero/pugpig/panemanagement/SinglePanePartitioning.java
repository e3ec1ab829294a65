package com.altero.pugpig.panemanagement;

/**
 * The reader's pane manager for one pane a page, scrolled; PPConfig chooses it by class.
 */
public class SinglePanePartitioning {
}
