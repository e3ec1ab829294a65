/*
 * Turns each navigation action into a NavDirections object that carries the action id and the
 * argument bundle its destination reads. Actions with arguments get a Directions subclass: the
 * constructor puts the required arguments, and setters add optional ones and return this for
 * chaining. Actions without arguments use ActionOnlyNavDirections. SettingsActivity.navigate
 * passes these objects straight to a NavController, or copies the id and bundle into intent
 * extras.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.R;

/**
 * Where SettingsFragment leads: the actions of nav_graph.xml with their arguments.
 */
public class SettingsFragmentDirections {
    /**
     * Shared base that keeps the action id and a bundle for the subclasses to fill.
     */
    abstract static class Directions implements NavDirections {
        private final int actionId;
        final Bundle arguments = new Bundle();

        Directions(int actionId) {
            this.actionId = actionId;
        }

        @Override
        public int getActionId() {
            return actionId;
        }

        @Override
        public Bundle getArguments() {
            // Returns the bundle itself, not a copy, so a setter called afterwards still changes
            // what is returned.
            return arguments;
        }
    }

    public static class ActionGlobalSettingsFragment extends Directions {
        ActionGlobalSettingsFragment(String name) {
            super(R.id.action_global_settings_fragment);
            // Puts the "name" that SettingsFragmentArgs.fromBundle requires; isRoot stays unset
            // unless its setter is called, and the args then read it as false.
            arguments.putString("name", name);
        }

        public ActionGlobalSettingsFragment setIsRoot(boolean isRoot) {
            arguments.putBoolean("isRoot", isRoot);
            return this;
        }
    }

    /** To BrowserViewController, which reads "url", "title" and "backgroundColour". */
    public static class ActionGlobalWebContent extends Directions {
        ActionGlobalWebContent(String url, String title) {
            super(R.id.action_global_web_content);
            arguments.putString("url", url);
            arguments.putString("title", title);
        }

        /**
         * Optional keys are put only when their setter is called.
         */
        public ActionGlobalWebContent setAnalyticsScreenName(String name) {
            arguments.putString("analyticsScreenName", name);
            return this;
        }

        public ActionGlobalWebContent setBackgroundColour(int colour) {
            arguments.putInt("backgroundColour", colour);
            return this;
        }

        public ActionGlobalWebContent setToolbarTintColour(int colour) {
            arguments.putInt("toolbarTintColour", colour);
            return this;
        }

        public ActionGlobalWebContent setToolbarBackgroundColour(int colour) {
            arguments.putInt("toolbarBackgroundColour", colour);
            return this;
        }

        public ActionGlobalWebContent setToolbarFont(String font) {
            arguments.putString("toolbarFont", font);
            return this;
        }

        public ActionGlobalWebContent setIsUnmanaged(boolean isUnmanaged) {
            arguments.putBoolean("isUnmanaged", isUnmanaged);
            return this;
        }
    }

    public static class ActionGlobalSavedTimeline extends Directions {
        ActionGlobalSavedTimeline() {
            // No argument is required: "group" and "subGroup" come only from setters, and
            // SavedTimelineFragment reads any unset one as null.
            super(R.id.action_global_saved_timeline);
        }

        public ActionGlobalSavedTimeline setGroup(String group) {
            arguments.putString("group", group);
            return this;
        }

        public ActionGlobalSavedTimeline setSubGroup(String subGroup) {
            arguments.putString("subGroup", subGroup);
            return this;
        }
    }

    public static ActionGlobalSettingsFragment actionGlobalSettingsFragment(String name) {
        return new ActionGlobalSettingsFragment(name);
    }

    public static ActionGlobalWebContent actionGlobalWebContent(String url, String title) {
        return new ActionGlobalWebContent(url, title);
    }

    public static ActionGlobalSavedTimeline actionGlobalSavedTimeline() {
        return new ActionGlobalSavedTimeline();
    }

    /**
     * These actions take no arguments, so a plain ActionOnlyNavDirections holding the id is
     * enough.
     */
    public static NavDirections actionGlobalLog() {
        return new ActionOnlyNavDirections(R.id.action_global_log);
    }

    public static NavDirections actionGlobalSubscribe() {
        return new ActionOnlyNavDirections(R.id.action_global_subscribe);
    }

    public static NavDirections settingsToCustomSettings() {
        return new ActionOnlyNavDirections(R.id.settings_to_custom_settings);
    }

    public static NavDirections settingsToEditTimelines() {
        return new ActionOnlyNavDirections(R.id.settings_to_edit_timelines);
    }
}
