/*
 * Builds a settings screen from the "menu" JSON array of a configured tab. Each item gives a row
 * type, a name and optional auth conditions, and consecutive items with the same groupname share
 * one themed category. onCreatePreferences creates the rows once, keyed by item name.
 * updateAuthenticationPreferences later walks the same menu again to change row and category
 * visibility and summaries when authentication changes, so both walks must build keys and groups
 * the same way. Row taps pass through a shared wrapper that records analytics before running the
 * row's own action. Static navDirection turns a menu item name into navigation directions without
 * building the screen.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.navigation.NavController;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltConfig.CustomTab;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.Auth.VagueAuthState;
import com.altero.pugpigbolt.ui.tabs.BottomNavDelegate;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.util.LogOutForm;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.net.URL;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements BottomNavDelegate so that selecting this fragment's tab again scrolls the list back
 * to the top.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements BottomNavDelegate {
    /**
     * Theme and config are read once, when the fragment is constructed, and are used by the row
     * builders and the toolbar setup.
     */
    private final BoltTheme theme = App.getTheme();
    private final BoltConfig config = App.getConfig();
    /**
     * Resolved in onCreatePreferences from the settings name in the arguments. It may be null when
     * the config has no tab of that name, and then the screen has no rows.
     */
    private CustomTab tab;

    /**
     * Key prefix for rows: a row's key is this prefix followed by the menu item name, so an item
     * named "about" gets the key "MENU_ITEMabout".
     */
    private static final String MENU_ITEM = "MENU_ITEM";
    /**
     * Key prefix for categories: the group "account" becomes "PREFERENCE_CATEGORYaccount".
     * updateAuthenticationPreferences uses this to find categories again.
     */
    private static final String PREFERENCE_CATEGORY = "PREFERENCE_CATEGORY";

    /**
     * Parsed in onCreatePreferences from the arguments merged with any saved state. onCreateView
     * and onResume read it after that.
     */
    private SettingsFragmentArgs args;
    private String settingsName;
    private MaterialToolbar toolbar;

    /**
     * Returns the settings destination id together with an argument bundle for the tab's name,
     * marked as root. Callers use it when a tab hosts this screen directly.
     */
    @NonNull
    public static Pair<Integer, Bundle> create(CustomTab tab) {
        return new Pair<>(R.id.settings_fragment,
            new SettingsFragmentArgs.Builder(tab.name).setIsRoot(true).build().toBundle());
    }

    /**
     * Global action to this screen for a tab. isRoot decides whether the toolbar shows an up
     * button and whether the list pads for the bottom system bar.
     */
    public static NavDirections direction(BoltConfig.CustomTab tab, boolean isRoot) {
        return SettingsFragmentDirections.actionGlobalSettingsFragment(tab.name).setIsRoot(isRoot);
    }

    /**
     * Runs in the fragment's onCreate, before onCreateView. It is the only place that sets args,
     * settingsName and tab, which later lifecycle methods depend on.
     */
    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        // The preference manager's context carries the preference theme, so rows and categories
        // are inflated with it rather than with the activity context.
        Context context = this.getPreferenceManager().getContext();
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);

        Bundle arguments;
        if (getArguments() != null) {
            arguments = getArguments();
        } else {
            arguments = new Bundle();
        }
        // putAll writes saved state into the bundle returned by getArguments, so saved keys
        // override the original arguments before parsing.
        if (savedInstanceState != null) {
            arguments.putAll(savedInstanceState);
        }
        args = SettingsFragmentArgs.fromBundle(arguments);
        settingsName = args.getName();
        // A name not found in the config leaves tab null and skips the whole menu loop, which
        // leaves an empty screen.
        tab = App.getConfig().tab(settingsName);

        Auth auth = App.getAuth();
        // The auth state is read once for the first pass over the rows. Later changes are applied
        // by updateAuthenticationPreferences.
        VagueAuthState authState = auth.subscriberStatus();

        // Tracks the category of the current run of items. A new category starts whenever
        // groupname differs from the previous item's group.
        PreferenceCategory category = null;

        if (tab != null && tab.parameters != null) {
            JSONArray jsonMenu = tab.parameters.optJSONArray("menu");
            if (jsonMenu != null) {
                for (int i = 0; i < jsonMenu.length(); i++) {
                    JSONObject menuItem = jsonMenu.optJSONObject(i);
                    String typeSt = menuItem.optString("type");
                    PreferenceType type;
                    try {
                        // valueOf is case sensitive and needs an exact constant name. A type
                        // string the app does not know, or an empty one, throws here and the item
                        // is skipped without a row.
                        type = PreferenceType.valueOf(typeSt);
                    } catch (IllegalArgumentException err) {
                        continue;
                    }

                    final String groupName = menuItem.optString("groupname", "");
                    final String name = menuItem.optString("name", "");
                    final JSONArray jsonConditions = menuItem.optJSONArray("conditions");
                    // Parsed set of auth states in which the row may show. preferenceIsVisible
                    // returns false for any state not in it.
                    HashSet<VagueAuthState> visibleStates = BoltConfig.loadConditions(jsonConditions);

                    final String key = PREFERENCE_CATEGORY + groupName;

                    // Groups are matched by consecutive items only. The same groupname appearing
                    // again after a different group starts a second category with the same key.
                    if (category == null || !key.equals(category.getKey())) {
                        // A category that got no rows, for example because every builder returned
                        // null, is dropped when the next group replaces it, so empty headers do
                        // not stay on screen.
                        if (category != null && category.getPreferenceCount() == 0) {
                            root.removePreference(category);
                        }
                        // The header text comes from the localisable string
                        // "settings_section_<groupname>"; an item without groupname looks up
                        // "settings_section_".
                        category = createPreferenceCategory(context, StringUtils.getNamedLocalisableString(String.format("settings_section_%s", groupName)));
                        category.setKey(key);
                        root.addPreference(category);
                    }

                    Preference preference = null;
                    // Builders return null when the row cannot be offered at all, such as no
                    // voucher flow, no Google store or no dark mode support. Such items are never
                    // added and cannot reappear later.
                    switch (type) {
                        case appshare:
                            preference = createAppSharePreference(name);
                            break;
                        case custom_banner:
                            preference = createCustomBannerPreference(name, menuItem.optJSONObject("parameters"));
                            break;
                        case darkmode:
                            preference = populateDarkModePreferences(name);
                            break;
                        case edition_auto_archive:
                            preference = createEditionAutoArchivePreferences(name);
                            break;
                        case edition_downloader:
                            preference = createEditionDownloaderPreference(name);
                            break;
                        case edittimelines:
                            preference = createTimelinePreference(name);
                            break;
                        case external_link:
                            preference = createExternalLinkPreference(name);
                            break;
                        case link_subscription:
                            preference = createLinkSubscriptionPreference(name);
                            break;
                        case reset_tips:
                            // The reset tips row is built inline: after the analytics wrapper, a
                            // tap clears the record of tooltips already seen.
                            preference = createPreference(getContext(),
                                getSettingsItemTitle(name), null, getSettingsItemIcon(name),
                                createSettingsItemClickListener(name, settingsName, preference1 -> {
                                    App.INSTANCE.tooltipManager.clearSeenTips();

                                    return true;
                                }));
                            break;
                        case subscribe:
                        case upgrade_subscription:
                            // Both subscribe types share one builder; the flag only picks the
                            // upgrade title instead of the subscribe title.
                            preference = createSubscribePreference(name, type.equals(PreferenceType.upgrade_subscription));
                            break;
                        case saved_timeline:
                            preference = createSavedTimelinePreference(name);
                            break;
                        case sign_in:
                            preference = createSignInPreference(name);
                            break;
                        case sign_out:
                            preference = createSignOutPreference(name);
                            break;
                        case spreadmode:
                            preference = populateSpreadModePreferences(name);
                            break;
                        case store_subscriptions:
                            preference = createStoreSubscriptionsPreference(name);
                            break;
                        case textresize:
                            preference = createTextResizePreference(context, name);
                            break;
                        case url:
                            preference = createUrlPreference(name);
                            break;
                        case version:
                            preference = createVersionPreference();
                            break;
                        case voucher_auth:
                            preference = createVoucherPreference(name);
                            break;
                        case web:
                            preference = createWebPreferences(name, false);
                            break;
                        case unmanaged_webview:
                            preference = createWebPreferences(name, true);
                            break;
                        default:
                            // Reached only if a PreferenceType constant gains no case above, so
                            // adding a type without a case fails at screen creation instead of
                            // being dropped silently.
                            throw new RuntimeException("Missing case for: " + type.name());
                    }

                    if (preference != null) {
                        // Row keys use the item name and not the type. Two items with the same
                        // name get the same key, and findPreference returns only one of them.
                        preference.setKey(MENU_ITEM + name);
                        // Initial visibility from the auth state read above. The same check runs
                        // again on every auth change.
                        preference.setVisible(preferenceIsVisible(authState, type, visibleStates));
                        category.addPreference(preference);
                    }
                }
            }
        }

        // The whole tree is attached at once. Until this call findPreference cannot see any row.
        this.setPreferenceScreen(root);
    }

    /**
     * Styles the list and toolbar and wires observers. It relies on args and tab having been set
     * by onCreatePreferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View superView = super.onCreateView(inflater, container, savedInstanceState);

        // The list gets a fixed view id, which other code can use to find this list.
        getListView().setId(R.id.settings_list);
        superView.setBackgroundColor(theme.getSettings_backgroundColour());

        toolbar = superView.findViewById(R.id.toolbar);
        // The up or back button shows only for non-root screens, since a root screen sits directly
        // on a tab.
        MaterialToolbarExtKt.setUpWithNavController(toolbar, NavHostFragment.findNavController(this), !args.getIsRoot());
        MaterialToolbarExtKt.setTint(toolbar, App.getTheme().getSettings_toolbar_tintColour());
        MaterialToolbarExtKt.setBackgroundColour(toolbar,App.getTheme().getSettings_toolbar_backgroundColour());
        // Lets the toolbar pad itself for the status bar when the activity draws edge to edge.
        MaterialToolbarExtKt.applyEdgeToEdgePadding(toolbar, requireActivity());

        if (tab != null) MaterialToolbarExtKt.setCustomTab(toolbar, tab);

        // Title styling is skipped when the tab hides its toolbar. With no tab, or no mode set for
        // it, the plain text title is used.
        if (tab == null || tab.toolbarHidden == false) {
            BoltTheme.ToolbarTitleMode mode = tab != null ? App.getTheme().tab_toolbar_titleModes.get(tab.name) : null;
            if (mode == null) mode = BoltTheme.ToolbarTitleMode.text;
            ThemeUtils.applyToolbarTitleMode(
                    mode,
                    superView.findViewById(R.id.toolbar_custom_view),
                    toolbar,
                    App.getTheme().getSettings_toolbar_logo(),
                    StringUtils.getLocalisableString(R.string.screen_title_settings),
                    App.getTheme().getSettings_toolbar_titleFont());
        }

        // Tint the list divider with the theme's separator colour
        Context context = getContext();

        // getContext can be null if the fragment is not attached, in which case the default
        // divider stays.
        if (context != null) {
            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.preference_list_divider, context.getTheme());
            if (drawable != null) {
                // SRC_ATOP keeps the drawable's shape and alpha and replaces its colour with the
                // separator colour.
                drawable.setColorFilter(App.getTheme().getSettings_list_separator_colour(), PorterDuff.Mode.SRC_ATOP);
                setDivider(drawable);
            }
        }

        // Show edit timelines only when a timeline tab has more than one authorised feed
        Preference preference = this.findPreference(MENU_ITEM + PreferenceType.edittimelines.name());
        if (preference != null) {
            // Tied to the view lifecycle, so the observer stops with the view and a recreated view
            // registers a fresh one.
            App.getCatalogFeed().getState().observe(getViewLifecycleOwner(), feed -> {
                boolean visible = false;

                for (CustomTab tab : App.getConfig().tabs) {
                    if (tab.type == BoltConfig.TabType.timeline) {
                        // Any failure from the feed filter counts as not visible. The loop stops
                        // at the first timeline tab that has two or more authorised feeds.
                        visible = feed.filteredByAuthorisedFeedsForGroup(tab.name).fold(publicationFeeds -> publicationFeeds.size() > 1, err -> false);
                        if (visible) {
                            break;
                        }
                    }
                }
                preference.setVisible(visible);
            });
        }

        // Copied into a local final so the insets lambda below can capture it.
        final boolean isRoot = args.getIsRoot();

        // Pad the list for the system bars: top only when the toolbar is hidden, bottom only in non-root fragments
        ViewCompat.setOnApplyWindowInsetsListener(getListView(), (v, windowInsets) -> {
            // Display cutouts are included so that content in landscape also avoids a notch on the
            // left or right.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            // Returning the insets unconsumed lets other views in the hierarchy still receive
            // them.
            v.setPadding(insets.left, toolbar.getVisibility() == View.GONE ? insets.top : 0, insets.right, isRoot ? 0 : insets.bottom);

            return windowInsets;
        });

        if (!isRoot) {
            // Let the list content scroll into the bottom padding
            getListView().setClipToPadding(false);
        }

        return superView;
    }

    /**
     * Auth listeners are added here and removed in onDestroyView, matching the view lifecycle
     * rather than the fragment's.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listen for authentication changes and update the visibility.
        App.getAuth().addOnAuthChanged(this.hashCode(), id -> updateAuthenticationPreferences());
        // Runs once right away so that summaries and category visibility reflect the current state
        // before any auth change arrives.
        updateAuthenticationPreferences();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reports the screen path "/t/<settings name>", for example "/t/settings". Locale.US keeps
        // the formatting independent of the device locale.
        App.getAnalytics().setScreen(String.format(Locale.US, "/t/%s", settingsName));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Root screens colour the navigation bar like the tab bar under them, while pushed screens
        // use the settings background.
        boolean isRoot = args.getIsRoot();

        Window window = requireActivity().getWindow();
        ThemeUtils.themeNavigationBar(window,isRoot ? theme.getTimeline_tabbar_backgroundColour() : theme.getSettings_backgroundColour(), isRoot);

        // toolbar is null if onCreateView has not run. Without a tab there are no tips to
        // schedule.
        if (tab != null && toolbar != null) {
            // Schedule tips after a short delay
            App.runDelayedOnMainThread(() -> MaterialToolbarExtKt.scheduleTips(toolbar, tab, this), 500);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Uses the same hashCode key as onViewCreated. Without this, auth changes would keep
        // calling updateAuthenticationPreferences on a fragment whose view is gone.
        App.getAuth().removeOnAuthChanged(this.hashCode());
    }

    /**
     * Called when the user taps this tab again while it is already shown. The list is null if the
     * view does not exist yet.
     */
    @Override
    public void onReselected() {
        RecyclerView recyclerView = getListView();
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Creates a category whose header is styled from the theme each time it binds. The colours and
     * font are read once when the category is created.
     */
    private PreferenceCategory createPreferenceCategory(Context context, String title) {
        PreferenceCategory category = new PreferenceCategory(context) {
            final Typeface font = theme.getSettings_list_sectionHeader_font();
            final int headerColour = theme.getSettings_list_sectionHeader_font_colour();
            final int detailColour = theme.getSettings_list_sectionDetail_font_colour();

            @Override
            public void onBindViewHolder(PreferenceViewHolder holder) {
                super.onBindViewHolder(holder);

                if (TextUtils.isEmpty(getTitle()) && TextUtils.isEmpty(getSummary())) {
                    // Collapse headers that have neither title nor summary
                    View view = holder.itemView;
                    // Height 0 alone may not hide the row, since the layout can enforce a minimum
                    // height, so the minimum is cleared as well.
                    view.getLayoutParams().height = 0;
                    view.setMinimumHeight(0);
                } else {
                    final TextView title = (TextView) holder.findViewById(android.R.id.title);
                    title.setTextColor(headerColour);
                    title.setTypeface(font);

                    final TextView detail = (TextView) holder.findViewById(android.R.id.summary);
                    // Section details can run over several lines rather than being cut to one.
                    detail.setSingleLine(false);
                    detail.setTextColor(detailColour);
                    detail.setTypeface(font);

                    // Recycled holders may have been collapsed by an earlier bind of an untitled
                    // category, so the height is restored explicitly here.
                    holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
        };

        category.setTitle(title);
        // Category headers do not keep a blank icon column, so their text lines up with the left
        // edge.
        category.setIconSpaceReserved(false);

        return category;
    }

    /**
     * Convenience overload without an icon or bind hook. Every overload ends in the six-argument
     * version.
     */
    private Preference createPreference(Context context, String title, String summary, Preference.OnPreferenceClickListener listener) {
        return createPreference(context, title, summary, listener, null);
    }

    private Preference createPreference(Context context, String title, String summary, Drawable icon, Preference.OnPreferenceClickListener listener) {
        return createPreference(context, title, summary, icon, listener, null);
    }

    private Preference createPreference(Context context, String title, String summary, Preference.OnPreferenceClickListener listener, IRunnableWith<PreferenceViewHolder> onBindViewHolder) {
        return createPreference(context, title, summary, null, listener, onBindViewHolder);
    }

    /**
     * Every plain row is a SettingsPreference, so it gets the themed layout. The optional hook
     * runs after the base bind, so it can override the themed styling; the version row uses it to
     * clear the background.
     */
    private Preference createPreference(Context context, String title, String summary, Drawable icon, Preference.OnPreferenceClickListener listener, IRunnableWith<PreferenceViewHolder> onBindViewHolder) {
        Preference preference = new SettingsPreference(context) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder) {
                super.onBindViewHolder(holder);

                if (onBindViewHolder != null) {
                    onBindViewHolder.run(holder);
                }
            }
        };

        // Icon
        if (icon != null) {
            // A row without an icon drops the reserved icon column so its title starts flush left.
            preference.setIcon(icon);
        } else {
            preference.setIconSpaceReserved(false);
        }
        // Title
        preference.setTitle(title);
        // Summary
        preference.setSummary(summary);
        preference.setOnPreferenceClickListener(listener);

        return preference;
    }

    /**
     * Builds the version row: a two-line summary of version details, a long press that opens the
     * log screen, and a run of quick taps that opens the custom settings screen.
     */
    private Preference createVersionPreference() {
        final String buildNumber = getResources().getString(R.string.bitrise_build_number);
        final String versionName = Integer.toString(getResources().getInteger(R.integer.app_version_code));
        // With version code 120 and build number "45" this gives "120 build 45". An empty build
        // number resource gives just "120".
        final String version = buildNumber.isEmpty() ? versionName : versionName + " build " + buildNumber;
        // The text is set as the summary (the title argument below is null), so the summary's
        // multi-line styling applies.
        final String title = String.format("%s\n%s",
            StringUtils.getEnglishFormattedLocalisableString(R.string.version_info_title, App.getVersionName(), version),
            StringUtils.getEnglishFormattedLocalisableString(R.string.version_info_message, "4.16.1", "1742b3af", App.getBoltTimelineOrStorefrontVersion(), App.getConfig().version));

        View.OnLongClickListener navigateLongClick = v -> {
            navigate(SettingsFragmentDirections.actionGlobalLog());

            return true;
        };

        // Counts taps in a window that starts at the first tap. Taps 1 to 5 within 3000 ms reach
        // CLICKS_NEEDED and navigate. A tap after 3000 ms resets the count without being counted,
        // and the next tap starts a new window.
        Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
            final int CLICKS_NEEDED = 5;
            int internalSettingsTriggerCount = 0;
            long internalSettingsTriggerStartTime = 0;

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A start time of 0 means no window is open. It is set to 0 after a reset and
                // after a successful trigger.
                if (internalSettingsTriggerStartTime == 0) {
                    internalSettingsTriggerStartTime = new Date().getTime();
                }

                if (internalSettingsTriggerCount < CLICKS_NEEDED) {
                    if ((new Date().getTime() - internalSettingsTriggerStartTime < 3000)) {
                        internalSettingsTriggerCount++;
                    } else {
                        internalSettingsTriggerStartTime = 0;
                        internalSettingsTriggerCount = 0;
                    }
                }

                // After five taps, for example at 0, 400, 800, 1200 and 1600 ms, the count reaches
                // 5. The state is cleared before navigating so a later sequence needs five new
                // taps.
                if (internalSettingsTriggerCount >= CLICKS_NEEDED) {
                    internalSettingsTriggerStartTime = 0;
                    internalSettingsTriggerCount = 0;

                    navigate(SettingsFragmentDirections.settingsToCustomSettings());
                }

                // Returns false so the tap is not marked as handled and the library's default
                // click handling still runs.
                return false;
            }
        };

        // The long press listener is set on the item view at each bind, because recycled views do
        // not keep it between binds.
        return createPreference(getContext(), null, title, listener, preferenceViewHolder -> {
            preferenceViewHolder.itemView.setOnLongClickListener(navigateLongClick);
            // Remove the background colour defined in SettingsPreference
            preferenceViewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
        });
    }

    /**
     * The web page URL comes from the active bundle under "settings_page_<name>_url". isUnmanaged
     * is passed through to the web content screen and decides between the web and
     * unmanaged_webview behaviour there.
     */
    private Preference createWebPreferences(String name, boolean isUnmanaged) {
        String title = getSettingsItemTitle(name);
        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {
            // Skipped when the fragment is detached, because navigate needs the fragment's
            // NavController.
            if (getActivity() != null) {
                final String url = BoltBundle.activeBundle.getNamedLocalisableUrl("settings_page_" + name + "_url");

                // Missing names show up in analytics as "UNKNOWN"; for example a null settingsName
                // with item "help" gives "/t/UNKNOWN/help".
                final String analyticsScreen = String.format(Locale.US, "/t/%s/%s",
                        TextUtils.isEmpty(settingsName) ? "UNKNOWN" : settingsName,
                        TextUtils.isEmpty(name) ? "UNKNOWN" : name);

                navigate(SettingsFragmentDirections.actionGlobalWebContent(url, "Settings")
                        .setAnalyticsScreenName(analyticsScreen)
                        .setBackgroundColour(App.getTheme().getSettings_backgroundColour())
                        .setToolbarTintColour(App.getTheme().getSettings_toolbar_tintColour())
                        .setToolbarBackgroundColour(App.getTheme().getSettings_toolbar_backgroundColour())
                        .setToolbarFont("settings_toolbar_titleFont")
                        .setIsUnmanaged(isUnmanaged));
            }

            return true;
        });

        // Icon
        Drawable icon = getSettingsItemIcon(name);

        Preference preference = createPreference(getContext(), title, null, icon, listener);
        return preference;
    }

    /**
     * Shares a store listing link for this app's id with the platform share flow.
     */
    private Preference createAppSharePreference(String name) {

        String title = getSettingsItemTitle(name);
        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {
            boolean googleStoreAvailable = App.getAuth().isGoogleStoreAvailable();
            boolean amazonStoreAvailable = App.getAuth().isAmazonStoreAvailable();
            // When exactly one store is available, that store decides. When both or neither are
            // available, the device check decides. For example Google only gives false, Amazon
            // only gives true, and both give Device.isAmazonDevice.
            boolean isAmazon = googleStoreAvailable == amazonStoreAvailable ? Device.isAmazonDevice : amazonStoreAvailable;

            String urlString = (isAmazon ? "https://www.amazon.com/gp/mas/dl/android?p=" : "https://play.google.com/store/apps/details?id=") + App.getAppId();
            App.getShare().sendShareUriIntent(urlString, null);

            return true;
        });

        // Icon
        Drawable icon = getSettingsItemIcon(name);

        Preference preference = createPreference(getContext(), title, null, icon, listener);
        return preference;
    }

    /**
     * Banner rows store their name and params, and their content is filled in at bind time,
     * because the views do not exist yet.
     */
    private CustomBannerPreference createCustomBannerPreference(String name, JSONObject params) {
        CustomBannerPreference preference = new CustomBannerPreference(getContext());
        preference.populate(name, params);
        return preference;
    }

    /**
     * The title is a fixed string resource, and only the icon comes from the item name.
     */
    private Preference createSignInPreference(String name) {
        Context context = getContext();

        Auth auth = App.getAuth();
        String title = StringUtils.getLocalisableString(R.string.settings_sign_in);

        Preference preference = createPreference(context, title, null, getSettingsItemIcon(name),
            createSettingsItemClickListener(name, settingsName, preference1 -> {
                if (getActivity() != null) {
                    // A tap does nothing when the user is already authorised by the third party. A
                    // null login direction also leaves the user on this screen.
                    if (!auth.isAuthorisedByThirdParty()) {
                        // A null first argument is passed, with "Settings" as the place where
                        // login was selected.
                        App.getAnalytics().trackLoginSelected(null, "Settings");

                        NavDirections directions = auth.getLoginNavDirections();
                        if (directions != null) {
                            navigate(directions);
                        }
                    }
                }

                return true;
            }));

        return preference;
    }

    /**
     * Opens the log-out form on the activity. Nothing happens when the fragment is detached.
     */
    private Preference createSignOutPreference(String name) {
        Context context = getContext();
        String title = StringUtils.getLocalisableString(R.string.settings_sign_out);

        Preference preference = createPreference(context, title, null, getSettingsItemIcon(name),
            createSettingsItemClickListener(name, settingsName, preference1 -> {
                if (getActivity() != null) {
                    LogOutForm.show(getActivity(), null);
                }

                return true;
            }));

        return preference;
    }

    private Preference createVoucherPreference(String name) {
        Context context = getContext();
        // Directions are resolved when the row is built. A null result means no voucher row is
        // created, and onCreatePreferences then skips the item entirely.
        NavDirections directions = App.getAuth().getVoucherCodeNavDirections();
        if (directions == null) {
            return null;
        }

        String title = StringUtils.getLocalisableString(R.string.settings_voucher_code);

        Preference preference = createPreference(context, title, null, getSettingsItemIcon(name),
            createSettingsItemClickListener(name, settingsName, preference1 -> {
                // Reuses the directions captured when the row was built rather than resolving them
                // again at tap time.
                navigate(directions);

                return true;
            }));

        return preference;
    }

    /**
     * Directions are resolved at tap time from the current activity, and a null result means the
     * tap does nothing.
     */
    private Preference createLinkSubscriptionPreference(String name) {
        Context context = getContext();
        Auth auth = App.getAuth();
        String title = StringUtils.getLocalisableString(R.string.settings_link_subscription);
        Drawable icon = getSettingsItemIcon(name);
        String summary = StringUtils.getLocalisableString(R.string.settings_link_subscription_subtitle);

        Preference preference = createPreference(context, title, summary, icon,
            createSettingsItemClickListener(name, settingsName, preference1 -> {
                NavDirections directions = auth.getLinkSubscriptionNavDirections(getActivity());

                if (directions != null) {
                    navigate(directions);
                }

                return true;
            }));

        return preference;
    }

    private Preference createExternalLinkPreference(String name) {
        Context context = getContext();
        String title = StringUtils.getLocalisableString(R.string.settings_subscribe_el);

        Preference preference = createPreference(context, title, null, getSettingsItemIcon(name),
            createSettingsItemClickListener(name, settingsName, preference1 -> {
                // The deep link is the app's source base URL with the path "/c/subscribe/el"
                // appended, and it is handled like any other in-app link.
                App.handleDeepLink(getContext(), Uri.parse(App.INSTANCE.sourceBaseUrl + "/c/subscribe/el"));

                return true;
            }));

        return preference;
    }

    /**
     * isUpgrade only changes the title. A tap runs the same subscribe navigation either way.
     */
    private Preference createSubscribePreference(String name, boolean isUpgrade) {
        String title = isUpgrade
            ? StringUtils.getLocalisableString(R.string.settings_upgrade)
            : StringUtils.getLocalisableString(R.string.settings_subscribe);

        Drawable icon = getSettingsItemIcon(name);

        Context context = getContext();
        Auth auth = App.getAuth();
        Preference preference = createPreference(context, title, null, icon,
            createSettingsItemClickListener(name, settingsName, preference1 -> {
                // Eligibility is checked again at tap time, because it may have changed since
                // visibility was last computed.
                if (auth.isEligibleForStoreSubscriptionPurchase()) {
                    App.getAnalytics().trackSubscriptionClicked();
                    navigate(SettingsFragmentDirections.actionGlobalSubscribe());
                }

                return true;
            }));

        return preference;
    }

    private Preference createStoreSubscriptionsPreference(String name) {
        Context context = getContext();
        Auth auth = App.getAuth();

        // Without Google store billing no row is made. Visibility of the row is decided
        // separately, by whether the user is authorised by that store.
        if (!auth.isGoogleStoreAvailable())
            return null;

        String title = StringUtils.getLocalisableString(R.string.settings_store_subscriptions);

        Preference preference = createPreference(context, title, null, getSettingsItemIcon(name),
            createSettingsItemClickListener(name, settingsName, preference1 -> auth.launchGooglePlayStoreSubscriptions(context)));

        return preference;
    }

    /**
     * Opens the saved timeline for this tab's group, with the item name as the sub-group. It reads
     * tab, which is non-null whenever menu rows exist.
     */
    private Preference createSavedTimelinePreference(String name) {
        String title = getSettingsItemTitle(name);

        // Icon
        Drawable icon = getSettingsItemIcon(name);

        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {
            navigate(SettingsFragmentDirections.actionGlobalSavedTimeline()
                .setGroup(tab.name).setSubGroup(name));

            return true;
        });

        Preference preference = createPreference(getContext(), title, null, icon, listener, null);
        return preference;
    }

    /**
     * The title and summary come from fixed string resources. The item name is used only for the
     * icon and the analytics path.
     */
    private Preference createTimelinePreference(String name) {
        String title = StringUtils.getLocalisableString(R.string.settings_edit_timelines);
        String summary = StringUtils.getLocalisableString(R.string.settings_edit_timelines_summary);

        // Icon
        Drawable icon = getSettingsItemIcon(name);

        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {
            navigate(SettingsFragmentDirections.settingsToEditTimelines());

            return true;
        });

        Preference preference = createPreference(getContext(), title, summary, icon, listener);
        return preference;
    }

    /**
     * Font size when the user starts dragging the slider. The stop handler compares against it so
     * analytics fires once per drag, and only when the size really changed.
     */
    private double analyticsFontSizeAtDragStart;

    /**
     * The slider lives in a widget layout that is rebound each time the row scrolls into view.
     * Everything that depends on the current font size is therefore set again on each bind, not
     * once at creation.
     */
    private Preference createTextResizePreference(Context context, String name) {
        Preference preference = new SettingsPreference(context) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder) {
                super.onBindViewHolder(holder);

                TextView title = (TextView) holder.findViewById(android.R.id.title);
                title.setTypeface(theme.getSettings_list_row_title_font());
                title.setTextColor(theme.getSettings_list_row_title_font_colour());
                // The title is set again at bind, so the themed text is correct even when the
                // holder was used for another row before.
                title.setText(getSettingsItemTitle(name));

                int tintColour = theme.getSettings_textresize_image_tint_colour();

                ImageView imageViewSmaller = (ImageView) holder.findViewById(R.id.settings_textresize_icon_smaller);
                imageViewSmaller.setImageDrawable(BoltTheme.getTintedDrawable(theme.getSettings_textresize_smaller_image(), tintColour));

                ImageView imageViewLarger = (ImageView) holder.findViewById(R.id.settings_textresize_icon_larger);
                imageViewLarger.setImageDrawable(BoltTheme.getTintedDrawable(theme.getSettings_textresize_larger_image(), tintColour));

                Slider slider = (Slider) holder.findViewById(R.id.settings_textresize_selector);
                slider.setTrackTintList(ColorStateList.valueOf(theme.getSettings_textresize_slider_tint_colour()));
                // The ticks get the row background colour so they blend into the row and are not
                // visible.
                slider.setTickTintList(ColorStateList.valueOf(App.getTheme().getSettings_list_row_backgroundColour())); // hide the slider ticks
                slider.setThumbTintList(ColorStateList.valueOf(theme.getSettings_textresize_slider_thumb_colour()));
                slider.setValueFrom(0);
                // The slider works on indexes into config.fontSizes. With five sizes its range is
                // 0 to 4, and its value is the index of the active size.
                slider.setValueTo(Math.max(config.fontSizes.size() - 1, 0));
                slider.setValue(config.fontSizeIndexForSize(App.activeFontSize()));

                slider.setContentDescription(StringUtils.getLocalisableString(R.string.settings_textsize_accessibility, App.activeFontSize()));
                // The row's slider is reused when it is bound again, so the earlier binding's
                // listeners go first
                slider.clearOnChangeListeners();
                slider.clearOnSliderTouchListeners();
                // The listener fires for programmatic changes as well as drags. setValue above
                // runs before this listener is added, so binding does not count as a change.
                slider.addOnChangeListener((changedSlider, value, fromUser) -> {
                    int valueIndex = (int) value;

                    // The value is truncated to an int. The index is checked against the list so a
                    // stale or out-of-range value is ignored.
                    if (valueIndex < config.fontSizes.size()) {
                        App.setActiveFontSize(config.fontSizes.get(valueIndex));
                        slider.setContentDescription(StringUtils.getLocalisableString(R.string.settings_textsize_accessibility, App.activeFontSize()));
                        // Vibrates on each step that changes the size, giving feedback while
                        // dragging.
                        AppUtils.vibrate();
                    }
                });
                slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                    @Override
                    public void onStartTrackingTouch(@NonNull Slider slider) {
                        analyticsFontSizeAtDragStart = App.activeFontSize();
                    }

                    @Override
                    public void onStopTrackingTouch(@NonNull Slider slider) {
                        double fontSize = App.activeFontSize();
                        if (fontSize != analyticsFontSizeAtDragStart) {
                            App.getAnalytics().trackTextResize(fontSize);
                        }
                    }
                });
                // The bubble label shows the actual font size for the index, or an empty string
                // when the index has no entry.
                slider.setLabelFormatter(value -> {
                    int valueIndex = (int) value;

                    String st = "";
                    if (valueIndex < config.fontSizes.size()) {
                        st = String.valueOf(config.fontSizes.get(valueIndex));
                    }

                    return st;
                });
            }
        };

        preference.setTitle(getSettingsItemTitle(name));
        // The slider layout is attached as the row's widget, next to the standard title and
        // summary views of SettingsPreference.
        preference.setWidgetLayoutResource(R.layout.view_settings_textresize);
        preference.setIconSpaceReserved(false);
        return preference;
    }

    /**
     * Opens the localisable string "settings_menu_<name>_url" as a deep link. An empty or missing
     * string makes the tap do nothing beyond analytics.
     */
    private Preference createUrlPreference(String name) {
        String title = getSettingsItemTitle(name);

        // Icon
        Drawable icon = getSettingsItemIcon(name);

        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {
            String url = StringUtils.getNamedLocalisableString(String.format("settings_menu_%s_url", name));
            if (!TextUtils.isEmpty(url)) {
                App.handleDeepLink(getContext(), Uri.parse(url));
            }

            return true;
        });

        Preference preference = createPreference(getContext(), title, null, icon, listener);
        return preference;
    }

    /**
     * Returns null when there is no context or the config does not offer dark mode, and then no
     * row exists.
     */
    private Preference populateDarkModePreferences(String name) {
        Context context = getContext();
        if (context == null || !config.darkModeIsAvailable()) {
            return null;
        }

        // The order of this list fixes the button ids: 0 is follow system, 1 is light and 2 is
        // dark. The toggle listener below relies on this when it indexes the list with checkedId.
        List<Pair<String, Integer>> darkModeOptions = new ArrayList<>();
        darkModeOptions.add(new Pair<>(StringUtils.getLocalisableString(R.string.settings_darkmode_opt_system_mode), AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
        darkModeOptions.add(new Pair<>(StringUtils.getLocalisableString(R.string.settings_darkmode_opt_light_mode), AppCompatDelegate.MODE_NIGHT_NO));
        darkModeOptions.add(new Pair<>(StringUtils.getLocalisableString(R.string.settings_darkmode_opt_dark_mode), AppCompatDelegate.MODE_NIGHT_YES));

        // Finds the option matching the stored night mode. For example a stored MODE_NIGHT_YES
        // gives index 2, and a value not in the list falls back to 1.
        int checkID = darkModeOptions.stream()
            .filter(option -> option.second == App.userDarkmodeSetting())
            .findFirst().map(darkModeOptions::indexOf)
            .orElse(1); // Default to light mode

        // Colour state lists pair these two states in order: the first colour is for unchecked
        // buttons and the second for checked ones.
        int[][] states = new int[][]{
            new int[]{-android.R.attr.state_checked},
            new int[]{android.R.attr.state_checked}
        };
        int[] backgroundColours = new int[]{
            App.getTheme().getSettings_darkmode_backgroundColour(),
            App.getTheme().getSettings_darkmode_selected_backgroundColour(),
        };
        int[] textColours = new int[]{
            App.getTheme().getSettings_darkmode_textColour(),
            App.getTheme().getSettings_darkmode_selected_textColour()
        };

        List<MaterialButton> options = darkModeOptions.stream().map(optionText -> {
            // Each button uses the app's outline button style attribute, so stroke and shape come
            // from the theme before the colours are overridden.
            MaterialButton materialButton = new MaterialButton(context, null, R.attr.boltOutlineButton);
            materialButton.setText(optionText.first);
            materialButton.setId(darkModeOptions.indexOf(optionText));
            materialButton.setTypeface(App.getTheme().getSettings_list_row_font());
            materialButton.setTextColor(new ColorStateList(states, textColours));
            materialButton.setBackgroundTintList(new ColorStateList(states, backgroundColours));
            // For unchecked buttons the stroke keeps the style's own unchecked colour. The
            // selected background colour is used only when the style gives none. Checked buttons
            // always get the selected background colour as their stroke.
            int selected = theme.getSettings_darkmode_selected_backgroundColour();
            if (materialButton.getStrokeColor() != null ) {
                selected = materialButton.getStrokeColor()
                    .getColorForState(
                        new int[]{-android.R.attr.state_checked},
                        theme.getSettings_darkmode_selected_backgroundColour());
            }
            materialButton.setStrokeColor(new ColorStateList(states,
                new int[] {selected, theme.getSettings_darkmode_selected_backgroundColour()}
            ));
            return materialButton;
        }).collect(Collectors.toList());

        Preference preference = createButtonToggleGroupPreference(
            context,
            getSettingsItemTitle(name),
            getSettingsItemSubtitle(name),
            options,
            checkID,
            (group, checkedId, isChecked) -> {
                // The group reports both unchecking and checking during one change, so acting only
                // on the checked event applies the new mode exactly once.
                if (isChecked) {
                    int selectedMode = darkModeOptions.get(checkedId).second;
                    App.setUserDarkmodeSetting(selectedMode);
                    // Changing the default night mode makes AppCompat recreate activities whose
                    // night mode differs, so the screen may be rebuilt right after this tap.
                    AppCompatDelegate.setDefaultNightMode(selectedMode);
                    App.getAnalytics().trackDarkModeToggle();
                }
            });

        return preference;
    }

    /**
     * The same toggle pattern as dark mode, with two options: id 0 is single and id 1 is double.
     */
    private Preference populateSpreadModePreferences(String name) {
        Context context = getContext();
        if (context == null) return null;

        int[][] states = new int[][]{
            new int[]{-android.R.attr.state_checked},
            new int[]{android.R.attr.state_checked}
        };
        int[] backgroundColours = new int[]{
            App.getTheme().settings_spreadmode_backgroundColour,
            App.getTheme().settings_spreadmode_selected_backgroundColour,
        };
        int[] textColours = new int[]{
            App.getTheme().settings_spreadmode_textColour,
            App.getTheme().settings_spreadmode_selected_textColour
        };

        List<String> spreadModeOptions = new ArrayList<>();
        spreadModeOptions.add(StringUtils.getLocalisableString(R.string.settings_spreadmode_single));
        spreadModeOptions.add(StringUtils.getLocalisableString(R.string.settings_spreadmode_double));

        // The stored setting that allows spreads maps to the second button.
        int checkID = App.userAllowSpreadsSetting() ? 1 : 0;

        List<MaterialButton> options = spreadModeOptions.stream().map(optionText -> {
            MaterialButton materialButton = new MaterialButton(context, null, R.attr.boltOutlineButton);
            materialButton.setText(optionText);
            materialButton.setId(spreadModeOptions.indexOf(optionText));
            materialButton.setTypeface(App.getTheme().getSettings_list_row_font());
            materialButton.setTextColor(new ColorStateList(states, textColours));
            materialButton.setBackgroundTintList(new ColorStateList(states, backgroundColours));
            int selected = theme.settings_spreadmode_selected_backgroundColour;
            if (materialButton.getStrokeColor() != null ) {
                selected = materialButton.getStrokeColor()
                    .getColorForState(
                        new int[]{-android.R.attr.state_checked},
                        theme.settings_spreadmode_selected_backgroundColour);
            }
            materialButton.setStrokeColor(new ColorStateList(states,
                new int[] {selected, theme.settings_spreadmode_selected_backgroundColour}
            ));
            return materialButton;
        }).collect(Collectors.toList());

        Preference preference = createButtonToggleGroupPreference(
            context,
            getSettingsItemTitle(name),
            getSettingsItemSubtitle(name),
            options,
            checkID,
            (group, checkedId, isChecked) -> {
                if (isChecked) {
                    // Only id 1, the double option, allows spreads. Analytics records the choice
                    // as "single" or "double".
                    App.setUserAllowSpreadsSetting(checkedId == 1);
                    App.getAnalytics().trackSpreadModeToggle(checkedId == 0 ? "single" : "double");
                }
            });

        return preference;
    }

    /**
     * Offers the auto-archive periods from the config as a button group. The stored period is
     * preselected if it is one of the options, otherwise the config default is.
     */
    private Preference createEditionAutoArchivePreferences(String name) {
        Context context = getContext();
        if (context == null) return null;

        List<TemporalAmount> archiveOptions = App.getConfig().autoArchive.options;
        TemporalAmount defaultOption = App.getConfig().autoArchive.defaultOption;
        TemporalAmount existingSelection = App.getEditionLibrary().getAutoArchivePeriod();

        // The check uses equals on TemporalAmount, so a stored period matches only if it equals
        // one of the configured option values.
        if (archiveOptions.contains(existingSelection)) {
            defaultOption = existingSelection;
        }

        // indexOf gives -1 when neither the stored period nor the default is in the options list.
        int checkID = archiveOptions.indexOf(defaultOption);

        int[][] states = new int[][]{
            new int[]{-android.R.attr.state_checked},
            new int[]{android.R.attr.state_checked}
        };
        int[] backgroundColours = new int[]{
            App.getTheme().getSettings_auto_archive_backgroundColour(),
            App.getTheme().getSettings_auto_archive_selected_backgroundColour(),
        };
        int[] textColours = new int[]{
            App.getTheme().getSettings_auto_archive_textColour(),
            App.getTheme().getSettings_auto_archive_selected_textColour()
        };

        List<MaterialButton> options = archiveOptions.stream().map(optionText -> {
            MaterialButton materialButton = new MaterialButton(context, null, R.attr.boltOutlineButton);
            // Each button's label is the text made from its TemporalAmount, and its id is the
            // option's position in the list.
            materialButton.setText(StringUtils.autoArchiveStringFromTemporalAmount(optionText));
            materialButton.setId(archiveOptions.indexOf(optionText));
            materialButton.setTypeface(App.getTheme().getSettings_list_row_title_font());
            materialButton.setTextColor(new ColorStateList(states, textColours));
            materialButton.setBackgroundTintList(new ColorStateList(states, backgroundColours));
            int selected = theme.getSettings_auto_archive_selected_backgroundColour();
            if (materialButton.getStrokeColor() != null ) {
                selected = materialButton.getStrokeColor()
                    .getColorForState(
                        new int[]{-android.R.attr.state_checked},
                        theme.getSettings_auto_archive_selected_backgroundColour());
            }
            materialButton.setStrokeColor(new ColorStateList(states,
                new int[] {selected, theme.getSettings_auto_archive_selected_backgroundColour()}
            ));
            return materialButton;
        }).collect(Collectors.toList());

        Preference preference = createButtonToggleGroupPreference(
            context,
            getSettingsItemTitle(name),
            getSettingsItemSubtitle(name),
            options,
            checkID,
            (group, checkedId, isChecked) -> {
                if (isChecked) {
                    // checkedId is a list position, so the period is read straight from
                    // archiveOptions and stored in the edition library.
                    TemporalAmount period = archiveOptions.get(checkedId);
                    App.getEditionLibrary().setAutoArchivePeriod(period);
                }
            });

        return preference;
    }

    /**
     * Shared builder for the dark mode, spread mode and auto-archive rows. The subtitle comes from
     * "settings_menu_<name>_subtitle" and shows above the buttons.
     */
    private Preference createButtonToggleGroupPreference(Context context,
                                                         String title, String summary,
                                                         List<MaterialButton> options,
                                                         int checkedId,
                                                         MaterialButtonToggleGroup.OnButtonCheckedListener onCheckedListener) {
        Preference preference = new ButtonToggleGroupPreference(context, options, checkedId, onCheckedListener);

        // Title
        preference.setTitle(title);
        preference.setSummary(summary);
        // Reduce padding on row
        preference.setIconSpaceReserved(false);

        return preference;
    }

    /**
     * Deletes all downloaded editions, after asking the user to confirm in a dialog.
     */
    private Preference createEditionDownloaderPreference(String name) {
        String title = StringUtils.getLocalisableString(R.string.settings_edition_downloader_delete_all);

        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {
            Context context = getContext();
            if (context != null) {
                // The cancel label goes on the positive button with no action, and the delete
                // label goes on the negative button, which calls undownloadAll. Dismissing the
                // dialog deletes nothing.
                new AlertDialog.Builder(context, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                    .setTitle(StringUtils.getLocalisableString(R.string.settings_edition_downloader_alert_title))
                    .setMessage(StringUtils.getLocalisableString(R.string.settings_edition_downloader_alert_message))
                    .setPositiveButton(StringUtils.getLocalisableString(R.string.settings_edition_downloader_alert_cancel), null)
                    .setNegativeButton(StringUtils.getLocalisableString(R.string.settings_edition_downloader_alert_delete), (dialog, which) -> App.getEditionLibrary().undownloadAll())
                    .setCancelable(true)
                    .show();
            }

            return true;
        });

        // Icon
        Drawable icon = getSettingsItemIcon(name);

        Preference preference = createPreference(getContext(), title, null, icon, listener, null);
        return preference;
    }

    /**
     * Static so it can be used in any row builder. It captures the item name and settings name for
     * the analytics path, then returns the wrapped listener's result.
     */
    @NonNull
    private static Preference.OnPreferenceClickListener createSettingsItemClickListener(String name, String settingsName, Preference.OnPreferenceClickListener listener) {
        return preference -> {
            // Subscription link taps are tracked with their own event
            if ((MENU_ITEM + PreferenceType.link_subscription.toString()).equals(preference.getKey())) {
                App.getAnalytics().trackSubscriptionLinkTapped("settings");

            } else {
                App.getAnalytics().trackSettingsItemSelected(getSettingsItemDeepLinkPath(name, settingsName), getSettingsItemTitle(name));
            }

            // The inner listener's return value decides whether the tap counts as handled.
            return listener.onPreferenceClick(preference);
        };
    }

    /**
     * Constant names must equal the JSON "type" strings exactly, because both onCreatePreferences
     * and navDirection map them with valueOf.
     */
    private enum PreferenceType {
        appshare,
        custom_banner,
        darkmode,
        edition_auto_archive,
        edition_downloader,
        edittimelines,
        external_link,
        link_subscription,
        reset_tips,
        subscribe,
        saved_timeline,
        sign_in,
        sign_out,
        spreadmode,
        store_subscriptions,
        textresize,
        upgrade_subscription,
        url,
        version,
        voucher_auth,
        web,
        unmanaged_webview
    }

    /**
     * Used to open a settings item from outside the screen. It searches the tab's menu for the
     * first item with the given name and returns null when the tab has no menu, no item matches,
     * or the matched type is unknown.
     */
    public static NavDirections navDirection(CustomTab customTab, @Nullable String name, @Nullable Uri uri) {
        if (customTab.parameters != null) {
            JSONArray jsonMenu = customTab.parameters.optJSONArray("menu");
            if (jsonMenu != null) {
                for (int i = 0; i < jsonMenu.length(); i++) {
                    JSONObject menuItem = jsonMenu.optJSONObject(i);
                    String itemName = menuItem.optString("name", "");
                    // A null name never equals an item name, so it gives null. An item without a
                    // name has "" as its name and matches only an empty string.
                    if (itemName.equals(name)) {
                        String itemType = menuItem.optString("type", "");
                        try {
                            PreferenceType type = PreferenceType.valueOf(itemType);
                            return navDirection(customTab.name, itemName, type, uri);
                        } catch (IllegalArgumentException e) {
                            // Stops at the first matching name even when its type is unknown,
                            // without looking at later items.
                            break;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns directions for the types that open another screen. Every other type falls through
     * and gives null.
     */
    private static NavDirections navDirection(String settingsName, String name, PreferenceType type, @Nullable Uri uri) {
        switch (type) {
            case edittimelines:
                return SettingsFragmentDirections.settingsToEditTimelines();
            case saved_timeline:
                return SettingsFragmentDirections.actionGlobalSavedTimeline().setGroup(settingsName).setSubGroup(name);
            case web:
            case unmanaged_webview: {
                // The incoming URI's encoded query replaces the page URL's query. For example a
                // page URL with query a=1 and an incoming URI with query b=2 gives the page URL
                // with query b=2 only.
                Uri url = Uri.parse(BoltBundle.activeBundle.getNamedLocalisableUrl("settings_page_" + name + "_url"));
                if (uri != null) {
                    url = url.buildUpon().encodedQuery(uri.getEncodedQuery()).build();
                }
                final String analyticsScreen = String.format(Locale.US, "/t/%s/%s",
                        TextUtils.isEmpty(settingsName) ? "UNKNOWN" : settingsName,
                        TextUtils.isEmpty(name) ? "UNKNOWN" : name);

                // Unlike the tap path in createWebPreferences, this builds the directions without
                // a fragment, so it uses the same theme values but is called statically.
                return SettingsFragmentDirections.actionGlobalWebContent(url.toString(), "Settings")
                        .setBackgroundColour(App.getTheme().getSettings_backgroundColour())
                        .setToolbarTintColour(App.getTheme().getSettings_toolbar_tintColour())
                        .setToolbarBackgroundColour(App.getTheme().getSettings_toolbar_backgroundColour())
                        .setToolbarFont("settings_toolbar_titleFont")
                        .setAnalyticsScreenName(analyticsScreen)
                        .setIsUnmanaged(type == PreferenceType.unmanaged_webview);
            }
            case version:
                return SettingsFragmentDirections.settingsToCustomSettings();
        }

        return null;
    }

    /**
     * Uses the NavController of the nearest NavHostFragment. It must run while the fragment is
     * attached to one.
     */
    private void navigate(NavDirections directions) {
        NavController navController = NavHostFragment.findNavController(this);
        navController.navigate(directions);
    }

    /**
     * The title is the localisable string "settings_menu_<name>", so an item named "about" uses
     * "settings_menu_about".
     */
    private static String getSettingsItemTitle(String itemName) {
        return StringUtils.getNamedLocalisableString("settings_menu_" + itemName);
    }

    private static String getSettingsItemSubtitle(String itemName) {
        return StringUtils.getNamedLocalisableString("settings_menu_" + itemName + "_subtitle");
    }

    /**
     * The theme maps item names to icon names. The drawable found is tinted with the settings icon
     * colour, and the result is null when the theme has no icon for the name.
     */
    private static Drawable getSettingsItemIcon(String itemName) {
        Drawable icon = App.getTheme().getIcon(App.getTheme().settings_menu_icons.get(itemName));

        if (icon != null) {
            icon.setTint(App.getTheme().getSettings_menu_icon_tint_colour());
        }
        return icon;
    }

    /**
     * Looks up an icon by resource id through its resource entry name. It gives null when there is
     * no app context or the id cannot be resolved.
     */
    private static Drawable getSettingsItemIcon(int id) {
        Context context = App.getContext();
        if (context == null) {
            return null;
        }
        try {
            return getSettingsItemIcon(context.getResources().getResourceEntryName(id));
        } catch (Resources.NotFoundException err) {
            return null;
        }
    }

    /**
     * Used for analytics. Null or empty parts become "UNKNOWN", for example item "faq" in tab
     * "settings" gives "/t/settings/faq".
     */
    private static String getSettingsItemDeepLinkPath(String itemName, String settingsName) {
        final String settings = settingsName == null || settingsName.isEmpty() ? "UNKNOWN" : settingsName;
        final String item = itemName == null || itemName.isEmpty() ? "UNKNOWN"  : itemName;
        return String.format(Locale.US, "/t/%s/%s", settings, item);
    }

    /**
     * Base row type. It inflates the settings row layout and applies the theme's row background,
     * title and detail styling on every bind.
     */
    private static class SettingsPreference extends Preference {
        public SettingsPreference(Context context) {
            super(context);

            this.setLayoutResource(R.layout.settings_preference);
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);

            BoltTheme theme = App.getTheme();

            // The background is set at each bind. Subclasses and bind hooks that want another
            // background must set it after calling super.
            holder.itemView.setBackgroundColor(theme.getSettings_list_row_backgroundColour());

            TextView title = (TextView) holder.findViewById(android.R.id.title);
            title.setTextColor(theme.getSettings_list_row_title_font_colour());
            title.setTypeface(theme.getSettings_list_row_title_font());

            TextView detail = (TextView) holder.findViewById(android.R.id.summary);
            // The summary text does not show a vertical scrollbar.
            detail.setVerticalScrollBarEnabled(false);
            detail.setTextColor(theme.getSettings_list_row_font_colour());
            detail.setTypeface(theme.getSettings_list_row_font());
        }
    }

    /**
     * A row with a MaterialButtonToggleGroup widget. The same button instances are kept for the
     * row's whole life and moved into whichever holder the row is bound to.
     */
    private static class ButtonToggleGroupPreference extends SettingsPreference {
        final List<MaterialButton> buttons;
        /**
         * The selected button id. It is updated from user selections so that binding again
         * restores the current choice rather than the initial one.
         */
        int currentChecked;
        final MaterialButtonToggleGroup.OnButtonCheckedListener onButtonCheckedListener;

        public ButtonToggleGroupPreference(Context context,
                                           List<MaterialButton> buttons,
                                           int checkedId,
                                           MaterialButtonToggleGroup.OnButtonCheckedListener onButtonCheckedListener) {
            super(context);

            this.setWidgetLayoutResource(R.layout.view_settings_button_toggle_group);

            this.buttons = buttons;
            for (MaterialButton button: buttons) {
                button.setAllCaps(false);
                // Removes the width cap so the equal layout weights used in onBindViewHolder
                // decide each button's width.
                button.setMaxWidth(Integer.MAX_VALUE);
                button.setPadding(Display.dpToPixels(6),0, Display.dpToPixels(6), 0);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                button.setMaxLines(1);
                button.setSingleLine(true);
            }

            this.currentChecked = checkedId;
            this.onButtonCheckedListener = onButtonCheckedListener;
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);

            MaterialButtonToggleGroup toggleGroup = holder.itemView.findViewById(R.id.button_toggle_group);

            TextView title = holder.itemView.findViewById(android.R.id.title);
            TextView subtitle = holder.itemView.findViewById(android.R.id.summary);

            // The holder's group may still hold views and listeners from an earlier bind, so it is
            // emptied before the buttons are added.
            toggleGroup.removeAllViews();
            toggleGroup.clearOnButtonCheckedListeners();

            if (!buttons.isEmpty()) {
                // A view can have only one parent, and addView throws if a button is still inside
                // the group from a previous holder. That old group is emptied first, and the first
                // button's parent stands for all of them.
                ViewParent parent = buttons.get(0).getParent();
                if (parent instanceof MaterialButtonToggleGroup) {
                    MaterialButtonToggleGroup oldButtonGroup = (MaterialButtonToggleGroup) parent;
                    oldButtonGroup.removeAllViews();
                    oldButtonGroup.clearOnButtonCheckedListeners();
                }
            }

            for (MaterialButton button: buttons) {
                // Width 0 with weight 1 gives every button an equal share of the group's width.
                toggleGroup.addView(button, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }

            // Checking happens before the listeners are added, so restoring the selection does not
            // fire the caller's listener or analytics.
            toggleGroup.check(currentChecked);
            // Added before the caller's listener so currentChecked is already updated when the
            // caller's handler runs.
            toggleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
                if (isChecked) {
                    currentChecked = checkedId;
                }
            });
            toggleGroup.addOnButtonCheckedListener(onButtonCheckedListener);

            // Add top padding only when there is a title or summary
            boolean hasLabel = !(TextUtils.isEmpty(subtitle.getText()) && TextUtils.isEmpty(title.getText()));

            // With neither title nor subtitle the group sits at the top of the row with no top
            // padding.
            toggleGroup.setPadding(0, hasLabel ? Display.dpToPixels(6) : 0, 0, 0);
        }
    }

    /**
     * A banner row whose texts, action and image come from bundle strings named after the item,
     * optionally replaced by user info values. Its views are filled in whenever it is bound or an
     * auth change calls update.
     */
    private static class CustomBannerPreference extends SettingsPreference {
        private final BoltTheme theme = App.getTheme();

        /**
         * Kept so that update can fill in content again outside a bind. It is cleared in
         * onPrepareForRemoval so a removed row stops writing into a holder.
         */
        private PreferenceViewHolder viewHolder = null;
        private String name = null;
        private JSONObject params = null;

        public CustomBannerPreference(Context context) {
            super(context);

            this.setWidgetLayoutResource(R.layout.view_settings_banner);
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);

            viewHolder = holder;
            // Binding fills in the content straight away from the stored name and params.
            update();
        }

        @Override
        protected void onPrepareForRemoval() {
            super.onPrepareForRemoval();

            viewHolder = null;
        }

        /**
         * Stores the name and params, then fills in the views only if the row is currently bound.
         * Before the first bind it just records them.
         */
        private void populate(String name, JSONObject params) {
            this.name = name;
            this.params = params;

            if (viewHolder == null) {
                return;
            }

            // Clears the ripple foreground so the banner does not look tappable. Only its action
            // button responds to taps.
            viewHolder.itemView.setForeground(null);
            viewHolder.itemView.setBackgroundColor(theme.getSettings_custom_banner_backgroundColour());

            String title = getSettingsItemTitle(name);
            String subtitle = StringUtils.getNamedLocalisableString("settings_menu_" + name + "_subtitle");
            String body = StringUtils.getNamedLocalisableString("settings_menu_" + name + "_body");
            String actionTitle = StringUtils.getNamedLocalisableString("settings_menu_" + name + "_action_title");
            // The bundle action URL is used only when params set has_action_fallback to true.
            // Otherwise the action comes only from user info.
            String actionUrl = params != null && params.optBoolean("has_action_fallback", false)
                ? StringUtils.getNamedLocalisableString("settings_menu_" + name + "_action") : null;
            // A source set string takes priority, and the plain image URL is the fallback when the
            // source set is empty.
            String imageUrl = BoltBundle.activeBundle.getNamedLocalisableSrcSet("settings_menu_" + name + "_image_srcset");
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = BoltBundle.activeBundle.getNamedLocalisableUrl("settings_menu_" + name + "_image_url");
            }

            // Each params field names a key in the user's auth info. When that key has a value it
            // replaces the bundle text. For example "title": "firstName" shows the user's
            // firstName value, and a missing key keeps the bundle title.
            if (params != null) {
                String titleField = params.optString("title");
                String subtitleField = params.optString("subtitle");
                String bodyField = params.optString("body");
                String actionTitleField = params.optString("action_title");
                String actionField = params.optString("action");
                String imageField = params.optString("image");

                Map<String, String> userInfo = App.getAuth().userInfo();
                if (!TextUtils.isEmpty(titleField)) {
                    String userTitle = userInfo.get(titleField);
                    if (userTitle != null) {
                        title = userTitle;
                    }
                }
                if (!TextUtils.isEmpty(subtitleField)) {
                    String userSubtitle = userInfo.get(subtitleField);
                    if (userSubtitle != null) {
                        subtitle = userSubtitle;
                    }
                }
                if (!TextUtils.isEmpty(bodyField)) {
                    String userBody = userInfo.get(bodyField);
                    if (userBody != null) {
                        body = userBody;
                    }
                }
                if (!TextUtils.isEmpty(actionField)) {
                    String userAction = userInfo.get(actionField);
                    if (userAction != null) {
                        actionUrl = userAction;
                    }
                }
                if (!TextUtils.isEmpty(actionTitleField)) {
                    String userActionTitle = userInfo.get(actionTitleField);
                    if (userActionTitle != null) {
                        actionTitle = userActionTitle;
                    }
                }
                if (!TextUtils.isEmpty(imageField)) {
                    String userImage = userInfo.get(imageField);
                    if (userImage != null) {
                        imageUrl = userImage;
                    }
                }
            }

            TextView titleTextView = (TextView) viewHolder.findViewById(R.id.settings_bannercell_title);
            titleTextView.setTextColor(theme.getSettings_custom_banner_title_font_colour());
            titleTextView.setTypeface(theme.getSettings_custom_banner_title_font());
            // Empty texts hide their view, so the banner shrinks to the parts that exist.
            titleTextView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            titleTextView.setText(title);

            TextView subtitleTextView = (TextView) viewHolder.findViewById(R.id.settings_bannercell_subtitle);
            subtitleTextView.setTextColor(theme.getSettings_custom_banner_subtitle_font_colour());
            subtitleTextView.setTypeface(theme.getSettings_custom_banner_subtitle_font());
            subtitleTextView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
            subtitleTextView.setText(subtitle);

            TextView bodyTextView = (TextView) viewHolder.findViewById(R.id.settings_bannercell_body);
            bodyTextView.setTextColor(theme.getSettings_custom_banner_body_font_color());
            bodyTextView.setTypeface(theme.getSettings_custom_banner_body_font());
            bodyTextView.setVisibility(TextUtils.isEmpty(body) ? View.GONE : View.VISIBLE);
            bodyTextView.setText(body);

            Button actionButton = (Button) viewHolder.findViewById(R.id.settings_bannercell_actionbutton);
            actionButton.setText(actionTitle);
            actionButton.setTextColor(theme.getSettings_custom_banner_action_button_tint_color());
            actionButton.setTypeface(theme.getSettings_custom_banner_action_button_font());
            actionButton.setBackgroundTintList(ColorStateList.valueOf(theme.getSettings_custom_banner_action_button_background_color()));

            // Mark with final so that it can be used in the lambda
            final URL actionURL = URLUtils.URLWithString(actionUrl);
            // The button shows only when the action parses as a URL. A null or malformed action
            // hides it and removes any earlier click listener, which a recycled holder might still
            // have.
            actionButton.setVisibility(actionURL == null ? View.GONE : View.VISIBLE);
            if (actionURL != null) {
                actionButton.setOnClickListener(v -> App.handleDeepLink(getContext(), Uri.parse(actionURL.toExternalForm())));
            } else {
                actionButton.setOnClickListener(null);
            }

            // The image may use the full width when there is neither title nor subtitle, and 80%
            // of it otherwise.
            float widthPercent = TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle) ? 1.0f : 0.8f;
            if (imageUrl != null) {
                ImageView imageView = (ImageView) viewHolder.findViewById(R.id.settings_bannercell_image);

                // Splits the source set string into a URL and the density that image was made for,
                // and the density is used to size the image.
                BitmapUtils.SourceImage urlAndDensity = BitmapUtils.sourceImageFromSourceSet(imageUrl);

                // The bitmap loads asynchronously, and the size is set in the callback once the
                // real dimensions are known. A null drawable sizes the view to zero.
                BoltBundle.activeBundle.getBitmapDrawable(urlAndDensity.url, drawable -> {
                    imageView.setImageDrawable(drawable);

                    if (drawable != null) {
                        setCustomBannerImageSize(imageView, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), urlAndDensity.density, widthPercent);
                    } else {
                        setCustomBannerImageSize(imageView, 0, 0, urlAndDensity.density, widthPercent);
                    }
                });
            }
        }

        /**
         * Turns the image's pixel size at its source density into device pixels and caps the
         * width. Example: a 600x300 image at density 2 on a density 3 screen 1080 px wide gives
         * 900x450, and the cap is (1080 - 96) * 0.8 = 787, so the result is 787x393 with the
         * aspect ratio kept.
         */
        private void setCustomBannerImageSize(ImageView view, int width, int height, float density, float widthPercent) {
            float deviceDensity = App.getDevice().density();
            // The 32 dp taken from the screen width leaves room for horizontal margins around the
            // banner.
            int maxWidth = (int)((view.getResources().getDisplayMetrics().widthPixels - (int)(32 * deviceDensity)) * widthPercent);
            // Calculate new size on screen.
            int viewWidth = (int)(width * deviceDensity / density);
            int viewHeight = (int)(height * deviceDensity / density);
            if (viewWidth > maxWidth) {
                // The height is scaled before the width is replaced, because it uses the original
                // viewWidth in the ratio.
                viewHeight = viewHeight * maxWidth / viewWidth;
                viewWidth = maxWidth;
            }

            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = viewWidth;
            lp.height = viewHeight;
            view.setLayoutParams(lp);
        }

        /**
         * Fills in the content again from the stored name and params.
         * updateAuthenticationPreferences calls it so user-info-based text follows auth changes.
         */
        private void update() {
            populate(this.name, this.params);
        }
    }

    /**
     * A row shows only if its conditions include the current auth state, and then only if its
     * type-specific auth check passes. Types without a check stay visible.
     */
    private boolean preferenceIsVisible(VagueAuthState authState, PreferenceType type, HashSet<VagueAuthState> visibleStates) {
        if (!visibleStates.contains(authState)) {
            return false;
        }

        Auth auth = App.getAuth();

        switch (type) {
            case edittimelines:
                // Visibility also depends on the catalog feed, see onCreateView
                break;
            case sign_in:
                // Sign in and sign out are mirror images: both need third-party auth enabled, and
                // the current third-party authorisation picks which one shows.
                return auth.isThirdPartyAuthEnabled() && !auth.isAuthorisedByThirdParty();
            case subscribe:
                // Subscribe and upgrade exclude each other: whether an upgrade is available
                // decides which of the two shows to an eligible user.
                return auth.isEligibleForStoreSubscriptionPurchase() && !auth.isSubscriptionUpgradeAvailable();
            case upgrade_subscription:
                return auth.isEligibleForStoreSubscriptionPurchase() && auth.isSubscriptionUpgradeAvailable();
            case sign_out:
                return auth.isThirdPartyAuthEnabled() && auth.isAuthorisedByThirdParty();
            case store_subscriptions:
                return auth.isAuthorisedByGoogleStore();
            case voucher_auth:
                return auth.isVouchersEnabled();
            case link_subscription:
                return auth.canLinkSubscription();
            case external_link:
                return auth.allowExternalPurchaseLink();

            case appshare:
            case custom_banner:
            case darkmode:
            case edition_auto_archive:
            case edition_downloader:
            case reset_tips:
            case url:
            case spreadmode:
            case textresize:
            case version:
            case web:
            case unmanaged_webview:
            default:
                break;
        }

        return true;
    }

    /**
     * Runs on every auth change and once after the view is created. It walks the menu in the same
     * order and with the same grouping as onCreatePreferences, setting row visibility, category
     * visibility and auth summaries.
     */
    private void updateAuthenticationPreferences() {
        Auth auth = App.getAuth();
        VagueAuthState authState = auth.subscriberStatus();
        PreferenceCategory category = null;
        int categoryItemCount = 0;
        String categoryName = null;

        if (tab != null && tab.parameters != null) {
            JSONArray jsonMenu = this.tab.parameters.optJSONArray("menu");
            if (jsonMenu != null) {
                for (int i = 0; i < jsonMenu.length(); i++) {
                    JSONObject menuItem = jsonMenu.optJSONObject(i);
                    PreferenceType type;
                    try {
                        // Items with an unknown type are skipped here as in onCreatePreferences,
                        // so they do not count toward any category.
                        type = PreferenceType.valueOf(menuItem.optString("type"));
                    } catch (IllegalArgumentException err) {
                        continue;
                    }


                    final String groupName = menuItem.optString("groupname", "");

                    // For each new category, set the visibility based on how many rows were added to the previous category
                    if (!groupName.equals(categoryName)) {
                        if (categoryName != null) {
                            category = this.findPreference(PREFERENCE_CATEGORY + categoryName);
                            if (category != null) {
                                category.setVisible(categoryItemCount > 0);
                            }
                        }
                        // Cleared so the sign_out branch looks up the new group's category the
                        // first time it needs it.
                        category = null;
                        categoryName = groupName;
                        categoryItemCount = 0;
                    }

                    // The sign-out item writes the auth summary onto its category header: the
                    // subscription message for third-party users, the store message for Google
                    // store subscribers, or nothing.
                    if (type.equals(PreferenceType.sign_out)) {
                        if (category == null) {
                            category = this.findPreference(PREFERENCE_CATEGORY + groupName);
                        }

                        if (category != null) {
                            String summary = null;

                            if (auth.isAuthorisedByThirdParty()) {
                                summary = auth.subscriptionMessage();
                            } else {
                                if (auth.isAuthorisedByGoogleStore()) {
                                    summary = auth.storeMessage();
                                }
                            }

                            category.setSummary(summary);
                        }
                    }

                    final String name = menuItem.optString("name", "");
                    final JSONArray jsonConditions = menuItem.optJSONArray("conditions");
                    HashSet<VagueAuthState> visibleStates = BoltConfig.loadConditions(jsonConditions);

                    // Items whose builder returned null have no row, so they are neither updated
                    // nor counted.
                    Preference preference = findPreference(MENU_ITEM + name);
                    if (preference != null) {
                        boolean visible = preferenceIsVisible(authState, type, visibleStates);
                        preference.setVisible(visible);
                        if (visible) {
                            categoryItemCount++;
                        }

                        // The voucher row shows the voucher message as its summary only while the
                        // user is authorised by voucher, and the summary is cleared otherwise.
                        if (type.equals(PreferenceType.voucher_auth)) {
                            String summary = null;

                            if (auth.isAuthorisedByVoucher()) {
                                summary = auth.voucherMessage();
                            }

                            preference.setSummary(summary);
                        }

                        // Banners may show user info, so their content is filled in again after
                        // each auth change.
                        if (preference instanceof CustomBannerPreference) {
                            ((CustomBannerPreference) preference).update();
                        }
                    }
                }
                // The last category is set the same way
                category = categoryName != null ? this.findPreference(PREFERENCE_CATEGORY + categoryName) : null;
                if (category != null) category.setVisible(categoryItemCount > 0);
            }
        }
    }
}
