/*
 * Declares what a bound outdoor quest playback group offers its clients. It answers queries about
 * the total and per-child scores, quiz answers and attempts, visited children and segment state.
 * It also registers three listener kinds: score and completion events, notification-bar prompts,
 * and segment changes. It extends the generic group binder, which supplies the group listener used
 * by OutdoorQuestPlaybackClient. That client registers these listeners in registerListeners and
 * removes them in unregisterListeners.
 */
package travel.opas.client.playback.quest.outdoor;

import java.util.List;

import org.tellevik.core2.v1_2.IQuestSegment;

import travel.opas.client.playback.IPlaybackGroupBinder;

/**
 * Binder for outdoor quest playback group
 */
public interface IOutdoorQuestBinder extends IPlaybackGroupBinder {
    public boolean childHasQuestCloseQuiz(String uuid);

    public boolean childHasQuestCloseZones(String uuid);

    public boolean childHasSegmentOpenQuiz(String uuid, boolean checkOpenSegment, boolean checkWasActive);

    public boolean childHasSegmentOpenZones(String uuid);

    public int getScores();

    public int getMaxScores();

    public String[] getChildrenVisited();

    public String[] getChildrenQuizAnswered();

    public String getQuizCorrectAnswer(String uuid);

    public int getQuizAnswerAttempts(String uuid);

    public IQuestSegment getActiveSegment();

    public List<IQuestSegment> getCompletedSegments();

    public int getScoresMultiplier();

    public int getChildMaxScores(String uuid);

    public void cancelNotifications();

    public void registerQuestPlaybackListener(IOutdoorQuestPlaybackListener listener);

    public void unregisterQuestPlaybackListener(IOutdoorQuestPlaybackListener listener);

    public void registerQuestNotificationsListener(IOutdoorQuestPlaybackNotificationsListener listener);

    public void unregisterQuestNotificationsListener(IOutdoorQuestPlaybackNotificationsListener listener);

    /**
     * The throws clause names an unchecked exception, so the compiler does not force handling, yet
     * callers must still expect it for a segment number the binder rejects.
     */
    public SegmentState getSegmentState(int number) throws IllegalArgumentException;

    public void registerQuestSegmentsListener(IOutdoorQuestSegmentsListener listener);

    public void unregisterQuestSegmentsListener(IOutdoorQuestSegmentsListener listener);

    public SegmentState getChildSegmentState(String uuid);

    /**
     * The two flags pick which kinds of points are summed over the given children, quiz answers
     * and zone visits; OutdoorQuestScoreCounter.getScores(uuids, countAnsweredQuiz,
     * countVisitedZones) takes the same shape of arguments.
     */
    public int getChildrenScores(String[] children, boolean withQuizes, boolean withZones);

    public int getSegmentScores(int number);

    /**
     * OutdoorQuestPlaybackClient registers one of these for every non-null binder, and
     * OutdoorQuestPlaybackListenerAdapter gives empty defaults for it.
     */
    public interface IOutdoorQuestPlaybackListener {

        /**
         * the callback is called when new scores added to the quest
         * 
         * @param binder
         * @param scores
         *            - the total quest scores
         * @param scoresDiff
         *            - the difference between new total scores and previous total scores
         */
        public void onQuestScoresUpdate(IOutdoorQuestBinder binder, int scores, int scoresDiff, int multiplier);

        /**
         * isComplete is passed as a flag, so an implementation must handle a call where it is
         * false; the token is passed through unchanged by OutdoorQuestPlaybackClient.
         */
        public void onQuestComplete(IOutdoorQuestBinder binder, boolean isComplete, long questCompleteToken);
    }

    /**
     * Separate from the playback listener: each callback gets the current scores, the two
     * attraction callbacks also get a title, and each returns an int to the binder.
     */
    public interface IOutdoorQuestPlaybackNotificationsListener {

        /**
         * the callback is called when the quest needs an attention in the notification bar
         * 
         * @param binder
         * @param scores
         */
        public int onQuizAnsweredNotification(IOutdoorQuestBinder binder, int scores);

        public int onAnswerQuizNotification(IOutdoorQuestBinder binder, int scores);

        public int onOpenSegmentNotification(IOutdoorQuestBinder binder, int scores);

        public int onQuestCompletedNotification(IOutdoorQuestBinder binder, int scores);

        public int onVisitTANotification(IOutdoorQuestBinder binder, int scores, String title);

        public int onHiddenTADiscoveredNotification(IOutdoorQuestBinder binder, int scores, String title);

    }

    /**
     * Returned by getSegmentState and getChildSegmentState and carried by the segments listener.
     */
    public enum SegmentState {
        INACTIVE, ACTIVE, COMPLETE
    }

    /**
     * OutdoorQuestPlaybackClient registers this only when its notifyQuestSegmentsStateChanges
     * constructor flag is true.
     */
    public interface IOutdoorQuestSegmentsListener {
        /**
         * The segment-change token accompanies every segment state change.
         */
        public void onQuestSegmentUpdate(IOutdoorQuestBinder binder, IQuestSegment segment, SegmentState segmentState, long segmentChangedToken);
    }

}
