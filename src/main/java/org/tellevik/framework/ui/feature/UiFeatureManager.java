/*
 * Runs an ordered list of IUiFeature steps inside one AppCompatActivity and forwards the
 * activity's lifecycle, menu, key, permission, result, action mode and dialog callbacks to
 * whichever feature is current. Features run one at a time in list order. When one reports
 * completion through notifyOnComplete, switchFeatures tears it down and moves forward to the next
 * incomplete feature, creating, starting and resuming it, and finishes the activity if none is
 * left. Per-feature state survives recreation in sub-bundles keyed by feature id, and an optional
 * creator supplies a placeholder fragment while no feature owns the screen. The activity must call
 * the lifecycle methods in normal Android order, because mIsPaused and mInitialStart track where
 * the manager is in that order.
 */
package org.tellevik.framework.ui.feature;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import travel.opas.client.util.Log;

public class UiFeatureManager {

    private static final String LOG_TAG = UiFeatureManager.class.getSimpleName();

    private final String mLogTag;

    /**
     * List order is the run order of the features; the list is the caller's own instance, stored
     * without copying.
     */
    private List<IUiFeature> mFeatures;
    /**
     * Null before the first switch, and after a switch that finds no incomplete feature.
     */
    private IUiFeature mCurrentFeature;
    private AppCompatActivity mActivity;
    /**
     * Guards switchFeatures against re-entry, for example when a feature callback inside a switch
     * calls notifyOnComplete.
     */
    private boolean mIsSwitching;
    /**
     * Starts true so that on a fresh launch the first onPostResume, with no current feature,
     * triggers the first switch.
     */
    private boolean mIsPaused = true;
    /**
     * Stays true until the first onStart ends; it lets onStart apply the UI mode of a feature
     * restored in onCreate.
     */
    private boolean mInitialStart = true;
    /**
     * Non-null only while onCreate runs.
     */
    private Bundle mSavedStateInstance;
    private final int mLayoutId;
    private final int mContainerId;
    private UiFeatureManagerDefaultProgressFragmentCreator mDefaultFragmentCreator;
    private UiFeatureManagerChangeListener mUiFeatureManagerChangeListener;

    public UiFeatureManager(AppCompatActivity activity, List<IUiFeature> features, int layoutId, int containerId) {
        mActivity = activity;
        mFeatures = features;
        mLayoutId = layoutId;
        mContainerId = containerId;
        mLogTag = " [owner=" + activity.getClass().getSimpleName() + "]";
    }

    // prefix of the bundle keys under which the feature states are saved
    private final static String EXTRA_TAG_PREFIX = "org.tellevik.framework.ui.feature.EXTRA_TAG_PREFIX_";

    /**
     * Linear scan that returns the first feature with a matching id, or null if there is none;
     * with duplicate ids the earliest in the list wins.
     */
    public IUiFeature findFeature(int id) {
        IUiFeature rv = null;
        for (IUiFeature f : mFeatures) {
            if (f.getId() == id) {
                rv = f;
                break;
            }
        }
        return rv;
    }

    public IUiFeature getCurrentFeature() {
        return mCurrentFeature;
    }

    public AppCompatActivity getActivity() {
        return mActivity;
    }

    public int getLayoutId() {
        return mLayoutId;
    }

    public int getFragmentContainerViewId() {
        return mContainerId;
    }

    /**
     * On a fresh start nothing happens and the current feature stays null until onPostResume
     * switches. On restore, each feature with a saved sub-bundle is re-created from it, and the
     * first incomplete one in list order becomes current. For example, with ids 1, 2, 3, where 1
     * was complete and 2 current at save time, keys exist for 1 and 2; both are created, and 2
     * becomes current.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "%s onCreate() called", mLogTag);

        // save for reference
        mSavedStateInstance = savedInstanceState;

        if (mSavedStateInstance != null) {
            Log.d(LOG_TAG, "%s Restoring from a bundle...", mLogTag);
            boolean foundCurrent = false;
            for (IUiFeature f : mFeatures) {
                // The key is the prefix followed by the decimal id; for id 7 the key ends in "7".
                final String tag = EXTRA_TAG_PREFIX + Integer.toString(f.getId());
                if (mSavedStateInstance.containsKey(tag)) {
                    final Bundle fbundle = mSavedStateInstance.getBundle(tag);
                    f.onUiFeatureCreate(this, fbundle);
                    if (!f.isComplete()) {
                        if (!foundCurrent) {
                            mCurrentFeature = f;
                            foundCurrent = true;
                        }
                    }
                }
            }
            Log.d(LOG_TAG, "%s Restored current feature id="
                    + ((mCurrentFeature != null) ? (Object) mCurrentFeature.getId() : "[none]"), mLogTag);
        }

        // drop it
        mSavedStateInstance = null;
    }

    /**
     * Looks up the current feature's sub-bundle again by the same key. On a fresh start there is
     * no current feature yet, so nothing is forwarded.
     */
    public void onPostCreate(Bundle savedInstanceState) {
        if (mCurrentFeature != null && !mCurrentFeature.isComplete()) {
            Bundle bundle = null;

            if (savedInstanceState != null) {
                bundle = savedInstanceState.getBundle(EXTRA_TAG_PREFIX + Integer.toString(mCurrentFeature.getId()));
            }

            mCurrentFeature.OnUiFeaturePostCreate(bundle);
        }
    }

    /**
     * Only on the first start after a restore does the current feature's UI mode get applied
     * before its start callback; later starts just forward. With no current feature, the
     * placeholder is shown if a creator is set.
     */
    public void onStart() {
        Log.d(LOG_TAG, "%s onStart() called, current feature=%s initial start=%s", mLogTag,
                mCurrentFeature, Boolean.toString(mInitialStart));

        if (mCurrentFeature != null) {
            if ((mInitialStart) && (mCurrentFeature != null)) {
                setUiAccordingToFeature(mCurrentFeature);
            }
            mCurrentFeature.onUiFeatureStart();
        } else {
            // show default progress fragment
            setDefaultProgressFragment();
        }
        mInitialStart = false;
    }

    /**
     * mIsPaused is cleared only when an incomplete feature is current. Otherwise it stays true, so
     * onPostResume performs the pending switch.
     */
    public void onResume() {
        Log.d(LOG_TAG, "%s onResume() called", mLogTag);

        if (mCurrentFeature != null && !mCurrentFeature.isComplete()) {
            mIsPaused = false;
            mCurrentFeature.onUiFeatureResume();
        }
    }

    /**
     * Handles a pending switch. On a fresh launch the current feature is null, so the first
     * incomplete feature is started here. A feature that completed while paused, with
     * notifyOnComplete deferred, is also replaced here, because it is complete and mIsPaused is
     * still true.
     */
    public void onPostResume() {
        Log.d(LOG_TAG, "%s onPostResume() called", mLogTag);

        if ((mIsPaused) && ((mCurrentFeature == null) || mCurrentFeature.isComplete())) {

            mIsPaused = false;
            switchFeatures();
        } else {
            if (mCurrentFeature != null && !mCurrentFeature.isComplete()) {
                mCurrentFeature.onUiFeaturePostResume();
            }
        }
    }

    public void onPause() {
        Log.d(LOG_TAG, "%s onPause() called", mLogTag);

        if (mCurrentFeature != null) {
            mCurrentFeature.onUiFeaturePause();
        }
        // Once set, completions reported through notifyOnComplete wait for onPostResume instead of
        // switching in the background.
        mIsPaused = true;
    }

    /**
     * Writes a sub-bundle for the current feature and for each completed one. Incomplete features
     * that are not current get nothing, so after a restore they are later created with a null
     * bundle by switchFeatures.
     */
    public void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, "%s onSaveInstanceState() called", mLogTag);
        for (IUiFeature f : mFeatures) {
            if ((f == mCurrentFeature) || (f.isComplete())) {
                Bundle fbundle = new Bundle();
                f.onUiFeatureSaveInstanceState(fbundle);
                outState.putBundle(EXTRA_TAG_PREFIX + Integer.toString(f.getId()), fbundle);
            }
        }
    }

    /**
     * Permission results reach only an incomplete current feature; every other case is just
     * logged.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (mCurrentFeature != null) {
            if (mCurrentFeature.isComplete()) {
                Log.w(LOG_TAG, "onRequestPermissionsResult(completed): " + mCurrentFeature);
            } else {
                Log.i(LOG_TAG, "onRequestPermissionsResult(not completed, call): " + mCurrentFeature);
                mCurrentFeature.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            Log.e(LOG_TAG, "onRequestPermissionsResult: no current feature.");
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (mCurrentFeature != null && !mCurrentFeature.isComplete()) {
            mCurrentFeature.onUiFeatureConfigurationChanged(newConfig);
        }
    }

    public void onStop() {
        Log.d(LOG_TAG, "%s onStop() called", mLogTag);
        if (mCurrentFeature != null) {
            mCurrentFeature.onUiFeatureStop();
        }
    }

    /**
     * Clearing empties the caller's own list, since it was stored without copying. After this
     * findFeature finds nothing and mActivity is null.
     */
    public void onDestroy() {
        Log.d(LOG_TAG, "%s onDestroy() called", mLogTag);
        if (mCurrentFeature != null) {
            mCurrentFeature.onUiFeatureDestroy();
        }

        mFeatures.clear();
        mActivity = null;
    }

    /**
     * With no current feature these return false, leaving the activity to handle the menu, back
     * press or key event itself.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return mCurrentFeature != null && mCurrentFeature.onUiFeatureCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return mCurrentFeature != null && mCurrentFeature.onUiFeatureOptionsItemSelected(item);
    }

    public boolean onBackPressed() {
        return (mCurrentFeature != null) && (mCurrentFeature.onUiFeatureBackPressed());
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return (mCurrentFeature != null) && (mCurrentFeature.onUiFeatureDispatchKeyEvent(event));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCurrentFeature != null) {
            mCurrentFeature.onUiFeatureActivityResult(requestCode, resultCode, data);
        }
    }

    public void onActionModeStarted(ActionMode mode) {
        if (mCurrentFeature != null) {
            mCurrentFeature.onActionModeStarted(mode);
        }
    }

    public void onActionModeFinished(ActionMode mode) {
        if (mCurrentFeature != null) {
            mCurrentFeature.onActionModeFinished(mode);
        }
    }

    /**
     * Package-private entry through which a feature reports completion. With finish=true the
     * activity ends at once without switching. Otherwise the switch happens now if the UI is
     * resumed, or is left for onPostResume, which sees mIsPaused and a complete current feature.
     */
    void notifyOnComplete(boolean finish) {
        Log.d(LOG_TAG, "%s notifyOnComplete called", mLogTag);
        if (!finish) {


            if (!mIsPaused) {
                Log.d(LOG_TAG, "%s UI is on, current feature=" + mCurrentFeature.getId() + ", finish=false", mLogTag);
                switchFeatures();
            } else {
                Log.d(LOG_TAG, "%s UI is paused, waiting for resume", mLogTag);
            }
        } else {
            mActivity.finish();
        }
    }

    public void doPositiveClick(String tag) {
        if (mCurrentFeature != null) {
            mCurrentFeature.doPositiveClick(tag);
        }
    }

    public void doNegativeClick(String tag) {
        if (mCurrentFeature != null) {
            mCurrentFeature.doNegativeClick(tag);
        }
    }

    /**
     * Tears down the current feature with pause, stop and destroy, then scans forward from the
     * slot after it. Each incomplete candidate goes through create, post-create, start with
     * setStarted, UI mode, resume and post-resume, with a completion check after each step. A
     * candidate that completes becomes oldFeature and the scan moves on. For example, with [A, B,
     * C] and A done: B completes in create, then C runs through every step and stays current.
     */
    private void switchFeatures() {
        Log.d(LOG_TAG, "%s Switch to the next feature, current=" + mCurrentFeature, mLogTag);
// stop the current feature, find the next one and start it
// if there's no other features, finish the activity


        if (!mIsSwitching) {

            // Completions raised inside the loop's callbacks are not switched recursively; the
            // isComplete checks after each step pick them up instead.
            mIsSwitching = true; // prevent reentrance

            IUiFeature oldFeature = mCurrentFeature;
            int start = 0;
            if (mCurrentFeature != null) {
                mCurrentFeature.onUiFeaturePause();
                mCurrentFeature.onUiFeatureStop();
                mCurrentFeature.onUiFeatureDestroy();
                // The scan starts after the current feature's position, so earlier features are
                // never revisited, even if incomplete.
                start = mFeatures.indexOf(mCurrentFeature) + 1;
                mCurrentFeature = null;
            }
            for (int i = start; i < mFeatures.size(); i++) {
                IUiFeature f = mFeatures.get(i);
                if (!f.isComplete()) {
                    // reset the action bar options left by the previous feature
                    if ((oldFeature != null) && oldFeature.isActionBarDisplayed()) {
                        // Clears every display flag the previous feature set on the action bar; it
                        // expects an action bar to exist whenever that feature displayed one.
                        mActivity.getSupportActionBar().setDisplayOptions(0);
                    }

                    Log.d(LOG_TAG, "%s Next feature is identified, id=" + f, mLogTag);
                    mCurrentFeature = f;

                    // The listener hears about the new feature before it is created. If that
                    // feature then completes during setup, a later call names it as the old
                    // feature.
                    notifyOnFeatureChange(oldFeature);

                    mCurrentFeature.onUiFeatureCreate(this, null);
                    if (mCurrentFeature.isComplete()) {
                        Log.d(LOG_TAG, "%s Feature complete after create, looking for a new one",
                                mLogTag);
                        oldFeature = mCurrentFeature;
                        mCurrentFeature = null;
                        continue;
                    }

                    mCurrentFeature.OnUiFeaturePostCreate(null);
                    if (mCurrentFeature.isComplete()) {
                        Log.d(LOG_TAG, "%s Feature complete after post create, looking for a new one",
                                mLogTag);
                        oldFeature = mCurrentFeature;
                        mCurrentFeature = null;
                        continue;
                    }

                    mCurrentFeature.onUiFeatureStart();
                    mCurrentFeature.setStarted();
                    if (mCurrentFeature.isComplete()) {
                        Log.d(LOG_TAG, "%s Feature complete after start, looking for a new one",
                                mLogTag);
                        oldFeature = mCurrentFeature;
                        mCurrentFeature = null;
                        continue;
                    }

                    setUiAccordingToFeature(mCurrentFeature);
                    mCurrentFeature.onUiFeatureResume();

                    if (mCurrentFeature.isComplete()) {
                        Log.d(LOG_TAG, "%s Feature complete after resume, looking for a new one",
                                mLogTag);
                        oldFeature = mCurrentFeature;
                        mCurrentFeature = null;
                        continue;
                    }

                    mCurrentFeature.onUiFeaturePostResume();

                    if (mCurrentFeature.isComplete()) {
                        Log.d(LOG_TAG, "%s Feature complete after post resume, looking for a new one",
                                mLogTag);
                        oldFeature = mCurrentFeature;
                        mCurrentFeature = null;
                        continue;
                    }

                    Log.d(LOG_TAG, "%s Feature switching is complete", mLogTag);
                    break;
                }
            }
            // No incomplete feature remained, so the listener gets a null new feature and the
            // activity finishes.
            if (mCurrentFeature == null) {
                Log.d(LOG_TAG, "%s Next feature not found, finish the activity", mLogTag);
                notifyOnFeatureChange(oldFeature);
                mActivity.finish();
            }

            // The guard is cleared only here, after the whole scan.
            mIsSwitching = false;
        }
    }

    /**
     * DEFAULT_WAIT shows the placeholder. NO_UI and FEATURE_ACTIVITY only remove it.
     * FEATURE_FRAGMENTS removes it and also shows or hides the action bar. Any other mode throws.
     */
    private void setUiAccordingToFeature(IUiFeature feature) {
        // show or hide the default progress fragment and the action bar
        IUiFeature.UI_MODE mode = feature.getUiMode();
        switch (mode) {
            case NO_UI: {
                removeDefaultProgressFragment();
                break;
            }
            case DEFAULT_WAIT: {
                setDefaultProgressFragment();
                break;
            }
            case FEATURE_FRAGMENTS: {
                removeDefaultProgressFragment();

                if (feature.isActionBarDisplayed()) {
                    mActivity.getSupportActionBar().show();
                } else {
                    if (mActivity.getSupportActionBar() != null) {
                        mActivity.getSupportActionBar().hide();
                    }
                }
                break;
            }
            case FEATURE_ACTIVITY: {
                removeDefaultProgressFragment();
                break;
            }
            default:
                throw new RuntimeException("Unknown UI mode " + mode);
        }
    }

    /**
     * Removes the placeholder found under the old creator's tag, then swaps in the new creator. It
     * re-adds a placeholder if one was removed, or if the first start has not happened yet and the
     * current feature is in DEFAULT_WAIT. Passing null removes the placeholder and shows nothing.
     */
    public void setCustomDefaultProgressFragmentCreator(UiFeatureManagerDefaultProgressFragmentCreator creator) {
        final boolean wasExistingFragmentRemoved = removeDefaultProgressFragment();

        mDefaultFragmentCreator = creator;

        if ((wasExistingFragmentRemoved)
                || ((mInitialStart)
                && (mCurrentFeature != null)
                && (mCurrentFeature.getUiMode() == IUiFeature.UI_MODE.DEFAULT_WAIT))) {
            setDefaultProgressFragment();
        }
    }

    public void setChangeListener(UiFeatureManagerChangeListener listener) {
        mUiFeatureManagerChangeListener = listener;

    }

    /**
     * The listener is optional; without one, changes go unreported.
     */
    private void notifyOnFeatureChange(IUiFeature oldFeature) {
        if (mUiFeatureManagerChangeListener != null) {
            mUiFeatureManagerChangeListener.onUiFeaturesChange(this, oldFeature, mCurrentFeature);
        }

    }

    /**
     * Does nothing without a creator, or when a fragment with the creator's tag is already
     * present. replace swaps out whatever else occupies the container view.
     */
    private void setDefaultProgressFragment() {
        if (mDefaultFragmentCreator != null) {
            // add the default one, unless it is already here
            FragmentManager fm = mActivity.getSupportFragmentManager();
            final Fragment fragment = fm.findFragmentByTag(mDefaultFragmentCreator.getFragmentTag());

            if (fragment == null) {
                if (mDefaultFragmentCreator.isActionBarDisplayed()) {
                    mActivity.getSupportActionBar().show();
                } else {
                    if (mActivity.getSupportActionBar() != null) {
                        mActivity.getSupportActionBar().hide();
                    }
                }

                Fragment newFragment = mDefaultFragmentCreator.createFragment();
                fm.beginTransaction()
                        .replace(getFragmentContainerViewId(), newFragment, mDefaultFragmentCreator.getFragmentTag())
                        .commit();
            }
        }
    }

    /**
     * Returns true only when a fragment with the creator's tag was found and its removal
     * committed; setCustomDefaultProgressFragmentCreator uses this result to decide whether to
     * re-add a placeholder.
     */
    private boolean removeDefaultProgressFragment() {

        // try to un-replace existing one, in case it is shown
        if (mDefaultFragmentCreator != null) {
            FragmentManager fm = mActivity.getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag(mDefaultFragmentCreator.getFragmentTag());

            if (f != null) {
                fm.beginTransaction().remove(f).commit();
                return true;
            } else {
                return false;
            }
        } else
            return false;
    }

    /**
     * Receives the manager, the outgoing feature and the incoming one, which is null when the
     * activity is about to finish.
     */
    public interface UiFeatureManagerChangeListener {
        void onUiFeaturesChange(UiFeatureManager manager, IUiFeature oldFeature, IUiFeature newFeature);
    }

    /**
     * The tag identifies the placeholder in the fragment manager, and isActionBarDisplayed decides
     * action bar visibility while the placeholder is added.
     */
    public interface UiFeatureManagerDefaultProgressFragmentCreator {
        String getFragmentTag();

        boolean isActionBarDisplayed();

        Fragment createFragment();
    }

}
