/*
 * Base activity that wraps each subclass layout inside a toolbar shell. The shell is inflated in
 * onCreate, and later setContentView calls inflate into its content container. It also locks
 * orientation to portrait when a resource flag says so, forwards create, configuration and destroy
 * events to CommonActivityLogic, and registers the window with ViewServer. It reports stops to
 * StatisticHelper and finishes when the home button is pressed.
 */
package travel.opas.client.ui.base.activity

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import com.android.debug.hv.ViewServer

import travel.opas.client.R
import travel.opas.client.statistic.StatisticHelper

abstract class BaseFragmentActivityKt: BaseViewModelFactoryActivity() {

	/**
	 * -1 means no custom layout was set, so onCreate uses the toolbar layout.
	 */
	private var customLayoutId: Int = -1

	/**
	 * This one need to call before super.onCreate to set custom layout instead of default one
	 * */
	fun setCustomLayoutId(layoutId: Int) {
		customLayoutId = layoutId
	}

	override fun setContentView(layoutResID: Int) {
		// Inflates into the shell's content container, so it only places views correctly after
		// onCreate has set the shell.
		layoutInflater.inflate(layoutResID, findViewById<ViewGroup>(R.id.content), true)
	}

	private val logic by lazy { CommonActivityLogic(this, supportActionBar) }

	val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }

	@SuppressLint("SourceLockedOrientationActivity")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (resources.getBoolean(R.bool.portrait_orientation_only)) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
		}
		if (customLayoutId != -1) {
			// Calling super.setContentView skips the override above and makes the chosen layout
			// the whole window content.
			super.setContentView(customLayoutId)
		} else {
			super.setContentView(R.layout.activity_toolbar)
		}

		toolbar?.let { setSupportActionBar(toolbar) }
		logic.onCreate(savedInstanceState)

		//Integration with HierarchyViewer
		ViewServer.get(this).addWindow(this)
	}

	//Integration with HierarchyViewer
	override fun onResume() {
		super.onResume()
		ViewServer.get(this).setFocusedWindow(this)
	}

	override fun onPause() {
		// Clears the transition animation for the pending activity change.
		overridePendingTransition(0, 0)
		super.onPause()

		//Integration with HierarchyViewer
		ViewServer.get(this).setFocusedWindow(null as View?)
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)

		logic.onConfigurationChanged(newConfig)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean = when(item.itemId) {
		android.R.id.home -> {
			finish()
			true
		}
		else -> super.onOptionsItemSelected(item)
	}

	override fun onStop() {
		super.onStop()
		StatisticHelper.onActivityStop(this, isFinishing)
	}

	fun setTitleTextColor(color: Int) {
		toolbar?.setTitleTextColor(color)
	}

	override fun onDestroy() {
		//Integration with HierarchyViewer
		ViewServer.get(this).removeWindow(this)
		logic.onDestroy()
		super.onDestroy()
	}
}
