/*
 * Base screen that turns activity lifecycle callbacks into view-controller hooks for subclasses to
 * override, all empty here. onCreate runs init, then loadView, then viewDidLoad. onResume records
 * this screen as the application's top screen before viewWillAppear, and onDestroy clears that
 * record only if it still points here.
 */
package com.altero.pugpig.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen: maps the activity lifecycle onto init, viewDidLoad, viewWillAppear,
 * viewWillDisappear, viewDidDisappear and viewDidUnload.
 */
public class ViewController extends AppCompatActivity {
	private ViewGroup view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		// view() returns null until this line has run, so init must not rely on it.
		view = loadView();
		viewDidLoad();
	}

	/**
	 * Makes the root view and sets it as the content; a plain FrameLayout here.
	 */
	protected ViewGroup loadView() {
		FrameLayout frame = new FrameLayout(this);
		setContentView(frame);
		return frame;
	}

	public ViewGroup view() {
		return view;
	}

	public void init() {
	}

	public void viewDidLoad() {
	}

	public void viewWillAppear() {
	}

	public void viewWillDisappear() {
	}

	public void viewDidDisappear() {
	}

	public void viewDidUnload() {
	}

	public void didReceiveMemoryWarning() {
	}

	/**
	 * @param toInterfaceOrientation Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE
	 */
	public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
	}

	public void presentViewController(ViewLauncher launcher) {
		startActivity(launcher.intent(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Application.setTopViewController(this);
		viewWillAppear();
	}

	@Override
	protected void onPause() {
		viewWillDisappear();
		super.onPause();
	}

	@Override
	protected void onStop() {
		viewDidDisappear();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		viewDidUnload();
		// Another screen may have resumed before this one is destroyed, and clearing
		// unconditionally would erase that screen's record.
		if (Application.topViewController() == this)
			Application.setTopViewController(null);
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		didReceiveMemoryWarning();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The new orientation reaches the hook before the superclass applies the configuration.
		willRotateToInterfaceOrientation(newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}
}
