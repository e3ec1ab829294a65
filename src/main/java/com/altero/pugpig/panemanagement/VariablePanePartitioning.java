package com.altero.pugpig.panemanagement;

/**
 * The reader's pane manager for pages split into panes side by side; PPConfig chooses it by class.
 */
public class VariablePanePartitioning {
}
