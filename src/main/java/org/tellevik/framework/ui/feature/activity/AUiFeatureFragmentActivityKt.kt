/*
 * An activity base that forwards lifecycle, menu, key, back, dialog, permission, action-mode and
 * activity-result events to a UiFeatureManager built from the subclass's feature list. onCreate
 * keeps a fixed order: requestUiFeatures fills the list, createUiManager builds the manager, the
 * manager's layout id is applied, super.onCreate runs, and then the manager's onCreate and the
 * onUiFeatureManagerCreated hook are called. Most callbacks call super first and then forward.
 * Back presses and key events reach super only when the manager does not handle them.
 */
package org.tellevik.framework.ui.feature.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import java.util.LinkedList
import org.tellevik.framework.ui.dialog.IDialogListener
import org.tellevik.framework.ui.feature.IUiFeature
import org.tellevik.framework.ui.feature.UiFeatureManager
import travel.opas.client.ui.base.activity.BaseFragmentActivityKt

public abstract class AUiFeatureFragmentActivityKt : BaseFragmentActivityKt(), IUiFeatureActivity,
    IDialogListener {
    private var mUiFeatureManager: UiFeatureManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        val features = LinkedList<IUiFeature>()
        requestUiFeatures(features)
        // An empty list fails with RuntimeException before any manager exists.
        if (features.isEmpty())
            throw RuntimeException("Feature list cannot be empty")

        mUiFeatureManager = createUiManager(features)


        // The layout id has to be set before super.onCreate below. A manager layout id of -1
        // leaves it unset. If the manager is null, null != -1 is true, so -1 is passed.
        if (mUiFeatureManager?.layoutId != -1) {
            setCustomLayoutId(mUiFeatureManager?.layoutId ?: -1)
        }



        super.onCreate(savedInstanceState)


        // The manager gets the saved state only after super.onCreate has run.
        mUiFeatureManager?.onCreate(savedInstanceState)
        onUiFeatureManagerCreated(mUiFeatureManager)

    }

    protected abstract fun createUiManager(features: LinkedList<IUiFeature>): UiFeatureManager?


    /**
     * In this method activity should prepare feature list for UiFeatureManager.
     * @param features empty list of features
     */
    protected abstract fun requestUiFeatures(features: LinkedList<IUiFeature>)




    /**
     * Called once at the end of onCreate with the manager that was created, which is null if
     * createUiManager returned null. By default it does nothing.
     */
    protected open fun onUiFeatureManagerCreated(uiFeatureManager: UiFeatureManager?) {}


    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        mUiFeatureManager?.onPostCreate(savedInstanceState)

    }


    override public fun findFeature(menuId: Int): IUiFeature?{
        return mUiFeatureManager?.findFeature(menuId)
    }


    override public fun getCurrentFeature(): IUiFeature {
        // Throws RuntimeException when there is no manager or the manager reports no current
        // feature.
        return mUiFeatureManager?.getCurrentFeature() ?: throw RuntimeException()
    }

    override fun onStart() {
        super.onStart()
        mUiFeatureManager?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mUiFeatureManager?.onResume()
    }

    override fun onPostResume() {
        super.onPostResume()
        mUiFeatureManager?.onPostResume()
    }

    override fun onPause() {
        super.onPause()
        mUiFeatureManager?.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mUiFeatureManager?.onConfigurationChanged(newConfig)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mUiFeatureManager?.onSaveInstanceState(outState)
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mUiFeatureManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStop() {
        super.onStop()
        mUiFeatureManager?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mUiFeatureManager?.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // With no manager this returns false, so no options menu is shown. onOptionsItemSelected
        // below likewise reports the item as unhandled.
        return mUiFeatureManager?.onCreateOptionsMenu(menu) ?: false
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return mUiFeatureManager?.onOptionsItemSelected(item) ?: false
    }


    override fun onBackPressed() {
        // super runs when the manager returns false or there is no manager.
        if (mUiFeatureManager?.onBackPressed() != true) // not processed
            super.onBackPressed()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Elvis binds tighter than ||, so this reads as (manager result ?: false) || super. If the
        // manager returns true, super is never called. If it returns false or is null, the event
        // goes to super.
        return mUiFeatureManager?.dispatchKeyEvent(event) ?: false || super.dispatchKeyEvent(event)
    }

    override fun doPositiveClick(tag: String) {
        // Dialog clicks go only to the manager, and with no manager they are dropped.
        mUiFeatureManager?.doPositiveClick(tag)


    }

    override fun doNegativeClick(tag: String) {
        mUiFeatureManager?.doNegativeClick(tag)

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mUiFeatureManager?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onActionModeStarted(mode: ActionMode) {
        super.onActionModeStarted(mode)
        mUiFeatureManager?.onActionModeStarted(mode)
    }

    override fun onActionModeFinished(mode: ActionMode) {
        super.onActionModeFinished(mode)
        mUiFeatureManager?.onActionModeFinished(mode)
    }
}
