/*
 * Wraps a navigation argument bundle with typed getters; fromBundle checks that "name" is present
 * and stores a copy, while Builder creates the bundle from scratch.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

/**
 * SettingsFragment's arguments (nav_graph.xml): "name", the settings tab, required; "isRoot",
 * whether it is a tab's root screen, default false.
 */
public class SettingsFragmentArgs {
    private final Bundle arguments;

    private SettingsFragmentArgs(Bundle arguments) {
        this.arguments = arguments;
    }

    public static SettingsFragmentArgs fromBundle(Bundle bundle) {
        if (!bundle.containsKey("name"))
            throw new IllegalArgumentException("Required argument \"name\" is missing and does not have an android:defaultValue");
        // Copied, so later changes to the caller's bundle do not reach these arguments.
        return new SettingsFragmentArgs(new Bundle(bundle));
    }

    public String getName() {
        return arguments.getString("name");
    }

    public boolean getIsRoot() {
        return arguments.getBoolean("isRoot", false);
    }

    public Bundle toBundle() {
        // Returns a copy, so callers cannot change this object's arguments through it.
        return new Bundle(arguments);
    }

    public static class Builder {
        private final Bundle arguments = new Bundle();

        public Builder(String name) {
            arguments.putString("name", name);
        }

        public Builder setIsRoot(boolean isRoot) {
            arguments.putBoolean("isRoot", isRoot);
            return this;
        }

        /**
         * The builder's bundle is handed over, not copied, so a setIsRoot call after build still
         * changes the built arguments.
         */
        public SettingsFragmentArgs build() {
            return new SettingsFragmentArgs(arguments);
        }
    }
}
