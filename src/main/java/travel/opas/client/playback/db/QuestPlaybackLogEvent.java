/*
 * Quest playback events carry owner code 1, matching case 1 in PlaybackLogManager.loadRecords.
 * Factory methods build each event type from the table below. Static helpers read fields back from
 * any APlaybackLogEvent. custom1 holds the attraction uuid. A quiz answer is packed into custom2
 * as "flag;text" and split again by the two quiz getters. compareField1 returns true and
 * compareField2 false.
 */
package travel.opas.client.playback.db;

/**
 * Quest Log events are:
 * Type	Event				Custom1				Custom2
 * -------------------------------------------------------------------
 *  0   Start the quest 	null				null
 *  1	Visited Site		uuid				null
 *  2   Played Audio		uuid				null
 *  3	Played Video		uuid				null
 *  4   Answered Quiz		uuid				correct flag;answer
 *
 */
public class QuestPlaybackLogEvent extends APlaybackLogEvent {
	public QuestPlaybackLogEvent(int type, String custom1, String custom2) {
		// Timestamp is fixed at 0; quest events are rebuilt from the database without updated_at.
		super(1, type, custom1, custom2, 0);
	}
	
	@Override
	protected boolean compareField1() {
		return true;
	}

	@Override
	protected boolean compareField2() {
		return false;
	}
	
	public static QuestPlaybackLogEvent createStartQuestEvent() {
		return new QuestPlaybackLogEvent(0, null, null);
	}
	
	public static QuestPlaybackLogEvent createTouristAttractionVisitedEvent(String touristAttractionUuid) {
		return new QuestPlaybackLogEvent(1, touristAttractionUuid, null);
	}
	
	public static QuestPlaybackLogEvent createTouristAttractionAudioPlayedEvent(String touristAttractionUuid) {
		return new QuestPlaybackLogEvent(2, touristAttractionUuid, null);
	}
	
	public static QuestPlaybackLogEvent createTouristAttractionVideoPlayedEvent(String touristAttractionUuid) {
		return new QuestPlaybackLogEvent(3, touristAttractionUuid, null);
	}
	
	public static QuestPlaybackLogEvent createTouristAttractionQuizAnswerEvent(String touristAttractionUuid, boolean correct, String typedText) {
		// Example: correct true and typedText "Paris" store "true;Paris"; a null typedText stores
		// "true;null" through string concatenation.
		return new QuestPlaybackLogEvent(4, touristAttractionUuid, Boolean.toString(correct) + ";" + typedText);
	}	
	
	public static boolean isQuestEvent(APlaybackLogEvent event) {
		return event.mOwner == 1;  
	}
	
	/**
	 * Checks the type only, so a tour event of type 1 also matches; combine with isQuestEvent to
	 * restrict to quests.
	 */
	public static boolean isTouristAttractionVisitedEvent(APlaybackLogEvent event) {
		return event.mType == 1;
	}
	
	public static String getTouristAttractionVisitedUuid(APlaybackLogEvent event) {
		return event.mCustom1;
	}
	
	public static boolean isTouristAttractionQuizAnswerEvent(APlaybackLogEvent event) {
		return event.mType == 4;
	}
	
	public static String getTouristAttractionQuizAnsweredUuid(APlaybackLogEvent event) {
		return event.mCustom1;
	}
	
	/**
	 * Example: "true;Paris" gives i = 4, s = "true", result true. Without ';' the whole string is
	 * parsed, and parseBoolean returns true only for "true" in any case. custom2 must be non-null.
	 */
	public static boolean getTouristAttractionQuizAnsweredCorrectFlag(APlaybackLogEvent event) {
		int i = event.mCustom2.indexOf(';');
		String s = i > 0 ? event.mCustom2.substring(0, event.mCustom2.indexOf(';')) : event.mCustom2;
		return Boolean.parseBoolean(s);
	}
	
	/**
	 * Example: "true;Paris" gives "Paris", and "true;" gives an empty string. No ';', or a ';' at
	 * index 0, gives null because the test is > 0.
	 */
	public static String getTouristAttractionQuizAnswer(APlaybackLogEvent event) {
		return event.mCustom2.indexOf(';') > 0 ? event.mCustom2.substring(event.mCustom2.indexOf(';') + 1, event.mCustom2.length()) : null;
	}
}
