/*
 * Builds owner-2 playback log events with one type code per action: 0 for audio played, 1 for
 * visited, 2 for video played and 3 for quiz answered. The item uuid goes in the first custom
 * field, and for quiz answers the answer goes in the second.
 */
package travel.opas.client.playback.db;

public class FreeWalkingLogEvent extends APlaybackLogEvent {


    protected FreeWalkingLogEvent(int type, String custom1, String custom2, long timestamp) {
        super(2, type, custom1, custom2, timestamp);
    }

    public static FreeWalkingLogEvent createAudioPlayedEvent(String uuid, long timestamp) {
        return new FreeWalkingLogEvent(0, uuid, null, timestamp);
    }


    public static FreeWalkingLogEvent createVisitedEvent(String uuid, long timestamp) {
        return new FreeWalkingLogEvent(1, uuid, null, timestamp);
    }

    public static FreeWalkingLogEvent createVideoPlayedEvent(String uuid, long timestamp) {
        return new FreeWalkingLogEvent(2, uuid, null, timestamp);
    }

    public static FreeWalkingLogEvent createQuizAnsweredEvent(String uuid, String answer, long timestamp) {
        return new FreeWalkingLogEvent(3, uuid, answer, timestamp);
    }

    // we compare only first string
    @Override
    protected boolean compareField1() {
        return true;
    }

    @Override
    protected boolean compareField2() {
        // Because the second field is left out, a lookup matches on owner, type and uuid, whatever
        // answer was stored.
        return false;
    }

}
