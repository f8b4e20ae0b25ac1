/*
 * Builds the explicit intent that opens OpasAudioActivity. Each argument is stored under the extra
 * key that the activity reads back in onCreate, and the JvmName annotation fixes the Java class
 * name for these top-level functions.
 */
@file:JvmName("OpasAudioActivityKt")

package travel.opas.client.ui.audio

import android.content.Context
import android.content.Intent

import org.tellevik.core2.v1_2.IMTGObject

fun getAudioActivityIntent(context: Context, mediaObject: IMTGObject, language: String, uiContext: String?, isFreeRoaming: Boolean, intent: Intent?): Intent {
	return Intent(context, OpasAudioActivity::class.java).apply {
		putExtra("extra_media", mediaObject)
		putExtra("extra_language", language)
		putExtra("extra_intent", intent)
		putExtra("extra_ui_context", uiContext)
		putExtra("extra_is_free_walking", isFreeRoaming)
	}
}
