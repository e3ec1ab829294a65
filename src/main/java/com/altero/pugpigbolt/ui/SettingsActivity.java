/*
 * Hosts the settings navigation graph in a NavHostFragment built in code. onCreate picks the start
 * screen from the intent's tab through SettingsFragment.create, then follows any action the intent
 * carries. Because of SINGLE_TOP, later intents reach onNewIntent while this activity is on top,
 * and it follows their actions too. navigate() either drives the current activity's NavController
 * directly, or packs the directions' action id and argument bundle into extras for a new activity.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.NavHostFragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.tabs.BottomNavDelegate;

/**
 * The settings screens: a NavHostFragment whose graph starts at a settings tab ("tab" in the
 * intent), then goes where the intent's directions ("action", "arguments") lead, if it has any.
 * Opened again on the tab it shows, it tells the showing screen it was reselected.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String EXTRA_TAB = "tab";
    private static final String EXTRA_ACTION = "action";
    private static final String EXTRA_ARGUMENTS = "arguments";
    public static final String SETTINGS_TAB = "settings";

    /**
     * SINGLE_TOP sends a second launch over a showing instance to onNewIntent, so a second
     * settings activity is not stacked on top.
     */
    public static Intent intent(Context context, String tab) {
        return new Intent(context, SettingsActivity.class).putExtra(EXTRA_TAB, tab)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * Follows the directions in this screen when the context is one, else in a new one over
     * the settings tab.
     */
    public static void navigate(Context context, NavDirections directions) {
        if (context instanceof SettingsActivity) {
            ((SettingsActivity) context).navController().navigate(directions);
        } else {
            Intent intent = intent(context, SETTINGS_TAB).putExtra(EXTRA_ACTION, directions.getActionId())
                    .putExtra(EXTRA_ARGUMENTS, directions.getArguments());
            // A context that is not an activity has no task to start into, so Android requires
            // NEW_TASK in that case.
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private NavHostFragment host() {
        // The host is looked up by the container's id each time, so it still resolves after
        // recreation, when onCreate does not build a new one.
        return (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host);
    }

    public NavController navController() {
        return host().getNavController();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.nav_host);
        setContentView(container);
        // On recreation the fragment manager restores the host and its back stack; building again
        // would replace them and replay the intent's directions.
        if (savedInstanceState == null) {
            Pair<Integer, Bundle> start = SettingsFragment.create(App.getConfig().tab(getIntent().getStringExtra(EXTRA_TAB)));
            // start.second becomes the start destination's arguments.
            NavHostFragment host = NavHostFragment.create(R.xml.nav_graph, start.second);
            // commitNow rather than commit, so the host and its NavController exist before
            // followDirections navigates on the next line.
            getSupportFragmentManager().beginTransaction().replace(R.id.nav_host, host).setPrimaryNavigationFragment(host).commitNow();
            followDirections(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Fragment showing = host().getChildFragmentManager().getPrimaryNavigationFragment();
        // Reselection needs no action in the new intent and the same tab as the intent that
        // started the activity; getIntent() still returns that first intent, because setIntent is
        // not called here.
        if (!intent.hasExtra(EXTRA_ACTION) && showing instanceof BottomNavDelegate
                && intent.getStringExtra(EXTRA_TAB).equals(getIntent().getStringExtra(EXTRA_TAB)))
            ((BottomNavDelegate) showing).onReselected();
        followDirections(intent);
    }

    private void followDirections(Intent intent) {
        // Without an action, the intent only chooses the tab; the default 0 is never used, because
        // the key is checked first.
        if (intent.hasExtra(EXTRA_ACTION))
            navController().navigate(intent.getIntExtra(EXTRA_ACTION, 0), intent.getBundleExtra(EXTRA_ARGUMENTS));
    }
}
