/*
 * Rounds dp times the device density; for example, 16 dp at 2.5 gives 40 pixels.
 */
package com.altero.pugpigbolt.ui.util;

import com.altero.pugpigbolt.App;

public class Display {
    public static int dpToPixels(int dp) {
        return Math.round(dp * App.getDevice().density());
    }
}
