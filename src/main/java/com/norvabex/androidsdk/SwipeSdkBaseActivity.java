/*
 * Keeps the survey screen's two view containers and its last shown view for subclasses to fill,
 * and registers the screen with ScrollViewEx as the static dynamicScroller in both onCreate and
 * onResume, so the screen most recently created or resumed is the one reached there. isActive is
 * true only between onResume and onPause. A configuration change raises orientationJustChanged,
 * and it stays set until a caller clears it through setOrientationJustChanged. At most one
 * progress dialog is kept for long-running tasks.
 */
package com.norvabex.androidsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.norvabex.androidsdk.widgets.LinearLayoutEx;
import com.norvabex.androidsdk.widgets.ScrollViewEx;

/**
 * Base of the survey screen: holds the scrolling and non-scrolling containers that the editors'
 * views go into, which ScrollViewEx reaches through its static dynamicScroller, and tells
 * whether the screen is in front.
 */
public class SwipeSdkBaseActivity extends Activity {
	protected ScrollViewEx scrollingContainer;
	protected LinearLayoutEx nonscrollingContainer;
	protected View lastContainedView;
	protected boolean isActive = false;
	private boolean orientationJustChanged = false;
	private ProgressDialog taskProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollViewEx.dynamicScroller = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on resume because another instance created meanwhile may have taken the static
		// slot; registering here gives it back to the screen now in front.
		ScrollViewEx.dynamicScroller = this;
		isActive = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientationJustChanged = true;
	}

	public ViewGroup getScrollingContainer() {
		return scrollingContainer;
	}

	public ViewGroup getNonscrollingContainer() {
		return nonscrollingContainer;
	}

	public View getLastShownView() {
		return lastContainedView;
	}

	public boolean isOrientationJustChanged() {
		return orientationJustChanged;
	}

	public void setOrientationJustChanged(boolean changed) {
		orientationJustChanged = changed;
	}

	/**
	 * Called on each layout with whether the soft keyboard seems to be up; nothing here needs it.
	 */
	public void onSoftKeyboard(boolean shown) {
	}

	/**
	 * Shows or hides a progress dialog with the message of a task that keeps the user waiting.
	 */
	public void showTaskRunningProgress(boolean show, String msg) {
		if (show) {
			// The dialog is reused while it is shown, so a second show call only changes its
			// message; hiding drops it, so the next show builds a new one.
			if (taskProgress == null)
				taskProgress = new ProgressDialog(this);
			taskProgress.setMessage(msg);
			taskProgress.show();
		} else if (taskProgress != null) {
			taskProgress.dismiss();
			taskProgress = null;
		}
	}
}
