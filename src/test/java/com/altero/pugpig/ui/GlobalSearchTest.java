/*
 * Robolectric tests of the cross-edition search screen. Each test either reaches the screen
 * through the storefront's toolbar icon or watches that icon, then checks which message or page
 * the screen shows. openFromTheStorefront takes the intent the icon started but does not launch
 * it, so a test can set entitlement or connectivity first. Robolectric.buildActivity then builds
 * the screen from that same intent, and setup() drives it through create, start and resume.
 * message and web read the screen's two children by position, so changing their order breaks every
 * test here.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.support.AppTest;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.standin.StoreBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest extends AppTest {
	/**
	 * Fails the calling test unless the icon labelled "Search all editions" starts the search
	 * activity. The returned intent has not been run yet, so callers can change app state before
	 * building the activity from it.
	 */
	private static Intent openFromTheStorefront() {
		DocumentPickerViewController storefront = launchWithDocuments();
		clickIcon(storefront.findViewById(R.id.documentPickerToolbar), "Search all editions");
		Intent intent = nextStarted(storefront);
		assertEquals(GlobalSearchViewController.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * The label is the screen's second child. A hidden label reads as null, so a test asserts "no
	 * message" with assertNull instead of comparing against some text.
	 */
	private static String message(GlobalSearchViewController search) {
		Label label = (Label) search.view().getChildAt(1);
		return label.getVisibility() == View.VISIBLE ? label.getText() : null;
	}

	/**
	 * The web view is the screen's first child.
	 */
	private static WebView web(GlobalSearchViewController search) {
		return (WebView) search.view().getChildAt(0);
	}

	@Test
	public void withoutAccessItAsksToSignIn() {
		// No entitlement is set here, so the sign-in message shows. The web view is hidden and
		// never given a URL, which leaves getLastLoadedUrl null.
		GlobalSearchViewController search = Robolectric.buildActivity(GlobalSearchViewController.class, openFromTheStorefront()).setup().get();
		assertEquals("You must be signed in to use cross-edition search.", message(search));
		assertEquals(View.GONE, web(search).getVisibility());
		assertNull(shadowOf(web(search)).getLastLoadedUrl());
	}

	@Test
	public void subscribersGetTheFeedsSearchPage() {
		Intent intent = openFromTheStorefront();
		// Marks the monthly product as paid on the shared billing instance, after the intent is
		// taken but before the activity is built.
		Application.shared(StoreBilling.class, StoreBilling::new).setPaidForTest("subscription.monthly", true);
		GlobalSearchViewController search = Robolectric.buildActivity(GlobalSearchViewController.class, intent).setup().get();
		assertNull(message(search));
		// With access, the label is hidden and the web view loads the search page from the same
		// host as the feed.
		assertEquals("http://localhost:18473/search.html", shadowOf(web(search)).getLastLoadedUrl());
	}

	@Test
	public void offlineComesBeforeAccess() {
		Intent intent = openFromTheStorefront();
		// A Wi-Fi network reported as disconnected makes the device offline. No entitlement is set
		// either, yet the offline message is expected, so the offline check must win over the
		// access check.
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		GlobalSearchViewController search = Robolectric.buildActivity(GlobalSearchViewController.class, intent).setup().get();
		assertEquals("You must be online to use cross-edition search.", message(search));
	}

	@Test
	public void aFeedWithoutASearchLinkTakesTheIconAway() throws Exception {
		DocumentPickerViewController storefront = launchWithDocuments();
		PPToolbar toolbar = storefront.findViewById(R.id.documentPickerToolbar);
		assertNotNull(icon(toolbar, "Search all editions"));
		// A minimal Atom feed with only a self link, so it offers no search link.
		String atom = "<feed xmlns='http://www.w3.org/2005/Atom'><link rel='self' href='feed.xml'/></feed>";
		// The configuration is static. canPerformGlobalSearch turns false as soon as it returns,
		// before any notification is posted.
		GlobalSearchViewController.configureWithFeed(new OPDSFeed(new ByteArrayInputStream(atom.getBytes()), new URL("http://localhost:18473/feed.xml")));
		assertFalse(GlobalSearchViewController.canPerformGlobalSearch());
		// The icon only goes after the document-set notification is posted and queued work has
		// run; idle(500) gives the toolbar that time before the icon is looked up again.
		NotificationCenter.postNotification("PPDocumentSetChanged", null);
		idle(500);
		assertNull(icon(toolbar, "Search all editions"));
	}
}
