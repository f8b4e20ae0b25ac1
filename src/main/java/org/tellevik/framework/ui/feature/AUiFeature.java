package org.tellevik.framework.ui.feature;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import travel.opas.client.util.Log;

/**
 * Base feature with no-op callbacks. It tracks started and complete flags that survive recreation
 * through the saved instance Bundle.
 */
public abstract class AUiFeature implements IUiFeature {
	private static final String LOG_TAG = "AUiFeature";
	protected UiFeatureManager mUiFeatureManager;
	/**
	 * Handler() binds to the Looper of the constructing thread, so the feature must be created on
	 * a thread that has one.
	 */
	private Handler mHandler = new Handler();
	private boolean mIsComplete;
	private boolean mIsStarted;
	private final int mId;
	private final boolean mHomeButton;
	/**
	 * True from onUiFeatureSaveInstanceState until the next onUiFeatureResume; subclasses check it
	 * through isInstanceSaved().
	 */
	private boolean mSavedInstance;

	public AUiFeature(int id) {
		this(id, true);
	}

	public AUiFeature(int id, boolean useHome) {
		mId = id;
		mHomeButton = useHome;
	}

	@Override
	public int getId() {
		return mId;
	}

	/**
	 * Returns whether the feature was started during the feature lifecycle.
	 * 
	 */
	public boolean isStarted() {
		return mIsStarted;
	}

	/**
	 * Marks the feature as started.
	 * 
	 */
	public final void setStarted() {
		// This flag is one-way; only restoring a saved state can set it back.
		mIsStarted = true;
	}

	/**
	 * Returns whether the feature has been completed, either successfully or
	 * by being finished.
	 * 
	 */
	@Override
	public boolean isComplete() {
		return mIsComplete;
	}

	/**
	 * Marks the feature as successfully complete and notifies the
	 * {@link UiFeatureManager}. Repeated calls are ignored.
	 * 
	 */
	public void notifyOnSuccessComplete() {
		Log.d(LOG_TAG, "notifyOnSuccessComplete called, feature=" + this);
		if (!mIsComplete) {
			mIsComplete = true;
			// false tells the manager this is a success completion, as opposed to the finish
			// request in notifyToFinish.
			mUiFeatureManager.notifyOnComplete(false);
		} else {
			Log.w(LOG_TAG, "notifyOnSuccessComplete multiple call, feature=" + this);
		}
	}

	/**
	 * Marks the feature as complete and notifies the {@link UiFeatureManager}
	 * that it should finish. Repeated calls are ignored.
	 * 
	 */
	protected void notifyToFinish() {
		Log.d(LOG_TAG, "notifyToFinish called, feature=" + this);
		if (!mIsComplete) {
			mIsComplete = true;
			// true asks the manager to finish, unlike the success path which passes false.
			mUiFeatureManager.notifyOnComplete(true);
		} else {
			Log.w(LOG_TAG, "notifyToFinish multiple call, feature=" + this);
		}
	}

	protected void notifyOnSuccessCompletePostponed() {
		Log.d(LOG_TAG, "notifyOnSuccessCompletePostponed called, feature=" + this);
		// Runs later on the Handler's thread; if the feature completes before then, the call only
		// logs a warning.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(LOG_TAG, "postponed notifyOnSuccessCompletePostponed called, feature=" + AUiFeature.this);
				// Completion is posted to the UI thread so that it runs once
				// the activity is ready to handle features.
				notifyOnSuccessComplete();
			}
		});
	}

	/**
	 * Return true to consume the home press and keep the feature open. The default false makes the
	 * home press complete the feature.
	 */
	public boolean onUiFeatureHomeButtonPressed() {
		// To be overridden by subclasses
		return false;
	}

	@Override
	public boolean isActionBarDisplayed() {
		AppCompatActivity activity = mUiFeatureManager.getActivity();
		if (activity != null) {
			ActionBar actionBar = activity.getSupportActionBar();
			return actionBar != null && actionBar.isShowing();
		}
		// With no activity attached, the action bar counts as displayed.
		return true;
	}

	@Override
	public void onUiFeatureCreate(UiFeatureManager uiFeatureManager, Bundle savedInstanceState) {
		mUiFeatureManager = uiFeatureManager;
		if (savedInstanceState != null) {
			// Restoring both flags keeps a recreated feature from starting or completing a second
			// time.
			mIsComplete = savedInstanceState.getBoolean(EXTRA_COMPLETE);
			mIsStarted = savedInstanceState.getBoolean(EXTRA_STARTED);
		}

		if (isActionBarDisplayed() && mHomeButton) {
			AppCompatActivity fragmentActivity = mUiFeatureManager.getActivity();
			ActionBar actionBar = fragmentActivity.getSupportActionBar();
			if (actionBar != null) {
				// setDisplayOptions replaces every display option with exactly these three.
				actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
						| ActionBar.DISPLAY_SHOW_TITLE);
			}
		}
	}

	public Context getContext() {
		return mUiFeatureManager.getActivity();
	}

	@Override
	public void OnUiFeaturePostCreate(Bundle savedInstanceState) {
		// Do nothing, should be overridden
	}

	@Override
	public void onUiFeatureResume() {
		mSavedInstance = false;
	}

	@Override
	public void onUiFeaturePause() {
		/* Do Nothing */
	}

	@Override
	public void onUiFeaturePostResume() {
		// do nothing, to be overridden
	}

	protected boolean isInstanceSaved() {
		return mSavedInstance;
	}

	/**
	 * All features use the same keys, so each feature must save into its own Bundle or the values
	 * overwrite each other.
	 */
	private final static String EXTRA_COMPLETE = "org.tellevik.framework.ui.feature.EXTRA_COMPLETE";
	private final static String EXTRA_STARTED = "org.tellevik.framework.ui.feature.EXTRA_STARTED";

	@Override
	public void onUiFeatureSaveInstanceState(Bundle outState) {
		outState.putBoolean(EXTRA_COMPLETE, mIsComplete);
		outState.putBoolean(EXTRA_STARTED, mIsStarted);
		mSavedInstance = true;
	}

	@Override
	public void onUiFeatureStop() {
		// To be overridden by subclasses
	}

	@Override
	public void onUiFeatureDestroy() {
		// To be overridden by subclasses
	}

	@Override
	public void onUiFeatureActivityResult(int requestCode, int resultCode, Intent data) {
		// To be overridden by subclasses
	}

	@Override
	public boolean onUiFeatureCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onUiFeatureOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home is consumed only when the home button was enabled; otherwise it falls through
			// to false.
			if (mHomeButton) {
				if (!onUiFeatureHomeButtonPressed()) {
					notifyOnSuccessComplete();
				}
				return true;
			}
			break;
		}
		// leave other ids to default handling
		return false;
	}

	@Override
	public boolean onUiFeatureBackPressed() {
		// Nothing
		return false;
	}

	@Override
	public boolean onUiFeatureDispatchKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public void onUiFeatureConfigurationChanged(Configuration newConfig) {
		// Do nothing, should be overridden
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {

	}

	@Override
	public void onActionModeFinished(ActionMode mode) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	@Override
	public void doPositiveClick(String tag) {

	}

	@Override
	public void doNegativeClick(String tag) {

	}

}
