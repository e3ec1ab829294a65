package com.altero.pugpigbolt.ui.tabs;

/**
 * A tab's screen, told when its tab is chosen again while it is showing.
 */
public interface BottomNavDelegate {
    void onReselected();
}
