/*
 * Builds the timeline-visibility settings screen in code. The preference screen starts empty. Once
 * the view exists, it observes the shared catalog LiveData. Every posted Catalog, including the
 * reposts that follow auth changes, rebuilds the whole screen through showFeeds. Each timeline tab
 * in the config becomes a category, and its switches store their state through the fragment's
 * preference manager, under keys built from the tab name and the feed id.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.CatalogFeed;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.Collections;
import java.util.List;

/**
 * Each timeline group's feeds that the reader may read (from the catalog), with a switch each
 * to show it in the timeline, kept in preferences ("timeline_<group>_<feed id>", on by default).
 */
public class EditTimelinesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Left empty because the content depends on the catalog, which may not have loaded yet;
        // showFeeds fills it in.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(App.getTheme().getSettings_backgroundColour());
        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_edit_timelines);
        MaterialToolbarExtKt.setUpWithNavController(toolbar, NavHostFragment.findNavController(this), true);
        MaterialToolbarExtKt.setBackgroundColour(toolbar, App.getTheme().getSettings_toolbar_backgroundColour());
        MaterialToolbarExtKt.setTint(toolbar, App.getTheme().getSettings_toolbar_tintColour());
        // Observing with the view's lifecycle owner stops updates when the view is destroyed, and
        // delivers the latest catalog again when a new view is created.
        App.getCatalogFeed().getState().observe(getViewLifecycleOwner(), this::showFeeds);
        return view;
    }

    private void showFeeds(CatalogFeed.Catalog catalog) {
        Context context = requireContext();
        PreferenceScreen screen = getPreferenceScreen();
        // Everything is removed first, so a repost does not duplicate categories or switches.
        screen.removeAll();
        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            // Only timeline tabs get a category, and the tab's name doubles as the catalog group
            // key.
            if (tab.type != BoltConfig.TabType.timeline)
                continue;
            PreferenceCategory category = new PreferenceCategory(context);
            category.setTitle(StringUtils.getNamedLocalisableString("tab_" + tab.name));
            category.setIconSpaceReserved(false);
            screen.addPreference(category);
            // A catalog that failed to load gives each category no switches instead of an error;
            // the category titles still show.
            List<CatalogFeed.PublicationFeed> feeds = catalog.filteredByAuthorisedFeedsForGroup(tab.name).fold(f -> f, err -> Collections.emptyList());
            for (CatalogFeed.PublicationFeed feed : feeds) {
                SwitchPreferenceCompat visible = new SwitchPreferenceCompat(context);
                // Example: tab "news" with feed id "sport" gives the key timeline_news_sport, so
                // the same feed under two tabs has two independent switches.
                visible.setKey("timeline_" + tab.name + "_" + feed.id);
                visible.setTitle(feed.title);
                // The default applies only while nothing is stored under the key, so every feed
                // starts out visible.
                visible.setDefaultValue(true);
                visible.setIconSpaceReserved(false);
                category.addPreference(visible);
            }
        }
    }
}
