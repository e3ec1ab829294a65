package com.altero.pugpig.support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.standin.OpdsServer;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the stub OPDS server, and the app as its launcher does.
 */
public abstract class AppTest {
	@BeforeClass
	public static void startServer() throws Exception {
		OpdsServer.start();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The launcher activity of the manifest, started and shown, once its first list is up. */
	@SuppressWarnings("unchecked")
	protected static ActivityController<DocumentPickerViewController> launch() {
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		try {
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<DocumentPickerViewController> controller =
					(ActivityController<DocumentPickerViewController>) Robolectric.buildActivity(launcher, intent).setup();
			idle(300);
			return controller;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The launcher, once the feed's documents are shown. */
	protected static DocumentPickerViewController launchWithDocuments() {
		DocumentPickerViewController storefront = launch().get();
		PPDocumentPicker picker = storefront.findViewById(R.id.documentPicker);
		waitFor(() -> picker.documents() != null && !picker.documents().isEmpty());
		idle(1500);
		return storefront;
	}

	/** Runs the main looper, its clock moved on by that much. */
	protected static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Lets background work (the server's answers) and the main looper run until it holds. */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 600; i++) {
			idle(100);
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("never came to hold");
	}

	/** Clicks the toolbar's icon with that label. */
	protected static void clickIcon(PPToolbar toolbar, String label) {
		MenuItem item = icon(toolbar, label);
		if (item == null)
			fail("no icon " + label);
		toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
		idle(100);
	}

	protected static MenuItem icon(PPToolbar toolbar, String label) {
		for (int i = 0; i < toolbar.getMenu().size(); i++)
			if (label.contentEquals(toolbar.getMenu().getItem(i).getTitle()))
				return toolbar.getMenu().getItem(i);
		return null;
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static void click(View view) {
		view.performClick();
		idle(100);
	}
}
