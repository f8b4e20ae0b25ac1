/*
 * A Trigger with a fixed sequence type, tourist-attraction priority and single playback mode,
 * never internal, carrying the followedUUID that PlayListTriggerGroup matches against.
 */
package travel.opas.client.playback.trigger

import travel.opas.client.playback.PlaybackDescriptor
import travel.opas.client.playback.tour.TourPriorities

class SequenceTrigger(
		uuid: String,
		language: String,
		val followedUUID: String?) : Trigger(
		uuid,
		language,
		Trigger.Type.SEQUENCE_TRIGGER,
		TourPriorities.ObjectType.TOURIST_ATTRACTION,
		PlaybackDescriptor.PlaybackMode.SINGLE,
		false) {

	override fun isInternal(): Boolean
		= false
}
