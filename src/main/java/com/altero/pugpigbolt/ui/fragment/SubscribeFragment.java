package com.altero.pugpigbolt.ui.fragment;

import android.widget.Toast;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's subscriptions for the app; choosing one buys it through the store.
 */
public class SubscribeFragment extends ListScreenFragment {
    @Override
    protected String title() {
        return getString(R.string.settings_subscribe);
    }

    /** Each subscription by its bundle name ("subscription_<product id>"), else its id. */
    @Override
    protected List<String> lines() {
        List<String> names = new ArrayList<>();
        for (String product : App.getAuth().availableSubscriptions()) {
            String name = StringUtils.getNamedLocalisableString("subscription_" + product);
            names.add(name != null ? name : product);
        }
        return names;
    }

    @Override
    protected void onLineClicked(int position) {
        String product = App.getAuth().availableSubscriptions().get(position);
        boolean bought = App.getAuth().purchase(product);
        Toast.makeText(requireContext(), bought ? R.string.subscribe_done : R.string.subscribe_not_done, Toast.LENGTH_LONG).show();
    }
}
