/*
 * Lists the titles of the saved items for the group given in the arguments, and opens the chosen
 * item's URL in BrowserViewController.
 */
package com.altero.pugpigbolt.ui.fragment;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.Scrapbook;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpigbolt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved items of a group ("group", and "subGroup" when given): the app's scrapbook, empty
 * when scrapbooking is off. Choosing one opens it.
 */
public class SavedTimelineFragment extends ListScreenFragment {
    /**
     * The scrapbook key is "group/subGroup" when a subgroup is given, else the group alone; for
     * example, "news" and "uk" read "news/uk".
     */
    private List<Scrapbook.Item> items() {
        Scrapbook scrapbook = ((AppDelegate) Application.delegate()).scrapbook();
        String group = requireArguments().getString("group");
        String subGroup = requireArguments().getString("subGroup");
        return scrapbook != null ? scrapbook.items(subGroup != null ? group + "/" + subGroup : group) : new ArrayList<>();
    }

    @Override
    protected String title() {
        return getString(R.string.screen_title_saved);
    }

    @Override
    protected List<String> lines() {
        List<String> titles = new ArrayList<>();
        for (Scrapbook.Item item : items())
            titles.add(item.title);
        return titles;
    }

    @Override
    protected void onLineClicked(int position) {
        // Items are fetched again on each click, so the position matches only while the scrapbook
        // list keeps the order and length it had when the lines were built.
        startActivity(BrowserViewController.launcherForUrl(items().get(position).url).intent(requireContext()));
    }
}
