/*
 * A settings-panel audio control that shows either a play or a pause button for the current
 * playback state and offers six speed views. Click handlers are attached in onFinishInflate, and
 * every click goes to the one listener set through setEventListener. Speeds move as integer codes
 * 0 to 5: onSpeedViewClick turns a view id into a code, and setPlaybackSpeed turns a code back
 * into a highlighted view. Several IAudioWidget setters have empty bodies here.
 */
package travel.opas.client.ui.base.widget.audio

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import travel.opas.client.R

class SettingsAudioWidget constructor(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), IAudioWidget {

    /**
     * Each lookup runs on first access, and findViewById returns null when the layout lacks the
     * id, which is why every use goes through ?.
     */
    private val playButton by lazy { findViewById<View>(R.id.play_button) }
    private val pauseButton by lazy { findViewById<View>(R.id.pause_button) }
    /**
     * Selection compares only view ids, so the order of this list does not matter; speed_ts1 and
     * speed_ts1x are separate views with separate codes.
     */
    private val speedViews by lazy {
        arrayListOf(
            findViewById<View>(R.id.speed_ts1),
            findViewById<View>(R.id.speed_ts05),
            findViewById<View>(R.id.speed_ts75),
            findViewById<View>(R.id.speed_ts1x),
            findViewById<View>(R.id.speed_ts125),
            findViewById<View>(R.id.speed_ts15)
        )
    }

    /**
     * While this is null, clicks still change the highlighted speed but reach no one.
     */
    private var listener: IAudioWidgetEventListener? = null

    /**
     * Children exist only after inflation, so the lazy lookups must not run before this point.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        playButton?.setOnClickListener { listener?.onPlay() }
        pauseButton?.setOnClickListener { listener?.onPause() }
        speedViews.forEach {
            it?.setOnClickListener { v -> onSpeedViewClick(v) }
        }
    }

    /**
     * INIT and PAUSE show play; PLAYING and DOWNLOADING show pause; NO_AUDIO hides both; null
     * leaves both views as they are.
     */
    override fun setState(state: IAudioWidget.State?) {
        when (state) {
            IAudioWidget.State.INIT -> {
                playButton?.visibility = View.VISIBLE
                pauseButton?.visibility = View.GONE
            }
            IAudioWidget.State.PLAYING -> {
                playButton?.visibility = View.GONE
                pauseButton?.visibility = View.VISIBLE
            }
            IAudioWidget.State.PAUSE -> {
                playButton?.visibility = View.VISIBLE
                pauseButton?.visibility = View.GONE
            }
            IAudioWidget.State.DOWNLOADING -> {
                playButton?.visibility = View.GONE
                pauseButton?.visibility = View.VISIBLE
            }
            IAudioWidget.State.NO_AUDIO -> {
                playButton?.visibility = View.GONE
                pauseButton?.visibility = View.GONE
            }
            null -> {}
        }
    }

    override fun setEventListener(listener: IAudioWidgetEventListener?) {
        this.listener = listener
    }

    /**
     * These overrides ignore their arguments, so calls for skip, duration, progress, visibility
     * and a custom image change nothing here.
     */
    override fun setSkipShown(isShown: Boolean) {}

    override fun setDuration(duration: Int) {}

    override fun setDownloadProgress(downloadProgress: Int) {}

    override fun setProgress(progress: Int) {}

    override fun setVisibility(visible: Boolean) {}

    override fun setCustomPlayButtonImage(@DrawableRes image: Int) {}

    /**
     * Highlights the clicked view and then reports its code; for example, speed_ts125 sends 4, and
     * speed_ts1 falls through to else and sends 0. This mapping must stay in step with
     * setPlaybackSpeed.
     */
    private fun onSpeedViewClick(v: View) {
        setSelectedSpeedView(v.id)
        listener?.setSpeed(
            when (v.id) {
                R.id.speed_ts05 -> 1
                R.id.speed_ts75 -> 2
                R.id.speed_ts1x -> 3
                R.id.speed_ts125 -> 4
                R.id.speed_ts15 -> 5
                else -> 0
            }
        )
    }

    /**
     * Exactly the view with a matching id becomes selected and all others are cleared, so an id
     * that is not in the list clears them all.
     */
    private fun setSelectedSpeedView(@IdRes viewId: Int) {
        speedViews.forEach {
            it?.isSelected = (it?.id == viewId)
        }
    }

    /**
     * A code outside 0..5 leaves the selection unchanged, and the listener is not called, so
     * setting the speed from outside causes no setSpeed callback.
     */
    override fun setPlaybackSpeed(speed: Int) {
        when (speed) {
            0 -> setSelectedSpeedView(R.id.speed_ts1)
            1 -> setSelectedSpeedView(R.id.speed_ts05)
            2 -> setSelectedSpeedView(R.id.speed_ts75)
            3 -> setSelectedSpeedView(R.id.speed_ts1x)
            4 -> setSelectedSpeedView(R.id.speed_ts125)
            5 -> setSelectedSpeedView(R.id.speed_ts15)
        }
    }
}
