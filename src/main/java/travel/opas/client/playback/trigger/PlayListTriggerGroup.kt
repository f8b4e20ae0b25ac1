/*
 * Picks the next sequence trigger to play when no other trigger has fired. After enable(true), the
 * first poll picks the trigger that follows no sequence. After that, when the current sequence
 * UUID differs from the last one recorded, the group waits until more than TRIGGER_TIMEOUT has
 * passed since the first poll that saw the change, then picks the trigger following that sequence.
 * enable and disable switch every held trigger; disable also clears the timer, the recorded UUID
 * and the play counter.
 */
package travel.opas.client.playback.trigger

import java.util.concurrent.CopyOnWriteArrayList

private const val TRIGGER_TIMEOUT = 3 * 1000

class PlayListTriggerGroup(inputTriggers: Collection<Trigger>) {
	private val triggers: CopyOnWriteArrayList<Trigger>
	private var startFromFirst: Boolean
	private var _isEnabled: Boolean
	val enabled: Boolean
		get() = _isEnabled

	private var lastUuid: String? = null
	private var playCounter = 0

	private var lastPollingTimeStamp = -1L

	/**
	 * Held triggers start disabled, so none fires until enable is called.
	 */
	init {
		_isEnabled = false
		startFromFirst = false
		val list = CopyOnWriteArrayList<Trigger>()
		list.addAll(inputTriggers)
		for (trigger in list) {
			trigger.disable()
		}
		this.triggers = list
	}

	fun enable(startFromFirst: Boolean) {
		for (trigger in triggers) {
			trigger.enable()
		}
		_isEnabled = true
		this.startFromFirst = startFromFirst
	}

	fun disable() {
		for (trigger in triggers) {
			trigger.disable()
		}
		_isEnabled = false
		lastPollingTimeStamp = -1L
		lastUuid = null
		playCounter = 0
	}

	/**
	 * @return `Bool` true if the group holds at least one trigger, false otherwise.
	 */
	fun canPlayInSequence(): Boolean {
		return triggers.isNotEmpty()
	}

	fun getTotalPlayed(): Int {
		return playCounter
	}

	fun poll(triggeredNow: Trigger?, currentSequenceUUID: String?): Trigger? {
		var triggeredNow = triggeredNow
		// A trigger passed in is returned unchanged, and nothing is chosen while the group is
		// disabled.
		if (enabled && triggeredNow == null) {
			if (startFromFirst) {
				triggeredNow = findTrigger(null)
				startFromFirst = false
				lastUuid = currentSequenceUUID
			} else if (lastUuid != currentSequenceUUID) {
				// -1 means no wait is running; the wait starts at the first poll that sees the new
				// UUID.
				if (lastPollingTimeStamp == -1L) {
					lastPollingTimeStamp = System.currentTimeMillis()
				}
				// E.g. a change first seen at 10000 ms is picked on a poll at 13001, but not on
				// one at 13000.
				if (System.currentTimeMillis() - lastPollingTimeStamp > TRIGGER_TIMEOUT) {
					triggeredNow = findTrigger(if (startFromFirst) null else currentSequenceUUID)
					lastUuid = currentSequenceUUID
					lastPollingTimeStamp = -1L
					playCounter++
				}
			}
		}
		return triggeredNow
	}

	private fun findTrigger(forSequenceUUID: String?): Trigger? {
		return triggers.find {
			// Only SequenceTrigger instances can match; a null argument finds the one with no
			// followed sequence.
			it is SequenceTrigger && it.followedUUID == forSequenceUUID
		}
	}

	companion object {
	}
}
