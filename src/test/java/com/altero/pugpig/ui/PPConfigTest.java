/*
 * Checks what PPConfig derives from the shipped config list named "Config": defaults for unset
 * flags, tablet overrides, auth-provider defaults, analytics fallback, font sizes and archive
 * durations, the pane manager chosen for a data source, version strings and the development
 * warning. Before each test the list is loaded fresh and installed as the shared config, so code
 * that reads the shared instance sees the same values. Every expectation rests on that list's
 * contents.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.Dictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PPConfigTest {
	/**
	 * Replaced before each test, so no test sees another's changes.
	 */
	private PPConfig config;

	@Before
	public void loadShippedConfig() {
		// initWithListNamed returns the config itself, which lets the call chain straight into the
		// field.
		config = new PPConfig().initWithListNamed("Config");
		PPConfig.setSharedConfig(config);
	}

	@Test
	public void readsTheShippedConfigWithDefaults() {
		assertEquals("http://localhost:18473/feed.xml", config.endpoints().get(0));
		assertTrue(config.enableSearch());
		assertTrue(config.enableWishlist());
		assertTrue(config.enableDocPicker());              // not set: defaults on
		assertFalse(config.enableAnnotations());           // not set: defaults off
		assertFalse(config.enableAutoDocumentOpen());
		assertEquals(PPToolbarVisibility.AutoTop, config.toolbarVisibility());
		assertEquals(31, config.defaultAutoArchiveDuration());
		assertEquals(2, config.filterProviders().size());
		// An unknown key gives an empty array. A config built from a list that does not exist
		// still answers lookups, with null rather than an exception.
		assertTrue(config.arrayForKey("No Such Key").isEmpty());
		assertNull(new PPConfig().initWithListNamed("Missing").stringForKey("Google Analytics Tracking ID"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletKeysWinOverPlainKeys() {
		// Under the sw600dp qualifier a key's tablet variant wins over the plain key, so the
		// wishlist turns off and the toolbar shows always.
		assertFalse(config.enableWishlist());
		assertEquals(PPToolbarVisibility.Always, config.toolbarVisibility());
		assertEquals(2, config.filterProviders().size());   // no ~tablet variant: the plain key
	}

	@Test
	public void pugpigProvidersGetDefaultsAndStoreProvidersKeepTheirs() {
		// Providers keep the config's order, store first. Only the second one gains the default
		// Should POST flag, method names and Device ID parameter; the store one gets no Should
		// POST at all.
		ArrayList<Dictionary> providers = config.authProviders();
		Dictionary store = providers.get(0);
		Dictionary pugpig = providers.get(1);
		assertNull(store.objectForKey("Should POST"));
		assertEquals(true, pugpig.objectForKey("Should POST"));
		Dictionary methods = (Dictionary) pugpig.objectForKey("Methods");
		assertEquals("login", methods.objectForKey("Sign In"));
		assertEquals("renew_token", methods.objectForKey("Renew Token"));
		assertEquals("uuid", ((Dictionary) pugpig.objectForKey("Parameters")).objectForKey("Device ID"));
		assertEquals("sample-public-key", config.googlePlayPublicKey());
	}

	@Test
	public void emptyAnalyticsFallsBackToTheRootTrackingId() {
		// The Google analytics entry has no tracking ID of its own, so it takes the root-level ID.
		// The log analytics entry is still kept.
		Dictionary analytics = config.analyticsDictionary();
		Dictionary google = (Dictionary) analytics.objectForKey("KGGoogleAnalytics");
		assertEquals("UA-00000000-1", google.objectForKey("Google Analytics Tracking ID"));
		assertNotNull(analytics.objectForKey("KGLogAnalytics"));
	}

	@Test
	public void fontSizesAndArchiveDurationsAreNormalised() {
		// Font sizes come back as floats in ascending order, and the third auto-archive duration
		// reads as 93.
		assertEquals(Arrays.asList(1f, 1.25f, 1.5f, 2f), config.fontSizes());
		assertEquals(93, config.autoArchiveDurations()[2]);
	}

	@Test
	public void paneManagerFollowsTheMajorityOfPages() {
		// Each page contributes its first property, and case does not matter. Two vertical against
		// one horizontal picks the vertical class. A one-to-one tie with a null page, and the
		// numeric pages, both pick the plain variable class. An unrecognised value, or no data
		// source at all, gives a single pane.
		assertEquals(VerticalVariablePanePartitioning.class, config.paneManagerForDatasource(pages("vertical", "Vertical", "horizontal")));
		assertEquals(VariablePanePartitioning.class, config.paneManagerForDatasource(pages("vertical", "HORIZONTAL", null)));
		assertEquals(VariablePanePartitioning.class, config.paneManagerForDatasource(pages(1, 2, 2, 1)));
		assertEquals(SinglePanePartitioning.class, config.paneManagerForDatasource(pages("other", null)));
		assertEquals(SinglePanePartitioning.class, config.paneManagerForDatasource(null));
	}

	/**
	 * One page per argument. A null argument makes that page report null properties, and any other
	 * argument becomes a one-element list; the scheme is ignored.
	 */
	private static DocumentExtendedDataSource pages(Object... models) {
		return new DocumentExtendedDataSource() {
			@Override
			public int numberOfPages() {
				return models.length;
			}

			@Override
			public ArrayList propertiesForPageNumber(int page, String scheme) {
				return models[page] == null ? null : new ArrayList<>(Arrays.asList(models[page]));
			}
		};
	}

	@Test
	public void versionsComeFromTheBuildAndThePackage() {
		// appVersionName(true) appends two more numeric parts to the short version. The expanded
		// form adds a parenthesised number and a bracketed date before it, and ends with the build
		// target.
		assertEquals("1.15.1", PPConfig.versionString());
		assertEquals("1.15.1", PPConfig.appVersionName(false));
		assertEquals("1.15.1.2748.0", PPConfig.appVersionName(true));
		String expanded = PPConfig.appVersionExpanded(true);
		assertTrue(expanded, expanded.startsWith("1.15.1.2748.0 (1767225600) [2026-01-0"));
		assertTrue(expanded, expanded.endsWith(" [Target abc]"));
	}

	@Test
	public void developmentWarningShowsAndNotifiesWithoutThrowing() {
		// The shipped config runs in development mode, so the warning shows its text as a toast
		// and also posts a notification titled "Warning!".
		assertTrue(PPConfig.isDevelopmentMode());
		PPConfig.showDevelopmentOnlyWarning("Feed has no entries");
		assertEquals("Feed has no entries", ShadowToast.getTextOfLatestToast());
		NotificationManager manager = (NotificationManager) Application.context().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Warning!", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));
	}
}
