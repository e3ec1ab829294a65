/*
 * Drives the settings activity end to end from the storefront, on a tall phone screen so the rows
 * under test are laid out and can be found. open launches the storefront, taps a toolbar icon and
 * builds the settings activity from the intent that tap started. The other helpers work on
 * whichever fragment the nav host shows on top, finding rows by the MENU_ITEM key prefix. State
 * changes go through the shared sign-in and billing objects, and each helper that acts idles the
 * main looper so rows rebind before assertions. open sets storefront, settings and controller, so
 * it must run first in every test.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.support.AppTest;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.SettingsActivity;
import com.altero.standin.SignInService;
import com.altero.standin.StoreBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Period;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class SettingsTest extends AppTest {
	private DocumentPickerViewController storefront;
	private SettingsActivity settings;
	/**
	 * Kept so a test can deliver a new intent to the same running activity.
	 */
	private ActivityController<SettingsActivity> controller;

	/** The launcher, then its toolbar icon of that label, then the screen it opened. */
	private SettingsFragment open(String icon) {
		storefront = launchWithDocuments();
		clickIcon(storefront.findViewById(com.altero.pugpig.products.lib.R.id.documentPickerToolbar), icon);
		controller = Robolectric.buildActivity(SettingsActivity.class, nextStarted(storefront)).setup();
		settings = controller.get();
		// Gives the nav host time to show its start screen before it is read.
		idle(1000);
		return (SettingsFragment) showing();
	}

	/**
	 * The nav host's primary navigation fragment is the screen on top. The idle first lets pending
	 * navigation finish.
	 */
	private Fragment showing() {
		idle(300);
		return settings.getSupportFragmentManager().findFragmentById(R.id.nav_host).getChildFragmentManager().getPrimaryNavigationFragment();
	}

	/**
	 * Preference keys are MENU_ITEM followed by the item's name. The result is null when the shown
	 * screen has no such row.
	 */
	private Preference row(String name) {
		return ((SettingsFragment) showing()).findPreference("MENU_ITEM" + name);
	}

	/**
	 * Maps the key to an adapter position and then to the bound view holder. This only works for
	 * rows that are laid out: a hidden or off-screen row yields no holder, and the call fails with
	 * a null pointer.
	 */
	private View rowView(String name) {
		RecyclerView list = ((SettingsFragment) showing()).getListView();
		int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition("MENU_ITEM" + name);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void tap(String name) {
		rowView(name).performClick();
		idle(300);
	}

	/**
	 * Robolectric removes each intent as it is read, so successive calls return successive starts.
	 */
	private Intent started() {
		return shadowOf(settings).getNextStartedActivity();
	}

	/**
	 * Assumes the list is the second child of the screen's root. Each item becomes one line with a
	 * trailing newline.
	 */
	private static String lines(Fragment screen) {
		ListView list = (ListView) ((android.view.ViewGroup) screen.getView()).getChildAt(1);
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			lines.append(list.getAdapter().getItem(i)).append('\n');
		return lines.toString();
	}

	/**
	 * Clicks the button in the row's toggle group whose text matches; if none matches, nothing is
	 * clicked.
	 */
	private static void choose(View row, String option) {
		MaterialButtonToggleGroup group = row.findViewById(R.id.button_toggle_group);
		for (int i = 0; i < group.getChildCount(); i++)
			if (((TextView) group.getChildAt(i)).getText().toString().equals(option))
				group.getChildAt(i).performClick();
	}

	/**
	 * Takes a map of user fields; an empty map signs in with no name and no subscription.
	 */
	private static void signIn(Map<String, String> user) {
		Application.shared(SignInService.class, SignInService::new).signInForTest(user);
		idle(300);
	}

	/** A drag from the slider's far end to its near end; the count of text-size events so far. */
	private static long slide(Slider slider) {
		// The touches run along the vertical middle so they hit the track. The drag goes from x
		// equal to the full width down to x 0.
		float y = slider.getHeight() / 2f;
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slider.getWidth(), y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, y, 0));
		// The count covers every matching line in the recent log, not only those from this drag.
		return PPLog.recentLines().stream().filter(line -> line.contains("text resize")).count();
	}

	private static void paid(String product) {
		Application.shared(StoreBilling.class, StoreBilling::new).setPaidForTest(product, true);
		idle(300);
	}

	@Test
	public void theSettingsIconOpensTheSettingsTabInTitledCategories() {
		SettingsFragment screen = open("Settings");
		assertEquals("Settings", screen.getView().<androidx.appcompat.widget.Toolbar>findViewById(R.id.toolbar).getTitle().toString());
		PreferenceGroup root = screen.getPreferenceScreen();
		assertEquals("Account", root.getPreference(0).getTitle());
		assertEquals("Display", root.getPreference(1).getTitle());
		assertNull(row("voucher"));                          // the stand-in offers no voucher screen
		// Scrolls down, then re-opens settings through the delegate and hands the resulting intent
		// to the same activity. Choosing the tab again must bring the list back to offset 0.
		screen.getListView().scrollToPosition(20);
		idle(100);
		((AppDelegate) Application.delegate()).showSettings();
		controller.newIntent(nextStarted(storefront));       // the tab chosen again: back to the top
		idle(100);
		assertEquals(0, screen.getListView().computeVerticalScrollOffset());
	}

	@Test
	public void appearanceSpreadsArchiveAndTextSizeAreKept() {
		open("Settings");
		// Two pages turns spreads on. Auto-archive starts at 31 days, and picking 93 days sets the
		// library's period to 93 days.
		choose(rowView("spreadmode"), "Two pages");
		assertTrue(App.userAllowSpreadsSetting());
		MaterialButtonToggleGroup archive = rowView("auto_archive").findViewById(R.id.button_toggle_group);
		assertEquals("31 days", ((TextView) archive.findViewById(archive.getCheckedButtonId())).getText().toString());
		choose(rowView("auto_archive"), "93 days");
		assertEquals(Period.ofDays(93), App.getEditionLibrary().getAutoArchivePeriod());
		assertEquals(View.VISIBLE, rowView("textresize").findViewById(android.R.id.title).getVisibility());
		Slider slider = rowView("textresize").findViewById(R.id.settings_textresize_selector);
		// The slider runs from its start at 1 up to 4; setting it to 3 gives an active font size
		// of 1.3.
		assertEquals(4f, slider.getValueTo(), 0f);
		assertEquals(1f, slider.getValue(), 0f);
		slider.setValue(3);
		assertEquals(1.3, App.activeFontSize(), 0.001);
		signIn(new HashMap<>());                             // an auth change binds the row again
		// Only one resize line is in the log after the drag, so neither the earlier setValue nor
		// the rebinding logged one.
		assertEquals(1, slide(rowView("textresize").findViewById(R.id.settings_textresize_selector)));
		choose(rowView("darkmode"), "Dark");                 // last: the screens are made anew
		// Reads the night mode, then resets it to follow the system before asserting, so a failed
		// assertion does not leave dark mode set for later tests.
		int mode = AppCompatDelegate.getDefaultNightMode();
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, mode);
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, App.userDarkmodeSetting());
	}

	@Test
	public void deleteAllDownloadsAsksFirst() {
		open("Settings");
		// Downloads the first document and waits until it is stored, so the delete has something
		// to remove.
		Document document = (Document) DocumentManager.sharedManager().documents().get(0);
		document.download(null);
		waitFor(document::isDownloaded);
		tap("delete_downloads");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();    // Cancel
		idle(300);
		assertTrue(document.isDownloaded());
		// On this dialog the negative button confirms, so only this second tap deletes.
		tap("delete_downloads");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(300);
		assertFalse(document.isDownloaded());
	}

	@Test
	public void shareAndTipsAndTheWebRows() {
		open("Settings");
		// The settings tip appears as a toast once the screen has idled, and that marks it as
		// seen; reset_tips clears the mark.
		idle(1000);
		assertEquals("Your account, display and editions are here", ShadowToast.getTextOfLatestToast());
		assertTrue(App.INSTANCE.tooltipManager.hasSeen("settings"));
		tap("reset_tips");
		assertFalse(App.INSTANCE.tooltipManager.hasSeen("settings"));

		tap("share_app");
		// The share row's chooser is read from the application's shadow, not the activity's. The
		// send intent wrapped inside it carries the app's store link as its text.
		Intent chooser = shadowOf(Application.context() instanceof android.app.Application ? (android.app.Application) Application.context() : null).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://play.google.com/store/apps/details?id=com.altero.pugpigbolt", send.getStringExtra(Intent.EXTRA_TEXT));

		tap("privacy");
		// Privacy opens a web intent with the page URL, the theme's settings background colour and
		// isUnmanaged set to false. Help sets isUnmanaged to true.
		Intent web = started();
		assertEquals("http://localhost:18473/pages/privacy.html", web.getStringExtra("url"));
		assertEquals(App.getTheme().getSettings_backgroundColour(), web.getIntExtra("backgroundColour", 0));
		assertFalse(web.getBooleanExtra("isUnmanaged", true));
		tap("help");
		assertTrue(started().getBooleanExtra("isUnmanaged", false));
		tap("privacy_link");                                  // a /t/settings/privacy link
		assertEquals("http://localhost:18473/pages/privacy.html?from=link", started().getStringExtra("url"));
		tap("subscribe_online");
		assertEquals("http://localhost:18473/c/subscribe/el", started().getStringExtra("url"));
	}

	@Test
	public void signingInAndOutUpdatesTheRowsAndTheBanner() {
		open("Settings");
		// Signed out, sign_in shows, sign_out is hidden and the banner invites the reader to sign
		// in.
		assertTrue(row("sign_in").isVisible());
		assertFalse(row("sign_out").isVisible());
		assertEquals("Sign in to read every edition", ((TextView) rowView("welcome").findViewById(R.id.settings_bannercell_subtitle)).getText().toString());
		tap("sign_in");                                       // no sign-in screen to go to
		assertTrue(showing() instanceof SettingsFragment);

		Map<String, String> user = new HashMap<>();
		user.put("name", "Ada");
		user.put("subscription", "Premium");
		// After sign-in, both subscribe rows hide, the account category's summary names the
		// subscription, and the banner title shows the user's name.
		signIn(user);
		assertFalse(row("sign_in").isVisible());
		assertTrue(row("sign_out").isVisible());
		assertFalse(row("subscribe").isVisible());
		assertFalse(row("subscribe_online").isVisible());     // its conditions leave out subscribers
		assertEquals("Subscription: Premium", ((SettingsFragment) showing()).findPreference("PREFERENCE_CATEGORYaccount").getSummary());
		assertEquals("Ada", ((TextView) rowView("welcome").findViewById(R.id.settings_bannercell_title)).getText().toString());

		// On this dialog the positive button confirms sign-out, and the banner title goes back to
		// Welcome.
		tap("sign_out");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(300);
		assertTrue(row("sign_in").isVisible());
		assertEquals("Welcome", ((TextView) rowView("welcome").findViewById(R.id.settings_bannercell_title)).getText().toString());
	}

	@Test
	public void storeSubscriptionsSubscribeUpgradeAndLink() {
		open("Settings");
		tap("subscribe");
		Fragment subscribe = showing();
		// The subscribe screen lists the store's two products. Tapping the first does not complete
		// a purchase and shows a toast instead.
		assertEquals("Monthly subscription\nAnnual subscription\n", lines(subscribe));
		shadowOf((ListView) ((android.view.ViewGroup) subscribe.getView()).getChildAt(1)).performItemClick(0);
		assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
		settings.onBackPressed();

		// Once monthly is paid, subscribe hides and both upgrade and link appear. Paying for
		// annual afterwards hides upgrade.
		paid("subscription.monthly");
		assertFalse(row("subscribe").isVisible());
		assertTrue(row("upgrade").isVisible());
		assertTrue(row("link_subscription").isVisible());
		tap("link_subscription");                             // no screen to link in; its own event
		// The link row logs its own event as the newest log line instead of navigating anywhere.
		assertTrue(PPLog.recentLines().get(PPLog.recentLines().size() - 1).endsWith("subscription link tapped [settings]"));
		assertEquals("Subscribed through the app store", ((SettingsFragment) showing()).findPreference("PREFERENCE_CATEGORYaccount").getSummary());
		tap("store_subscriptions");
		// store_subscriptions opens the store's subscription page for this package, passed as the
		// intent's data.
		assertEquals(Uri.parse("https://play.google.com/store/account/subscriptions?package=com.altero.pugpigbolt"), started().getData());
		paid("subscription.annual");
		assertFalse(row("upgrade").isVisible());
	}

	@Test
	public void editTimelinesShowsForSeveralAuthorisedFeeds() {
		open("Settings");
		// Waits until the catalog feed has a state, since the row's visibility depends on the
		// feeds it holds.
		waitFor(() -> App.getCatalogFeed().getState().getValue() != null);
		assertFalse(row("edittimelines").isVisible());        // one free feed a timeline
		signIn(new HashMap<>());                              // signed in, still no subscription
		assertFalse(row("edittimelines").isVisible());
		// Signing in alone does not show the row; it appears only after a paid subscription.
		paid("subscription.annual");
		assertTrue(row("edittimelines").isVisible());
		tap("edittimelines");
		EditTimelinesFragment timelines = (EditTimelinesFragment) showing();
		// Timeline switches are keyed timeline_ plus section and name, and the business one starts
		// on.
		SwitchPreferenceCompat business = timelines.findPreference("timeline_news_business");
		assertTrue(business.isChecked());
		assertEquals("Football", ((SwitchPreferenceCompat) timelines.findPreference("timeline_sport_football")).getTitle());
	}

	@Test
	public void versionTapsOpenCustomSettingsAndLongPressTheLog() {
		open("Settings");
		// A long press on version opens the log screen, whose lines include the documents-loaded
		// message.
		rowView("version").performLongClick();
		idle(300);
		assertTrue(lines(showing()).contains("Loaded 5 documents"));
		settings.onBackPressed();
		// Four taps still leave the normal screen, where delete_downloads exists. The fifth tap
		// within the window switches to the internal tab, which has reset_tips but no
		// delete_downloads.
		for (int i = 0; i < 4; i++)
			tap("version");
		assertTrue(showing() instanceof SettingsFragment && row("delete_downloads") != null);
		tap("version");
		assertNull(row("delete_downloads"));                  // the internal settings tab
		assertTrue(row("reset_tips") != null);
	}

	@Test
	public void fiveTapsMustFallWithinThreeSeconds() throws InterruptedException {
		open("Settings");
		for (int i = 0; i < 4; i++)
			tap("version");
		Thread.sleep(3100);                                   // the window is of real time
		tap("version");                                       // late: the count starts again
		tap("version");
		// After the wait, the fifth and sixth taps count as the first two of a new run, so the
		// internal tab does not open.
		assertTrue(row("delete_downloads") != null);
	}

	@Test
	public void savedItemsAndTheAccountTab() {
		((AppDelegate) Application.delegate()).scrapbook().save("settings/saved", "Winter walks", "http://localhost:18473/content/issue-2026-12.html");
		// The item saved before opening, under settings/saved, is listed by its title on the saved
		// screen.
		open("Settings");
		tap("saved");
		assertEquals("Winter walks\n", lines(showing()));

		// open runs again and replaces the storefront, activity and controller fields. The account
		// tab shows the toolbar's custom view.
		SettingsFragment account = open("Account");
		assertEquals(View.VISIBLE, account.getView().findViewById(R.id.toolbar_custom_view).getVisibility());
		signIn(new HashMap<>());                              // no subscription: nothing in its category
		// Signed in without a subscription, the subscription category is hidden.
		assertFalse(account.findPreference("PREFERENCE_CATEGORYsubscription").isVisible());
	}
}
