/*
 * Shows an audio player screen for one media object. The launch intent supplies the media,
 * language, UI context, a nested intent and a free-walking flag, and these are passed to an
 * AudioController that drives the settings audio widget. The controller and title are set up only
 * when both media and language are present. The close button finishes the activity either way, and
 * the controller is destroyed in onDestroy.
 */
package travel.opas.client.ui.audio

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

import org.tellevik.core2.v1_2.IMTGObject

import travel.opas.client.R
import travel.opas.client.ui.base.controller.AudioController
import travel.opas.client.ui.base.widget.audio.SettingsAudioWidget

class OpasAudioActivity : AppCompatActivity() {

	private val titleView by lazy { findViewById<AppCompatTextView>(R.id.audio_player_title) }
	private val closeButton by lazy { findViewById<View>(R.id.close_button) }
	private val audioWidget by lazy { findViewById<SettingsAudioWidget>(R.id.widget) }

	private var audioController: AudioController? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_audio_player)

		val media = intent.getParcelableExtra<IMTGObject>("extra_media")
		if (media != null) {
			val language = intent.getStringExtra("extra_language")
			if (language != null) {
				audioController = AudioController(
						this,
						audioWidget,
						media,
						language,
						intent.getStringExtra("extra_ui_context"),
						intent?.getParcelableExtra("extra_intent"),
						null,
						false,
						intent?.getBooleanExtra("extra_is_free_walking", false) ?: false,
						false,
                        hashMapOf()
				)

				// The title stays empty when the media has no content for the chosen language.
				titleView?.text = media.getContent(language)?.title
			}
		}

		closeButton?.setOnClickListener { finish() }
	}

	override fun onDestroy() {
		super.onDestroy()
		audioController?.destroy()
		audioController = null
	}
}
