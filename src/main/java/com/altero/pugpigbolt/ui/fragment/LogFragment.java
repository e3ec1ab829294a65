/*
 * Shows PPLog's recent lines under the log title, using the base list screen; the lines are read
 * once, when the view is built.
 */
package com.altero.pugpigbolt.ui.fragment;

import com.altero.pugpig.util.PPLog;
import com.altero.pugpigbolt.R;

import java.util.List;

/**
 * The app's recent log lines, oldest first.
 */
public class LogFragment extends ListScreenFragment {
    @Override
    protected String title() {
        return getString(R.string.screen_title_log);
    }

    @Override
    protected List<String> lines() {
        return PPLog.recentLines();
    }
}
