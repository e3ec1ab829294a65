package com.altero.pugpig.panemanagement;

/**
 * The reader's pane manager for pages split into panes stacked vertically; PPConfig chooses it by class.
 */
public class VerticalVariablePanePartitioning {
}
