/*
 * Keeps the running score and multiplier of an outdoor quest from attraction log events.
 * addQuestEvent accepts only quiz-answer and visited events. A visit scores a flat 20, once per
 * distinct event. A quiz answer scores by how many matching answers came before it, and may raise
 * the multiplier. Each accepted event is stored as an Entry with its score delta, which the
 * per-child query sums. Each change to the total, including reset, is pushed to the listener with
 * the new total, the delta and the multiplier.
 */
package travel.opas.client.playback.quest.outdoor;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.core2.v1_2.ITriggerZone;

import travel.opas.client.playback.db.QuestPlaybackLogEvent;
import travel.opas.client.util.Log;

public class OutdoorQuestScoreCounter {
    private static final String LOG_TAG = OutdoorQuestScoreCounter.class.getSimpleName();
    private int mScores;
    /**
     * Starts at 1 and rises by one for each first-try correct answer on a segment-opening or
     * quest-closing quiz until reset; it is reported to the listener but not applied to mScores
     * here.
     */
    private int mMultiplyer = 1;
    /**
     * Stored events in arrival order, including wrong answers worth 0; attempt counts and
     * duplicate checks scan it linearly.
     */
    private LinkedList<Entry> mEvents = new LinkedList<Entry>();
    private IOutdoorQuestScoreCounterListener mListener;

    public OutdoorQuestScoreCounter(IOutdoorQuestScoreCounterListener listener) {
        this.mListener = listener;
    }

    /**
     * Counts stored entries whose event compares equal to the given one, using the same match that
     * addQuizEvent uses to count attempts.
     */
    public int getEventCount(QuestPlaybackLogEvent event) {
        int counter = 0;
        for (Entry entry : mEvents) {
            if (entry.mEvent.compare(event)) {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Returns the points added, or 0 when the event is rejected, is a duplicate visit, or is a
     * wrong answer that earns nothing; questCloseEvent is read only for correct quiz answers.
     */
    public int addQuestEvent(QuestPlaybackLogEvent event, boolean openSegmentEvent, boolean questCloseEvent) {
        int addedScores = 0;
        if (QuestPlaybackLogEvent.isQuestEvent(event)) {
            if (!QuestPlaybackLogEvent.isTouristAttractionQuizAnswerEvent(event) && !QuestPlaybackLogEvent.isTouristAttractionVisitedEvent(event)) {
                Log.w(LOG_TAG, "event is not counted since has an unexpected type, event=%s", event.toString());
            } else {
                if (QuestPlaybackLogEvent.isTouristAttractionQuizAnswerEvent(event)) {
                    addedScores = addQuizEvent(event, openSegmentEvent, questCloseEvent);
                } else if (!contains(event)) {
                    addedScores = addZoneEvent(event, openSegmentEvent);
                } else {
                    Log.w(LOG_TAG, "the same event already exists, event=%s", event.toString());
                }
            }
        } else {
            Log.w(LOG_TAG, "event is not a quest event, event=%s", event.toString());
        }

        return addedScores;
    }

    private int addZoneEvent(QuestPlaybackLogEvent event, boolean openSegmentEvent) {
        Log.d(LOG_TAG, "Add zone event %s", event);
        // A flat 20 regardless of flags, the same 20 that getChildMaxScore allows for a child with
        // zones.
        int addedScores = 20;
        mScores += addedScores;
        Entry entry = new Entry(event, openSegmentEvent, addedScores);
        mEvents.add(entry);
        notifyListener(addedScores);
        return addedScores;
    }

    private int addQuizEvent(QuestPlaybackLogEvent event, boolean openSegmentEvent, boolean questCloseEvent) {
        Log.d(LOG_TAG, "Add quiz event %s", event);
        int result = 0;
        if (QuestPlaybackLogEvent.getTouristAttractionQuizAnsweredCorrectFlag(event)) {
            Log.d(LOG_TAG, "Answer is correct");
            // Starts at 1 and adds every earlier matching entry, wrong answers included; for
            // example, two earlier wrong answers make this attempt 3, worth 30.
            int attempts = 1;
            for (Entry entry : mEvents) {
                if (entry.mEvent.compare(event)) {
                    attempts += 1;
                }
            }

            switch (attempts) {
            case 1:
                // the very first try gives the most points
                result = 50;
                break;
            case 2:
                result = 40;
                break;
            case 3:
                result = 30;
                break;
            default:
                // the fourth and later tries give the fewest points
                result = 20;

            }

            mScores += result;

            Log.d(LOG_TAG, "Scores increased, diff=%s attempt=%s", Integer.toString(result), Integer.toString(attempts));

            // Only a first-try correct answer on a segment-opening or quest-closing quiz raises
            // the multiplier; later correct answers still score but leave it unchanged.
            if (openSegmentEvent || questCloseEvent) {
                if (attempts == 1) {
                    mMultiplyer += 1;
                    Log.d(LOG_TAG, "The multiplyer is incremented since the openSegmentEvent or questCloseEvent is true and this is the first attempt");
                }
            }

            // Stored after counting, so this answer counts as a prior attempt for any later
            // matching event.
            Entry entry = new Entry(event, openSegmentEvent, result);
            mEvents.add(entry);
            notifyListener(result);
        } else {
            // A wrong answer earns 20 only on a segment-opening quiz; otherwise it adds 0 and no
            // listener call is made, yet it is stored and counts as an attempt.
            if (openSegmentEvent) {
                result = 20;
                mScores += result;
                Log.d(LOG_TAG, "answer is incorrect but openSegmentEvent==true, add %s points, not changing the multiplyer", Integer.toString(result));
                Entry entry = new Entry(event, openSegmentEvent, result);
                mEvents.add(entry);
                notifyListener(result);
            } else {
                Log.d(LOG_TAG, "answer is incorrect and openSegmentEvent==false, just store it");
                Entry entry = new Entry(event, openSegmentEvent, 0);
                mEvents.add(entry);
            }
        }

        return result;

    }

    private boolean contains(QuestPlaybackLogEvent event) {
        for (Entry entry : mEvents) {
            if (entry.mEvent.compare(event)) {
                return true;
            }
        }
        return false;
    }

    public int getScores() {
        return mScores;
    }

    /**
     * Sums stored deltas for entries whose uuid matches a given one ignoring case, filtered by
     * kind; a uuid listed twice is counted twice. Example: a visit (20) and a second-try answer
     * (40) give 60 with both flags, and 20 with only countVisitedZones.
     */
    public int getScores(String[] uuids, boolean countAnsweredQuiz, boolean countVisitedZones) {
        int counter = 0;
        for (String uuid : uuids) {
            for (Entry entry : mEvents) {
                if (entry.getUuid().equalsIgnoreCase(uuid)) {
                    if (QuestPlaybackLogEvent.isTouristAttractionVisitedEvent(entry.mEvent) && countVisitedZones) {
                        counter += entry.mScoresDiff;
                    } else if (QuestPlaybackLogEvent.isTouristAttractionQuizAnswerEvent(entry.mEvent) && countAnsweredQuiz) {
                        counter += entry.mScoresDiff;
                    }
                }

            }
        }
        return counter;
    }

    /**
     * The best case for one child is 50 for a quiz answered on the first try plus 20 if it has any
     * trigger zone, so at most 70.
     */
    public int getChildMaxScore(IMTGObject child) {
        int result = 0;
        IQuiz quiz = child.getFirstContent().getQuiz();
        List<ITriggerZone> zones = child.getTriggerZones();
        if (quiz != null) {
            result += 50;
        }
        if (zones != null && !zones.isEmpty()) {
            result += 20;
        }

        return result;
    }

    public int getMultiplyer() {
        return mMultiplyer;
    }

    /**
     * Immutable record of one stored event and the points it added.
     */
    private static class Entry {
        public final QuestPlaybackLogEvent mEvent;
        public final int mScoresDiff;
        public final boolean mSegmentOpen;

        public Entry(QuestPlaybackLogEvent event, boolean openSegment, int scoresDiff) {
            this.mEvent = event;
            this.mSegmentOpen = openSegment;
            this.mScoresDiff = scoresDiff;
        }

        /**
         * Picks the uuid accessor by event kind; since only quiz-answer and visited events are
         * ever stored, the else branch means a visit.
         */
        public String getUuid() {
            if (QuestPlaybackLogEvent.isTouristAttractionQuizAnswerEvent(mEvent)) {
                return QuestPlaybackLogEvent.getTouristAttractionQuizAnsweredUuid(mEvent);
            } else {
                return QuestPlaybackLogEvent.getTouristAttractionVisitedUuid(mEvent);
            }
        }

    }

    public interface IOutdoorQuestScoreCounterListener {
        public void onQuestScoresUpdate(int scores, int diff, int multiplyer);
    }

    /**
     * Notifies with a negative delta equal to the old total, so 120 points become a diff of -120
     * and listeners can apply the change as a delta.
     */
    public void reset() {
        Log.d(LOG_TAG, "Reset called");
        int diff = -mScores;
        mScores = 0;
        mMultiplyer = 1;
        mEvents.clear();
        notifyListener(diff);

    }

    /**
     * Called after mScores and mMultiplyer are updated, so the listener sees the final values; a
     * null listener just skips the call.
     */
    private void notifyListener(int diff) {
        if (mListener != null) {
            Log.d(LOG_TAG, "Notify listeners about new scores state, scores=%s diff=%s multiplyer=%s", Integer.toString(mScores),
                    Integer.toString(diff), Integer.toString(mMultiplyer));
            mListener.onQuestScoresUpdate(mScores, diff, mMultiplyer);
        }
    }

}
