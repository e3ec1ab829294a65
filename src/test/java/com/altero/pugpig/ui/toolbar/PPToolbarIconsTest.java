/*
 * Exercises PPToolbarIcons through the storefront's real toolbar and directly. It covers how each
 * icon is shown, what a click starts, which icons the config makes visible, and how names map to
 * strings, drawables and show-as-action modes. The tests pass names in mixed case, such as HOME,
 * Share and Always, and expect them to match. The toggle test edits the current theme's icon list
 * in place and removes its entry in finally, because later tests read the same list.
 */
package com.altero.pugpig.ui.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuItemImpl;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.support.AppTest;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PPToolbarIconsTest extends AppTest {
	/**
	 * A fresh instance for each test. No activity is passed in, yet its clicks are expected to act
	 * on the launched storefront.
	 */
	private final PPToolbarIcons icons = new PPToolbarIcons();

	@Test
	public void theStorefrontsIconsShowAndActAsTheProviderSays() {
		DocumentPickerViewController storefront = launchWithDocuments();
		PPToolbar toolbar = storefront.findViewById(R.id.documentPickerToolbar);
		// MenuItemImpl exposes the resolved show-as-action flags: Search is always an action
		// button, and Settings always sits in the overflow.
		assertTrue(((MenuItemImpl) icon(toolbar, "Search")).requiresActionButton());     // "always"
		assertTrue(((MenuItemImpl) icon(toolbar, "Settings")).requiresOverflow());      // "never"
		assertEquals(R.drawable.search, shadowIcon(icon(toolbar, "Search")));

		// Scrapbook opens the settings activity with its group inside an "arguments" bundle, while
		// Account passes its tab as a plain string extra.
		clickIcon(toolbar, "Scrapbook");
		Intent scrapbook = nextStarted(storefront);
		assertEquals(SettingsActivity.class.getName(), scrapbook.getComponent().getClassName());
		assertEquals("scrapbook", scrapbook.getBundleExtra("arguments").getString("group"));
		clickIcon(toolbar, "Account");
		assertEquals("account", nextStarted(storefront).getStringExtra("tab"));

		// Home restarts the storefront with CLEAR_TOP, so any activities above it are dropped.
		assertTrue(icons.handleClick("HOME"));
		assertTrue((nextStarted(storefront).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(icons.handleClick("refresh"));           // loads the feed again, then downloads the newest
		// The first document in the manager must end up downloaded, and waitFor holds the test
		// until it is.
		Document newest = (Document) DocumentManager.sharedManager().documents().get(0);
		waitFor(newest::isDownloaded);
		// share has no click action here, so handleClick reports false.
		assertFalse(icons.handleClick("share"));
	}

	@Test
	public void aToggleIconShowsItsSelectedDrawableWhileChecked() {
		// Adding a scrapbooktoggle entry to the theme's own list before launch makes the toolbar
		// build it. Each click then flips the icon between the save and saved drawables.
		ArrayList<Object> icons = PPTheme.currentTheme().arrayForKey("documentPickerToolbar.Icons");
		Dictionary toggle = new Dictionary();
		toggle.setObject("scrapbooktoggle", "Name");
		icons.add(toggle);
		try {
			PPToolbar toolbar = launchWithDocuments().findViewById(R.id.documentPickerToolbar);
			assertEquals(R.drawable.save, shadowIcon(icon(toolbar, "Save")));
			clickIcon(toolbar, "Save");
			assertEquals(R.drawable.saved, shadowIcon(icon(toolbar, "Save")));
			clickIcon(toolbar, "Save");
			assertEquals(R.drawable.save, shadowIcon(icon(toolbar, "Save")));
		} finally {
			icons.remove(toggle);
		}
	}

	/**
	 * Robolectric records the resource ID each drawable was created from, which lets icons be
	 * compared by ID.
	 */
	private static int shadowIcon(MenuItem item) {
		return org.robolectric.Shadows.shadowOf(item.getIcon()).getCreatedFromResId();
	}

	@Test
	public void visibilityFollowsTheConfig() {
		// Visibility comes from the config: refresh and nightmodetoggle are off, and a name the
		// config does not know is never visible.
		assertTrue(icons.iconVisible("Back"));
		assertTrue(icons.iconVisible("search"));
		assertTrue(icons.iconVisible("scrapbooktoggle"));
		assertTrue(icons.iconVisible("archive"));
		assertFalse(icons.iconVisible("refresh"));
		assertFalse(icons.iconVisible("nightmodetoggle"));
		assertTrue(icons.iconVisible("account"));
		assertFalse(icons.iconVisible("unknown"));
	}

	@Test
	public void labelsDrawablesAndShowAsAction() {
		assertEquals(R.string.pugpig_toolbar_icon_share, icons.textResourceID("Share"));
		// A null name gives 0 for its text, and share has no selected icon, also 0. A null
		// show-as-action value falls back to IF_ROOM.
		assertEquals(0, icons.textResourceID(null));
		assertEquals(R.drawable.download, icons.iconResourceID("update"));
		assertEquals(R.drawable.done, icons.selectedIconResourceID("reorder"));
		assertEquals(R.drawable.saved, icons.selectedIconResourceID("scrapbookdirecttoggle"));
		assertEquals(0, icons.selectedIconResourceID("share"));
		assertEquals(MenuItem.SHOW_AS_ACTION_ALWAYS, icons.iconAction("Always"));
		assertEquals(MenuItem.SHOW_AS_ACTION_NEVER, icons.iconAction("never"));
		assertEquals(MenuItem.SHOW_AS_ACTION_IF_ROOM, icons.iconAction(null));
	}
}
