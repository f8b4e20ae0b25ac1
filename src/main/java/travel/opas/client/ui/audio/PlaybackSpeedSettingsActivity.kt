/*
 * Lets the user pick one of six playback speeds and stores the choice through PreferencesHelper as
 * an index from 0 to 5. On create the stored index is read and its view is marked selected. Each
 * click marks the tapped view and writes that view's index. The two when blocks translate between
 * view ids and indices and must stay in the same order.
 */
package travel.opas.client.ui.audio

import android.os.Bundle
import android.view.View

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity

import travel.opas.client.R
import travel.opas.client.util.PreferencesHelper

class PlaybackSpeedSettingsActivity : AppCompatActivity() {

	private val closeButton by lazy { findViewById<View>(R.id.close_button) }
	private val preferenceHelper by lazy { PreferencesHelper.getInstance(this) }
	/**
	 * The views are listed in index order 0 to 5, and any entry is null when the layout lacks that
	 * id.
	 */
	private val speedViews: ArrayList<View?> by lazy {
		arrayListOf(
				findViewById<View>(R.id.speed_x1_tv),
				findViewById(R.id.speed_x125_tv),
				findViewById(R.id.speed_x15_tv),
				findViewById(R.id.speed_x175_tv),
				findViewById(R.id.speed_x2_tv),
				findViewById(R.id.speed_x25_tv)
		)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_playback_speed_settings)

		closeButton?.setOnClickListener { finish() }
		speedViews.forEach { view -> view?.setOnClickListener(this::onSpeedViewClick) }

		setPlaybackSpeed(preferenceHelper.playbackSpeed)
	}

	private fun onSpeedViewClick(view: View) {
		setSelectedSpeedView(view.id)
		preferenceHelper.playbackSpeed = when (view.id) {
			R.id.speed_x1_tv -> 0
			R.id.speed_x125_tv -> 1
			R.id.speed_x15_tv -> 2
			R.id.speed_x175_tv -> 3
			R.id.speed_x2_tv -> 4
			R.id.speed_x25_tv -> 5
			else -> 0
		}
	}

	private fun setSelectedSpeedView(@IdRes id: Int) {
		// Only the view whose id matches ends up selected. For example, clicking speed_x15_tv
		// selects it and deselects the other five.
		speedViews.forEach { view -> view?.isSelected = view?.id == id }
	}

	/**
	 * An index outside 0 to 5 matches no branch, so every view stays unselected.
	 */
	private fun setPlaybackSpeed(playbackSpeedId: Int) {
		when (playbackSpeedId) {
			0 -> setSelectedSpeedView(R.id.speed_x1_tv)
			1 -> setSelectedSpeedView(R.id.speed_x125_tv)
			2 -> setSelectedSpeedView(R.id.speed_x15_tv)
			3 -> setSelectedSpeedView(R.id.speed_x175_tv)
			4 -> setSelectedSpeedView(R.id.speed_x2_tv)
			5 -> setSelectedSpeedView(R.id.speed_x25_tv)
		}
	}
}
