/*
 * Base for the simple list screens in settings. onCreateView builds a vertical layout: a themed
 * toolbar whose up arrow navigates up in the NavController, then a ListView filled from lines().
 * Subclasses supply title() and lines() and may override onLineClicked. That method receives the
 * row position, which indexes the list lines() returned, so a subclass must resolve a click
 * against that same order.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;

import java.util.List;

/**
 * A screen pushed from the settings: a toolbar with its title and an up arrow, over a list.
 */
abstract class ListScreenFragment extends Fragment {
    /**
     * Created anew with each view; subclasses can reach it to change the shown lines.
     */
    protected ArrayAdapter<String> adapter;

    protected abstract String title();

    protected abstract List<String> lines();

    protected void onLineClicked(int position) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BoltTheme theme = App.getTheme();
        LinearLayout view = new LinearLayout(requireContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(theme.getSettings_backgroundColour());

        MaterialToolbar toolbar = new MaterialToolbar(requireContext());
        toolbar.setTitle(title());
        MaterialToolbarExtKt.setUpWithNavController(toolbar, NavHostFragment.findNavController(this), true);
        MaterialToolbarExtKt.setBackgroundColour(toolbar, theme.getSettings_toolbar_backgroundColour());
        MaterialToolbarExtKt.setTint(toolbar, theme.getSettings_toolbar_tintColour());
        view.addView(toolbar);

        // lines() is read once per view, so later changes to the source appear only if they go
        // through the adapter.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, lines());
        ListView list = new ListView(requireContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, item, position, id) -> onLineClicked(position));
        // Height 0 with weight 1 gives the list all the space left below the toolbar.
        view.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return view;
    }
}
