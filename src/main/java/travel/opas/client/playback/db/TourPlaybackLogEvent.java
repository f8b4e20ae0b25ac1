/*
 * Tour playback events carry owner code 0, matching case 0 in PlaybackLogManager.loadRecords. The
 * layout is the same as quest events, plus type 5 for tour completion, which stores the tour uuid
 * in custom2 and leaves custom1 null. Factory methods build events, and static helpers classify
 * them and read their fields. compareField1 returns true and compareField2 false.
 */
package travel.opas.client.playback.db;

/**
 * Tour Log events are:
 * Type	Event				Custom1				Custom2
 * -------------------------------------------------------------------
 *  0   Start the tour 		null				null
 *  1	Played Site			uuid				null
 *  2   Played Audio		uuid				null
 *  3	Played Video		uuid				null
 *  4   Answered Quiz		uuid				correct flag;answer
 *  5   Completed tour		null				tour uuid
 *
 */
public class TourPlaybackLogEvent extends APlaybackLogEvent {
	public TourPlaybackLogEvent(int type, String custom1, String custom2) {
		// Timestamp is fixed at 0, and loadRecords rebuilds tour events with this three-argument
		// constructor.
		super(0, type, custom1, custom2, 0);
	}
	
	@Override
	protected boolean compareField1() {
		return true;
	}

	@Override
	protected boolean compareField2() {
		return false;
	}
	
	public static TourPlaybackLogEvent createStartTourEvent() {
		return new TourPlaybackLogEvent(0, null, null);
	}
	
	public static TourPlaybackLogEvent createTouristAttractionPlayedEvent(String touristAttractionUuid) {
		return new TourPlaybackLogEvent(1, touristAttractionUuid, null);
	}
	
	public static TourPlaybackLogEvent createTouristAttractionAudioPlayedEvent(String touristAttractionUuid) {
		return new TourPlaybackLogEvent(2, touristAttractionUuid, null);
	}
	
	public static TourPlaybackLogEvent createTouristAttractionVideoPlayedEvent(String touristAttractionUuid) {
		return new TourPlaybackLogEvent(3, touristAttractionUuid, null);
	}
	
	public static TourPlaybackLogEvent createTouristAttractionQuizAnswerEvent(String touristAttractionUuid, boolean rightAnswer, String typedAnswer) {
		// Packs the answer as "flag;text", for example "false;Rome"; the quiz getters split it
		// again.
		return new TourPlaybackLogEvent(4, touristAttractionUuid, Boolean.toString(rightAnswer) + ";" + typedAnswer);
	}	
	
	public static TourPlaybackLogEvent createTourCompletedEvent(String tourUuid) {
		// Unlike other types, the uuid goes into custom2.
		return new TourPlaybackLogEvent(5, null, tourUuid);
	}	
	
	/**
	 * Example: "false;Rome" gives "false", result false. A type 5 event has no ';' in custom2, so
	 * the tour uuid itself is parsed and gives false.
	 */
	public static boolean getTouristAttractionQuizAnsweredCorrectFlag(APlaybackLogEvent event) {
		int i = event.mCustom2.indexOf(';');
		String s = i > 0 ? event.mCustom2.substring(0, event.mCustom2.indexOf(';')) : event.mCustom2;
		return Boolean.parseBoolean(s);		
	}
	
	public static boolean isTourEvent(APlaybackLogEvent event) {
		return event.mOwner == 0;  
	}
	
	/**
	 * Matches on type alone; a quest event of type 1 passes too, so pair it with isTourEvent.
	 */
	public static boolean isTouristAttractionPlayedEvent(APlaybackLogEvent event) {
		return event.mType == 1;
	}
	
	public static String getTouristAttractionPlayedUuid(APlaybackLogEvent event) {
		return event.mCustom1;
	}	
}
