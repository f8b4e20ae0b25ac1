/*
 * Base fragment activity that hands its behaviour to a UiFeatureManager built from features the
 * subclass supplies. onCreate gets the features from requestUiFeatures, has createUiManager build
 * the manager, applies the manager's layout if one is set, and only then runs the base onCreate
 * followed by the manager's. Lifecycle, permission, activity-result and action-mode callbacks
 * reach the manager after the base call, while the manager decides menu, back, key and
 * dialog-button events.
 */
package org.tellevik.framework.ui.feature.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.framework.ui.dialog.IDialogListener;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.ui.base.activity.BaseFragmentActivity;
import travel.opas.client.util.Log;

public abstract class AUiFeatureFragmentActivity extends BaseFragmentActivity
                implements IUiFeatureActivity, IDialogListener {

    /**
     * Assigned in onCreate and null before that, so every forwarding method below assumes onCreate
     * has run.
     */
    protected UiFeatureManager mUiFeatureManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The subclass fills this list in requestUiFeatures; an empty list aborts creation with a
        // RuntimeException before any manager exists.
        final LinkedList<IUiFeature> featureList = new LinkedList<IUiFeature>();
        requestUiFeatures(featureList);
        if (featureList.isEmpty()) {
            throw new RuntimeException("Feature list cannot be empty");
        }

        // createUiManager receives the same list, already checked to hold at least one feature.
        mUiFeatureManager = createUiManager(featureList);

        // Use layout if it has been specified in the UiFeatureManager
        if (mUiFeatureManager.getLayoutId() != -1) {
            // -1 marks that no layout was given; the custom layout is set before super.onCreate
            // runs.
            setCustomLayout(mUiFeatureManager.getLayoutId());
        }

        // The base activity is created only after the manager and its layout exist, and the
        // manager's own onCreate follows with the same saved state.
        super.onCreate(savedInstanceState);

        mUiFeatureManager.onCreate(savedInstanceState);

        // Subclass hook, called last so the manager it receives is fully created.
        onUiFeatureManagerCreated(mUiFeatureManager);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // As in the other lifecycle callbacks here, the activity's own handling runs first and the
        // manager is notified afterwards.
        mUiFeatureManager.onPostCreate(savedInstanceState);
    }

    /**
     * Called after the feature manager is created
     * @param uiFeatureManager The feature manager
     */
    protected void onUiFeatureManagerCreated(UiFeatureManager uiFeatureManager) {

    }

    @Override
    public IUiFeature findFeature(int id) {
        return mUiFeatureManager.findFeature(id);
    }

    /**
     * Generates UI manager
     * @param features Features to use in manager
     * @return Returns UI manager
     */
    protected abstract UiFeatureManager createUiManager(List<IUiFeature> features);

    /**
     * Called in onCreate() to add UI features to activity.
     * @param features The list of UI features
     */
    protected abstract void requestUiFeatures(List<IUiFeature> features);

    /**
     * Return actual instance of feature, that allows to properly cast them
     */
    @Override
    public IUiFeature getCurrentFeature() {
        return mUiFeatureManager.getCurrentFeature();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mUiFeatureManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUiFeatureManager.onResume();
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        mUiFeatureManager.onPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUiFeatureManager.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The manager writes into the same Bundle after the base class, and receives it again in
        // its onCreate and onPostCreate.
        mUiFeatureManager.onSaveInstanceState(outState);
    }

    private static final String LOG_TAG = AUiFeatureFragmentActivity.class.getSimpleName();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(LOG_TAG, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mUiFeatureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mUiFeatureManager.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUiFeatureManager.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the manager builds the menu; the base implementation is not called, so the
        // manager's return value alone decides whether the menu is shown.
        return mUiFeatureManager.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mUiFeatureManager.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // The manager returns true when it consumed the back press; only otherwise does the
        // default back handling run.
        if (!mUiFeatureManager.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Short-circuit: the base dispatch runs only when the manager returns false, so a consumed
        // key never reaches it.
        return mUiFeatureManager.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void doPositiveClick(String tag) {
        mUiFeatureManager.doPositiveClick(tag);
    }

    @Override
    public void doNegativeClick(String tag) {
        mUiFeatureManager.doNegativeClick(tag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mUiFeatureManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        mUiFeatureManager.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        mUiFeatureManager.onActionModeFinished(mode);
    }

}
