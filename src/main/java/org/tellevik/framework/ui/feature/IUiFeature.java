package org.tellevik.framework.ui.feature;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import org.tellevik.framework.ui.dialog.IDialogListener;

/**
 * A {@link IUiFeature} is a single module with respect to an object that needs to be
 * launched or executed by a controller such as {@link UiFeatureManager}. A {@link IUiFeature} must
 * be launched, and disposed independent of the operation of other
 * {@link IUiFeature}. A {@link IUiFeature} that relies on other {@link IUiFeature} starting for
 * them to operate might not be an ideal module.
 * 
 */
public interface IUiFeature extends IDialogListener {

	/**
	 * Describes how a feature presents itself. AUiFeatureOneFragment returns FEATURE_FRAGMENTS and
	 * AUiFeatureStartActivity returns FEATURE_ACTIVITY.
	 */
	enum UI_MODE {
		NO_UI, DEFAULT_WAIT, FEATURE_FRAGMENTS, FEATURE_ACTIVITY
	}

	/**
	 * Tells how the {@link IUiFeature} presents itself.
	 * @return the UI mode of the feature
	 */
	UI_MODE getUiMode();

	/**
	 * In AUiFeature the id is fixed at construction and never changes.
	 */
	int getId();

	/**
	 * Allow the {@link IUiFeature} to check if the current feature is in a finished
	 * state.
	 * 
	 * @return true if finished.
	 */
	boolean isComplete();

	/**
	 * Tells whether the action bar is displayed for the feature. This
	 * method must be called after
	 * {@link #onUiFeatureCreate(UiFeatureManager, Bundle)}.
	 * 
	 */
	boolean isActionBarDisplayed();

	/**
	 * This is the first method called to the feature during its lifecycle. It
	 * is reponsible for carrying out most initializations.
	 *
	 * <p>
	 * UI elements inside the UiFeatureManager should not be accessed here. Use the
	 * {@link #OnUiFeaturePostCreate(Bundle)} method instead.
	 *
	 */
	void onUiFeatureCreate(UiFeatureManager uiFeatureManager, Bundle savedInstanceState);

    /**
     * Called after {@link #onUiFeatureCreate(UiFeatureManager, Bundle)}. A
     * feature can override this method and access the UI elements in
     * UiFeatureManager.
     *
     */
    public void OnUiFeaturePostCreate(Bundle savedInstanceState);

    /**
	 * Called when the feature is destroyed. Use this method to
	 * cleanup before the UiFeatureManager disappears.
	 *
	 */
	void onUiFeatureDestroy();

	/**
	 * Called to save the feature's state across lifecycle events.
	 *
	 */
	void onUiFeatureSaveInstanceState(Bundle outState);


    /**
     * This notification is received by a feature when starting up. This is
     * where the feature can create its user interface and initialize the user
     * interface with data.
     */
    void onUiFeatureStart();

    /**
     * Called when the UiFeatureManager is no longer visible. Use this method to
     * cleanup UI; it can be resumed when {@link #onUiFeatureStart()} gets
     * called again.
     */
    void onUiFeatureStop();

    /**
     * Called when the UiFeatureManager resumes. There will be calls to
     * {@link #onUiFeatureResume()} and {@link #onUiFeaturePause()} pairs
     * following any number of sequences of start then stop.
     */
    void onUiFeatureResume();

    /**
     * Called after the feature's Activity has resumed or its Fragment was
     * (re)added to the Activity.
     */
    void onUiFeaturePostResume();

    /**
     * This is similar to the {@code Activity}/ {@code Fragment}'s {@code onPause()}.
     * All pause operations should be quick and not use up too many resources
     * while blocking the {@code Fragment/Activity} UI.
     */
    void onUiFeaturePause();


	/**
	 * This is similar to the {@code Activity}/{@code Fragment}'s
	 * {@code onActivityResult()}. Receive the results from a feature that
	 * returned a result.
	 *
	 */
	void onUiFeatureActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Return true if the feature added menu items; AUiFeature returns false by default.
	 */
	boolean onUiFeatureCreateOptionsMenu(Menu menu);

	/**
	 * Return true when the item was consumed. AUiFeature consumes only android.R.id.home, and only
	 * when its home button is enabled.
	 */
	boolean onUiFeatureOptionsItemSelected(MenuItem item);

	/**
	 * Allow features to be notified if the back button is pressed
	 * 
	 * @return True if it handled the press and we don't need to change anything,
	 *         False otherwise.
	 */
	boolean onUiFeatureBackPressed();

	/**
	 * Callback from UiFeatureManager containing user event. This method is called
	 * before feature view hierarchy gets dispatched key event. Can be useful to
	 * handle some general key events.
	 *
	 * @param event
	 * @return true if key event was handled, false otherwise
	 */
	boolean onUiFeatureDispatchKeyEvent(KeyEvent event);

	/**
	 * Callback from UiFeatureManager containing its configuration changes.
	 *
	 * @param newConfig
	 */
	void onUiFeatureConfigurationChanged(Configuration newConfig);

	/**
	 * Callback from UiFeatureManager containing when action mode was started.
	 *
	 * @param mode Action mode
	 */
	void onActionModeStarted(ActionMode mode);

	/**
	 * Callback from UiFeatureManager containing when action mode was finished
	 *
	 * @param mode Action mode
	 */
	void onActionModeFinished(ActionMode mode);

    /**
     * Callback from UiFeatureManager containing when request to request permissions was requested
     *
     * @param requestCode  Request code
     * @param permissions  Requested permissions
     * @param grantResults Granted permissions
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions,
                                    int[] grantResults);

    /**
     * AUiFeature makes this final and one-way, and the started flag is saved and restored with the
     * instance state.
     */
    void setStarted();

}
