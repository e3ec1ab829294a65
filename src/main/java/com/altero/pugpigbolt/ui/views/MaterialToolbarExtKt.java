package com.altero.pugpigbolt.ui.views;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig.CustomTab;
import com.altero.pugpigbolt.ui.util.TooltipManager;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Helpers for a screen's MaterialToolbar.
 */
public class MaterialToolbarExtKt {
    /** With showUp, an up arrow that goes back up the navigation. */
    public static void setUpWithNavController(MaterialToolbar toolbar, NavController navController, boolean showUp) {
        if (showUp) {
            toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationContentDescription(androidx.appcompat.R.string.abc_action_bar_up_description);
            toolbar.setNavigationOnClickListener(v -> navController.navigateUp());
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    /** The colour of the title and icons. */
    public static void setTint(MaterialToolbar toolbar, int colour) {
        toolbar.setTitleTextColor(colour);
        Drawable navigation = toolbar.getNavigationIcon();
        if (navigation != null)
            navigation.mutate().setTint(colour);
    }

    public static void setBackgroundColour(MaterialToolbar toolbar, int colour) {
        toolbar.setBackgroundColor(colour);
    }

    /** Pads the toolbar below the status bar when the screen draws under it. */
    public static void applyEdgeToEdgePadding(MaterialToolbar toolbar, Activity activity) {
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(v.getPaddingLeft(), bars.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });
    }

    /** Shows the toolbar unless the tab hides it. */
    public static void setCustomTab(MaterialToolbar toolbar, CustomTab tab) {
        toolbar.setVisibility(tab.toolbarHidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the tab's tip ("tooltip_<tab>" in the bundle) once, while the screen is showing.
     */
    public static void scheduleTips(MaterialToolbar toolbar, CustomTab tab, Fragment fragment) {
        String tip = StringUtils.getNamedLocalisableString("tooltip_" + tab.name);
        TooltipManager tips = App.INSTANCE.tooltipManager;
        if (tip != null && fragment.isResumed() && !tips.hasSeen(tab.name)) {
            tips.markSeen(tab.name);
            Toast.makeText(toolbar.getContext(), tip, Toast.LENGTH_LONG).show();
        }
    }
}
