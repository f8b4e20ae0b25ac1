/*
 * Defines a quiz trigger for outdoor quests, typed as a tourist attraction. It is driven by a
 * quiz-complete condition and records whether the answer was correct.
 */
package travel.opas.client.playback.trigger;

import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.condition.QuizConditionSource;
import travel.opas.client.playback.tour.TourPriorities;

public class QuizTrigger extends Trigger {
	
	private final boolean mIsCorrect;

	protected QuizTrigger(String uuid, String language, QuizConditionSource.QuizCompleteCondition condition, boolean isCorrect) {
		super(uuid, language, Type.QUIZ_TRIGGER, TourPriorities.ObjectType.TOURIST_ATTRACTION, condition, PlaybackDescriptor.PlaybackMode.OUTDOOR_QUEST);
		mIsCorrect = isCorrect;
	}
	
	public boolean isCorrect() {
		return mIsCorrect;
	}

	@Override
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}
		if(!(o instanceof QuizTrigger)) {
			return false;
		}
		QuizTrigger quiz = (QuizTrigger) o;
		// Two quiz triggers are equal only if base equality holds and both record the same
		// correctness. This keeps correct and wrong triggers for one UUID distinct when lists use
		// contains.
		return super.equals(o) && quiz.mIsCorrect == mIsCorrect;
	}
}
