package com.altero.pugpigbolt.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltTheme.ToolbarTitleMode;

public class ThemeUtils {
    /**
     * Shows the title in the font (text), the logo in the custom view (logo), or neither (none).
     */
    public static void applyToolbarTitleMode(ToolbarTitleMode mode, View customView, MaterialToolbar toolbar, String logo, String title, Typeface font) {
        toolbar.setTitle(mode == ToolbarTitleMode.text ? title : null);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof TextView)
                ((TextView) toolbar.getChildAt(i)).setTypeface(font);
        boolean showLogo = mode == ToolbarTitleMode.logo && logo != null;
        customView.setVisibility(showLogo ? View.VISIBLE : View.GONE);
        if (showLogo)
            ((ImageView) customView).setImageDrawable(App.getTheme().getIcon(logo));
    }

    /**
     * Colours the navigation bar, with icons that read on it; below a tab's root screen it has no
     * divider, below a pushed screen a faint one.
     */
    public static void themeNavigationBar(Window window, int colour, boolean isRoot) {
        window.setNavigationBarColor(colour);
        window.setNavigationBarDividerColor(isRoot ? Color.TRANSPARENT : 0x1F000000);
        boolean light = (0.299 * Color.red(colour) + 0.587 * Color.green(colour) + 0.114 * Color.blue(colour)) / 255 > 0.5;
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(light);
    }
}
