/*
 * Plays an outdoor quest as a group of child playbacks: a TriggerManager owned here is polled on a
 * Handler, and each trigger it picks is pushed onto a stack and started through a PlaybackManager
 * whose pool holds the live child playbacks. Progress events (quest start, visits, quiz answers,
 * audio and video played) go into a PlaybackLog; initialization replays that log to restore scores
 * in OutdoorQuestScoreCounter and consume used triggers, and reset clears it. Zone visits found
 * while polling and quiz answers arriving as local broadcasts both add log events, update scores
 * and raise notifications that registered notification listeners may take over. The TriggerManager
 * reports segment and completion changes through onNewQuestSegmentState, which marks the quest
 * complete and stops it once no child playback remains on the stack. PlaybackManager callbacks,
 * which log played media and keep the stack in step with destroyed playbacks, are registered only
 * when the background init task finishes.
 */
package travel.opas.client.playback.quest.outdoor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMap;
import org.tellevik.core2.v1_2.IQuestSegment;
import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.location.mock.MockLocationService;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.quizresults.UrisModelQuizResults;

import travel.opas.client.data.quiz.QuizResultDeleteAsyncTask;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.model.quizresults.download.ModelQuizResultsDownloadProvider;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.APlaybackGroup;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackInitTask;
import travel.opas.client.playback.PlaybackManager;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.db.APlaybackLogEvent;
import travel.opas.client.playback.db.PlaybackLog;
import travel.opas.client.playback.db.QuestPlaybackLogEvent;
import travel.opas.client.playback.media.MediaPlayerManager;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.playback.single.SinglePlayback;
import travel.opas.client.playback.task.SoundTask;
import travel.opas.client.playback.tour.TourPlaybackPool;
import travel.opas.client.playback.tour.TourPriorities;
import travel.opas.client.playback.trigger.ExternalTrigger;
import travel.opas.client.playback.trigger.QuestTriggerGroup;
import travel.opas.client.playback.trigger.QuizTrigger;
import travel.opas.client.playback.trigger.SimpleTriggerGroup;
import travel.opas.client.playback.trigger.TouristAttractionTrigger;
import travel.opas.client.playback.trigger.Trigger;
import travel.opas.client.playback.trigger.TriggerManager;
import travel.opas.client.playback.video.VideoPlayback;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.util.LocationMonitor;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Implements the outdoor quest playback. The trigger manager is polled periodically, the triggers being played are kept
 * in a stack and the quest progress (visits, quiz answers, played media) is tracked in the playback log.
 */
public class OutdoorQuestPlayback extends APlaybackGroup implements IOutdoorQuestBinder, TriggerManager.IQuestNextStateListener,
        PlaybackManager.IPlaybackManagerListener, OutdoorQuestScoreCounter.IOutdoorQuestScoreCounterListener {
    private static final String LOG_TAG = OutdoorQuestPlayback.class.getSimpleName();

    /**
     * The one runnable that drives polling; schedule() removes any pending post before posting
     * again, so at most one poll is queued on mFgHandler at a time.
     */
    private final PollRunnable mPollRunnable = new PollRunnable();
    /**
     * Per-instance prefix put in front of every log message so the messages of several quests can
     * be told apart.
     */
    private final String mLogTag;

    private PlaybackManager mPlaybackManager;
    private TriggerManager mTriggerManager;
    private PlaybackLog mPlaybackLog;
    /**
     * Shared with mPlaybackManager, which is built on it; registerGroupPlaybackListener replays
     * its contents, getCurrentSinglePlaybackBinder reads its top and isChildPlaying searches it.
     */
    private TourPlaybackPool mPlaybackPool;
    /**
     * Set only in onNewQuestSegmentState and cleared only in reset; onPlaying refuses to start a
     * complete quest and removeDescriptorFromTheStack stops the quest when it is set.
     */
    private boolean mIsCompleted;
    /**
     * Taken each time playing starts, so the duration reported by onStopped covers only the latest
     * run; a value of 0 makes onStopped report no duration.
     */
    private long mQuestStartTimestamp;
    private LocationMonitor mLocationMonitor;
    /**
     * Read by pollTriggers: when it is non-null and the call state is not idle, the newly chosen
     * trigger is postponed instead of started.
     */
    private TelephonyManager mTelephonyMgr;
    private OutdoorQuestScoreCounter mOutdoorQuestScoreCounter;
    private QuestPlaybackNotificationManager mQuestPlaybackNotificationManager;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the playback; all polling runs there.
     */
    private Handler mFgHandler = new Handler();
    /**
     * Copy-on-write lists let a listener unregister from inside a callback without breaking the
     * loop that is notifying it.
     */
    private List<IPlaybackGroupBinder.IPlaybackGroupListener> mGroupListeners = new CopyOnWriteArrayList<>();
    private List<IOutdoorQuestBinder.IOutdoorQuestPlaybackListener> mQuestListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<IOutdoorQuestBinder.IOutdoorQuestSegmentsListener> mSegmentsListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<IOutdoorQuestPlaybackNotificationsListener> mNotificationsListeners = new CopyOnWriteArrayList<>();
    /**
     * Triggers whose playbacks are active, the top being the current one. Entries are pushed by
     * playChild and pollTriggers, taken off by removeDescriptorFromTheStack and
     * destroyStackPartly, and the whole stack is passed to TriggerManager.poll.
     */
    private Stack<Trigger> mStack = new Stack<>();
    /**
     * FIFO of sound tasks; only the head is executing, and each task's completion callback starts
     * the next one.
     */
    private LinkedList<QuestSoundTask> mSoundQueue = new LinkedList<>();
    /**
     * A single instance is registered on every child playback created by mPlaybackManager and
     * unregisters itself when that playback reaches DESTROYED.
     */
    private DestroyListener mDestroyListener = new DestroyListener();
    /**
     * Reused on every poll: cleared first, filled with zone triggers consumed for manually started
     * playbacks, handed to TriggerManager.poll, and afterwards each zone trigger left in it is
     * processed as a visit.
     */
    private LinkedList<Trigger> mRaisedTriggers = new LinkedList<>();
    /**
     * Refreshed by notifyOnComplete and sent with each completion callback, so the immediate
     * callback given to a newly registered listener carries the same token as the last broadcast
     * change.
     */
    private long mQuestCompleteToken = System.nanoTime();
    /**
     * Refreshed by notifySegmentListeners; registerQuestSegmentsListener replays the active
     * segment with the current value of this token.
     */
    private long mSegmentChangeToken = System.nanoTime();
    /**
     * Segments reported COMPLETE, kept free of duplicates by onNewQuestSegmentState;
     * getCompletedSegments hands out a copy and reset clears it.
     */
    private LinkedList<IQuestSegment> mCompletedSegments = new LinkedList<>();
    /**
     * True only while reset() runs; removeDescriptorFromTheStack checks it so tearing down the
     * stack during a reset never moves the quest to STOPPED.
     */
    private boolean mResetting;
    /**
     * True only while destroyStack() runs. destroyStack removes each descriptor from the stack
     * itself before destroying it, so this flag stops DestroyListener from trying to remove it a
     * second time.
     */
    private boolean mDestroyingStack;

    /**
     * Only wires the collaborators together; triggers and log contents are loaded later by onInit
     * on a background executor.
     */
    public OutdoorQuestPlayback(Context context, MediaPlayerManager mediaPlayerManager, PlaybackDescriptor descriptor, IMTGObject mtgObject, Trigger initialTrigger)
            throws IllegalArgumentException {
        super(context, descriptor, mtgObject, initialTrigger, true);

        mLogTag = getLogTag();
        mPlaybackPool = new TourPlaybackPool(mLogTag);

        // The pool is handed to the manager, so playbacks the manager creates are the ones this
        // class later finds in mPlaybackPool.
        mPlaybackManager = new PlaybackManager(context, mediaPlayerManager, mPlaybackPool, LOG_TAG + mLogTag);
        mTriggerManager = new TriggerManager(context, mPlaybackManager);
        // Segment state changes and quest completion come back through onNewQuestSegmentState.
        mTriggerManager.setQuestNextStateListener(this);

        // The log is identified by the quest uuid, the language and the quest object's hash, and
        // is loaded in onInit.
        mPlaybackLog = new PlaybackLog(context, descriptor.mUuid, descriptor.mLanguage, mtgObject.getHash());
        mTelephonyMgr = null;

        mOutdoorQuestScoreCounter = new OutdoorQuestScoreCounter(this);
        mQuestPlaybackNotificationManager = new QuestPlaybackNotificationManager(this, mContext);

        // Started in onPlaying and stopped in onStopped and onDestroyed.
        mLocationMonitor = new LocationMonitor(context, 10 * 60000).withLogReporter();
    }

    @Override
    protected void onInit(APlayback.OnInitializationCompleteListener listener) {
        // Runs a PlaybackInitTask on INIT_POOL_EXECUTOR: doInBackground rebuilds triggers, log and
        // scores off the calling thread, and onPostExecute reports the result to the listener.
        Log.d(LOG_TAG, "%s onInit called", mLogTag);

        new PlaybackInitTask(listener) {
            // Set when a quiz answer in the log has no matching row in the stored quiz results;
            // onPostExecute then resets the whole quest.
            private boolean mResetAfterInit;

            @Override
            protected PlaybackError doInBackground(Void... parameters) {
                Log.d(LOG_TAG, "%s Background initialization started", mLogTag);

                Models.mInstance.ensureInitialized();

                Model1_2 model = Models.ensureModelDefault(Model1_2.class);
                RequestBuilderModel1_2 rmodel = new RequestBuilderModel1_2(mContext);
                String currentAuthority = rmodel.getCurrentAuthority();
                // Content uri of the quest itself; it is the context uri used to look up stored
                // quiz results and the base from which quiz uris are rebuilt below.
                String contextUri = getMtgObject().getFirstContent().getUri();

                // 1. Create the triggers
                mTriggerManager.createTriggers(mContent, mQuestPlaybackNotificationManager);

                // 2. Read the log
                mPlaybackLog.load(1);

                // 3. Replay the logged events: restore the scores and consume the triggers
                for (APlaybackLogEvent event : mPlaybackLog.getEvents()) {
                    // Events that are not quest events are skipped; only visits and quiz answers
                    // change scores and triggers here.
                    if (QuestPlaybackLogEvent.isQuestEvent(event)) {
                        // Answered quiz or visited TA
                        if (QuestPlaybackLogEvent.isTouristAttractionVisitedEvent(event)) {
                            String uuid = QuestPlaybackLogEvent.getTouristAttractionVisitedUuid(event);
                            if (uuid != null) {
                                IMTGObject object = findChild(uuid);
                                // Scores are restored only for children that are tourist
                                // attractions, but the triggers for the uuid are consumed whenever
                                // the uuid is present, even if no child matches it.
                                if (object != null && object.isTA()) {
                                    boolean hasSegmentOpenZones = childHasSegmentOpenZones(uuid);
                                    boolean hasQuestCompleteZones = childHasQuestCloseZones(uuid);
                                    mOutdoorQuestScoreCounter.addQuestEvent((QuestPlaybackLogEvent) event, hasSegmentOpenZones, hasQuestCompleteZones);
                                }

                                // The SINGLE-mode trigger of the child is consumed together with
                                // its non-geo triggers, the same pair that is consumed when a
                                // playback fails in onNewPlaybackError.
                                mTriggerManager.consumeTrigger(uuid, PlaybackDescriptor.PlaybackMode.SINGLE);
                                mTriggerManager.consumeNonGeoTriggers(uuid);
                            } else {
                                Log.e(LOG_TAG, "%s Corrupted event=%s", mLogTag, event);
                            }
                        } else if (QuestPlaybackLogEvent.isTouristAttractionQuizAnswerEvent(event)) {
                            String uuid = QuestPlaybackLogEvent.getTouristAttractionQuizAnsweredUuid(event);
                            // The correctness flag is taken from the logged event, not recomputed
                            // against the quiz, so the restored score matches what was counted
                            // when the answer arrived.
                            boolean correctAnswer = QuestPlaybackLogEvent.getTouristAttractionQuizAnsweredCorrectFlag(event);
                            if (uuid != null) {
                                IMTGObject child = findChild(uuid);
                                if (child != null && child.isTA()) {
                                    // Check the quiz consistency
                                    String language = child.getFirstContent().getLanguage();
                                    // Built with the model's scheme and the current authority,
                                    // which is the object_uri form that checkAnsweredQuiz searches
                                    // for.
                                    String childContext = UrisModel1_2.getContentUri(model.getScheme(), currentAuthority, child.getUuid(), language).toString();
                                    // A logged answer with no stored quiz result means the two
                                    // stores disagree; the whole quest is reset after init rather
                                    // than trusting either one.
                                    if (!checkAnsweredQuiz(contextUri, childContext)) {
                                        Log.e(LOG_TAG, "%s Inconsistency of the quiz for the object %s", mLogTag, child.getFirstContent().getTitle());
                                        mResetAfterInit = true;
                                    }

                                    // A correct answer looks for segment-opening quiz triggers
                                    // marked correct, a wrong answer for those marked not correct,
                                    // by passing (correct, !correct).
                                    boolean hasSegmentOpenQuiz = childHasSegmentOpenQuiz(uuid, correctAnswer, !correctAnswer);
                                    boolean hasQuestCompleteQuiz = childHasQuestCloseQuiz(uuid);
                                    // Scores are restored only while the child's segment is
                                    // ACTIVE; getChildSegmentState returns null when no group
                                    // holds the uuid, which also skips scoring.
                                    if (getChildSegmentState(uuid) == SegmentState.ACTIVE) {
                                        mOutdoorQuestScoreCounter.addQuestEvent((QuestPlaybackLogEvent) event, hasSegmentOpenQuiz, hasQuestCompleteQuiz);
                                    }

                                    // Raise the quiz condition and consume the triggers if the answer is correct or the answer opens the next segment
                                    if (correctAnswer || hasSegmentOpenQuiz) {
                                        // Here the quiz uri reuses the scheme and authority of the
                                        // quest's content uri, unlike childContext above, which
                                        // uses the model scheme and current authority.
                                        Uri quizUri = Uri.parse(contextUri);
                                        quizUri = UrisModel1_2.getQuizUri(quizUri.getScheme(), quizUri.getAuthority(), uuid, language);

                                        String answer = QuestPlaybackLogEvent.getTouristAttractionQuizAnswer(event);
                                        mTriggerManager.raiseQuizCondition(quizUri.toString(), answer);
                                        // Quiz triggers use OUTDOOR_QUEST mode, so this consumes
                                        // the quiz trigger rather than the zone trigger consumed
                                        // for visits.
                                        mTriggerManager.consumeTrigger(uuid, PlaybackDescriptor.PlaybackMode.OUTDOOR_QUEST);
                                        mTriggerManager.consumeNonGeoTriggers(uuid);
                                    }
                                }
                            } else {
                                Log.e(LOG_TAG, "%s Corrupted event=%s", mLogTag, event);
                            }
                        }
                    }
                }

                Log.d(LOG_TAG, "%s Background initialization complete", mLogTag);
                return null;
            }

            // Returns true only when the quiz results provider holds at least one row for this
            // object within this quest; a query failure is logged and counts as no row, which
            // leads to a reset after init.
            private boolean checkAnsweredQuiz(String contextUri, String objectUri) {
                IDataRoot root = null;
                DownloadContentProviderClient dcpc = null;

                try {
                    dcpc = new DownloadContentProviderClient(mContext);
                    root = dcpc.query(UrisModelQuizResults.getQuizResultsUri(), "object_uri = ? AND context_uri = ?", new String[] { objectUri, contextUri });
                } catch (SQLiteException | RemoteException | IOException e) {
                    Log.e(LOG_TAG, e);
                } finally {
                    if (dcpc != null) {
                        // Released in finally so the provider client is freed whether the query
                        // succeeded or threw.
                        dcpc.release();
                    }
                }

                return root != null && root.getListSize() > 0;
            }

            @Override
            protected void onPostExecute(PlaybackError error) {
                // The reset runs before the listener is told, so the listener sees the cleared
                // quest rather than the inconsistent one.
                if (mResetAfterInit) {
                    reset();
                }

                // If the quest was destroyed while the task ran, no PlaybackManager listener is
                // registered and the init listener is not called.
                if (!isDestroyed()) {
                    // Registering only now means callbacks such as onNewPlaybackCreated never
                    // reach a quest whose triggers and log are still loading.
                    mPlaybackManager.registerListener(OutdoorQuestPlayback.this);

                    if (mListener != null) {
                        mListener.onPlaybackInitializationComplete(OutdoorQuestPlayback.this, error);
                    }
                } else {
                    Log.d(LOG_TAG, "%s Initialization complete but the playback is destroyed", mLogTag);
                }
            }
        }.executeOnExecutor(PlaybackInitTask.INIT_POOL_EXECUTOR);

        Log.d(LOG_TAG, "%s onInit complete", mLogTag);
    }

    @Override
    protected void onPlaying(PlaybackState previousState, Bundle transitionExtras) {
        Log.d(LOG_TAG, "%s onPlaying called", mLogTag);
        switch (previousState) {
        case STOPPED:
        case INIT:
            if (!isComplete()) {
                // The start event is written only into an empty log, i.e. the first time the quest
                // is ever played or after a reset.
                if (mPlaybackLog.isEmpty()) {
                    QuestPlaybackLogEvent event = QuestPlaybackLogEvent.createStartQuestEvent();
                    mPlaybackLog.addEvent(event);
                }

                // Track the tour playing
                if (mPlaybackLog.hasEvent(1)) {
                    StatisticHelper.onTourPlaybackEvent(mContext, "Tour Resumed", mMtgObject.getUuid(), mContent.getLanguage(), mContent.getTitle(), isOffline(),
                            "quest");
                } else {
                    StatisticHelper.onTourPlaybackEvent(mContext, "Tour Started", mMtgObject.getUuid(), mContent.getLanguage(), mContent.getTitle(), isOffline(),
                            "quest");
                }

                // Condition sources are enabled before the trigger manager, and polling starts at
                // once with no delay; PollRunnable then repeats it.
                mTriggerManager.enableConditionSources();
                mTriggerManager.enable();
                mPollRunnable.schedule(0);
                mLocationMonitor.start();

                // playChild also accepts the STOPPED state, so a trigger may already be on the
                // stack when playing starts; its playback is restarted here.
                if (!mStack.isEmpty()) {
                    Trigger top = mStack.peek();
                    // Start the top trigger
                    PlaybackDescriptor descriptor = createPlaybackDescriptor(top.getUuid(), mContent.getLanguage(), top.getPlaybackMode());
                    mPlaybackManager.startPlayback(descriptor, null, top, null, false);
                }

                // On resume the route of the last active segment is handed to the mock location
                // service, which startMockLocationService starts only when mock locations are
                // enabled in preferences.
                IQuestSegment lastActiveSegment = mTriggerManager.getLastActiveQuestSegment();
                if (lastActiveSegment != null) {
                    String routeXml = lastActiveSegment.getRoute();
                    if (routeXml != null)
                        startMockLocationService(routeXml);
                }

                // Quiz answers are listened for only while playing; onStopped and onDestroyed
                // unregister the receiver.
                registerQuizesObserver();

                mQuestStartTimestamp = System.currentTimeMillis();
            } else {
                Log.d(LOG_TAG, "%s Quest cannot be started since it's complete", mLogTag);
                // The transition extras are passed on so the STOPPED transition carries the same
                // extras as the rejected start.
                setNewState(PlaybackState.STOPPED, transitionExtras);
            }
            break;
        default:
            Log.e(LOG_TAG, "%s Unexpected previous state " + previousState, mLogTag);
        }

        Log.d(LOG_TAG, "%s onPlaying complete", mLogTag);
    }

    @Override
    protected void onStopped(PlaybackState previousState, Bundle transitionExtras) {
        Log.d(LOG_TAG, "%s onStopped called", mLogTag);
        switch (previousState) {
        case INIT:
            break;
        case PLAYING:
            // Finished and paused stops report the same figures: distinct visited children (0 when
            // none), total children and the time since playing started.
            if (isComplete()) {
                StatisticHelper.onTourPlaybackEvent(mContext, "Tour Finished", mMtgObject.getUuid(), mContent.getLanguage(), mContent.getTitle(), isOffline(),
                        "quest");
                String[] visitedChildren = getChildrenVisited();
                StatisticHelper.onTourStoppedEvent("Tour Finished", mContent.getTitle(), "quest",
                        visitedChildren != null ? visitedChildren.length : 0, mContent.getChildren().size(),
                        mQuestStartTimestamp > 0 ? System.currentTimeMillis() - mQuestStartTimestamp : 0);
            } else {
                StatisticHelper.onTourPlaybackEvent(mContext, "Tour Paused", mMtgObject.getUuid(), mContent.getLanguage(), mContent.getTitle(), isOffline(),
                        "quest");
                String[] visitedChildren = getChildrenVisited();
                StatisticHelper.onTourStoppedEvent("Tour Paused", mContent.getTitle(), "quest",
                        visitedChildren != null ? visitedChildren.length : 0, mContent.getChildren().size(),
                        mQuestStartTimestamp > 0 ? System.currentTimeMillis() - mQuestStartTimestamp : mQuestStartTimestamp);
            }

            // cancel(false) lets a running sound finish but the queue is emptied, so no completion
            // callback can start a further task.
            if (!mSoundQueue.isEmpty()) {
                for (QuestSoundTask task : mSoundQueue) {
                    task.cancel(false);
                }

                mSoundQueue.clear();
            }

            // The stack is torn down before the triggers are disabled, so destroyed playbacks can
            // still consume their triggers through DestroyListener.
            if (!mStack.isEmpty()) {
                destroyStack();
            }

            mLocationMonitor.stop();
            unregisterQuizesObserver();
            mTriggerManager.disable();
            mTriggerManager.disableConditionSources();

            // Flush the log
            mPlaybackLog.flush();

            // Remove the runnable and hide the notification
            mPollRunnable.remove();
            if (canShowNotification()) {
                hideNotification();
            }
            break;
        default:
            Log.e(LOG_TAG, "%s Unexpected previous state " + previousState, mLogTag);
        }

        Log.d(LOG_TAG, "%s onStopped complete", mLogTag);
    }

    @Override
    protected void onDestroyed(PlaybackState previousState, Bundle transitionExtras) {
        Log.d(LOG_TAG, "%s onDestroyed called", mLogTag);

        // Cancel the sound tasks
        if (!mSoundQueue.isEmpty()) {
            for (QuestSoundTask task : mSoundQueue) {
                task.cancel(false);
            }

            mSoundQueue.clear();
        }

        // Quest notifications are cancelled before the log and managers go away.
        cancelNotifications();
        unregisterQuizesObserver();

        // Destroy the playback log
        mPlaybackLog.destroy();

        // Remove the runnable
        mPollRunnable.remove();

        // Disable the trigger manager
        mTriggerManager.disable();
        mTriggerManager.disableConditionSources();

        // Destroy the playback manager
        mPlaybackManager.destroy();

        // Destroy the notification manager
        mQuestPlaybackNotificationManager.destroy();

        // Stop the service
        stopMockLocationService();
        mLocationMonitor.stop();

        if (canShowNotification()) {
            hideNotification();
        }

        Log.d(LOG_TAG, "%s onDestroyed complete", mLogTag);
    }

    @Override
    public boolean onPlaybackAction(String action, String objectUuid, String language) {
        switch (action) {
        case "travel.opas.client.playback.CANCEL_PLAYBACK_ACTION":
            // The descriptor is always SINGLE mode with the quest as parent, so only the audio
            // playback of the child is matched.
            PlaybackDescriptor descriptor = new PlaybackDescriptor(objectUuid, language, mMtgObject.getUuid(), PlaybackDescriptor.PlaybackMode.SINGLE, null);
            if (mPlaybackManager.isPlaying(descriptor) == 0) {
                // For the child destroy method the skipping reason is added
                Bundle completionExtra = new Bundle();
                completionExtra.putString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_COMPLETION_REASON_EXTRA", "Skipped");
                destroyChild(descriptor, completionExtra);

                return true;
            }
            break;

        case "travel.opas.client.playback.START_PLAYBACK_ACTION":
            // The external-call flag is set and no trigger is given, so playChild wraps the child
            // in a new ExternalTrigger.
            Bundle transitionExtras = new Bundle();
            transitionExtras.putBoolean("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_EXTERNAL_CALL", true);
            playChild(new PlaybackDescriptor(objectUuid, language, mMtgObject.getUuid(), PlaybackDescriptor.PlaybackMode.SINGLE, null), null, transitionExtras);
            break;

        case "travel.opas.client.playback.STOP_PLAYBACK_ACTION":
            // A stop aimed at the quest's own uuid is not handled here and falls through to return
            // false.
            if (!mMtgObject.getUuid().equals(objectUuid)) {
                descriptor = new PlaybackDescriptor(objectUuid, language, mMtgObject.getUuid(), PlaybackDescriptor.PlaybackMode.SINGLE, null);
                if (mPlaybackManager.isPlaying(descriptor) == 0) {
                    stopChild(descriptor, null);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Destroys every playback on the stack from the top down. Sound is blocked while this runs,
     * and each descriptor is removed from the stack before its playback is destroyed, with
     * mDestroyingStack keeping DestroyListener from removing it again.
     */
    private void destroyStack() {
        Log.d(LOG_TAG, "%s Destroy stack called", mLogTag);
        mDestroyingStack = true;
        mPlaybackManager.setSoundBlocked(true);

        while (!mStack.isEmpty()) {
            Trigger top = mStack.peek();
            PlaybackDescriptor descriptor = createPlaybackDescriptor(top.getUuid(), mContent.getLanguage(), top.getPlaybackMode());

            removeDescriptorFromTheStack(descriptor);
            mPlaybackManager.destroyPlayback(descriptor, null, null);
        }

        mPlaybackManager.setSoundBlocked(false);
        mDestroyingStack = false;
    }

    /**
     * Destroys playbacks from the top down until the given trigger is on top; passing null
     * destroys all of them, since no entry equals null. Example: stack A, B, C with C on top and
     * trigger A destroys C, then B, and stops with A on top.
     */
    private void destroyStackPartly(Trigger trigger) {
        Log.d(LOG_TAG, "%s Destroy stack partly called", mLogTag);

        if (!mStack.isEmpty()) {
            mPlaybackManager.setSoundBlocked(true);

            // Destroy everything above the given trigger
            while (!mStack.isEmpty()) {
                Trigger top = mStack.peek();
                if (top != trigger) {
                    PlaybackDescriptor descriptor = createPlaybackDescriptor(top.getUuid(), mContent.getLanguage(), top.getPlaybackMode());
                    mPlaybackManager.destroyPlayback(descriptor, null, null);
                    // Non-geo triggers of each destroyed child are consumed so they are not raised
                    // again for a playback that was cut off.
                    mTriggerManager.consumeNonGeoTriggers(descriptor.mUuid);

                    // The trigger is still on the top, remove it manually
                    if (!mStack.isEmpty() && top == mStack.peek()) {
                        Log.w(LOG_TAG, "%s The playback is not removed, perhaps it's been destroyed", mLogTag);
                        mStack.pop();
                    }
                } else {
                    break;
                }
            }

            mPlaybackManager.setSoundBlocked(false);
        } else {
            Log.e(LOG_TAG, "%s Trying to remove triggers from the empty stack", mLogTag);
        }
    }

    @Override
    public boolean canPlayChild(PlaybackDescriptor descriptor) {
        return contains(descriptor) || getDescriptor().mUuid.equals(descriptor.mUuid);
    }

    @Override
    public boolean playChild(PlaybackDescriptor descriptor, Trigger trigger, Bundle transitionExtras) {
        Log.d(LOG_TAG, "%s playChild called, descriptor=%s", mLogTag, descriptor.toString());

        IMTGObject object = findChild(descriptor.mUuid);
        if (object == null) {
            Log.e(LOG_TAG, "%s Child not found, playing aborted", mLogTag);
            return false;
        }

        // If the trigger is already in the stack it's resumed (top) or everything above it is destroyed,
        // otherwise a new playback is added to the stack
        boolean addNewPlayback = false; // Flag that can be used to add a new playback
        Trigger stacked = null;

        if (!mStack.isEmpty()) {
            // Check the same child in the stack
            stacked = findStackTrigger(descriptor.mUuid, descriptor.mPlaybackMode);

            // The trigger is found
            if (stacked != null) {
                Log.d(LOG_TAG, "%s Trigger found in the stack", mLogTag);
                // Check that it is on the top
                if (mStack.peek() == stacked) {
                    // Play the trigger 
                    Log.d(LOG_TAG, "%s It's the top, resume it", mLogTag);
                    mPlaybackManager.startPlayback(descriptor, null, stacked, transitionExtras, false);
                } else {
                    // Destroy everything above the found trigger
                    destroyStackPartly(stacked);
                }
            } else // Trigger was not found
            {
                // mStack.peek() cannot fail here because this branch runs only for a non-empty
                // stack.
                if (descriptor.mPlaybackMode == PlaybackDescriptor.PlaybackMode.VIDEO && mStack.peek().getUuid().equals(descriptor.mUuid)) {
                    // Video can be played above the audio for the current TA. The audio should be paused.
                    Log.d(LOG_TAG, "%s Video playback is going to be played for the current TA,the audio will be paused", mLogTag);
                } else {
                    Log.d(LOG_TAG, "%s Trigger not found in the stack, destroy everything", mLogTag);
                    destroyStackPartly(null);
                }

                addNewPlayback = true;
            }
        } else {
            addNewPlayback = true;
        }

        // Add the trigger to the stack and start the playback
        boolean result = true;

        // Check the state of the tour
        if (getState() == PlaybackState.PLAYING || getState() == PlaybackState.STOPPED) {
            if (addNewPlayback) {
                Log.d(LOG_TAG, "%s Add new playback to the stack", mLogTag);
                // Get the trigger that started the playback
                Trigger playbackTrigger;
                if (trigger == null) {
                    Log.d(LOG_TAG, "%s Create external trigger for the new playback", mLogTag);

                    // When the caller supplies an activation type, it becomes the group of the
                    // external trigger.
                    String group = transitionExtras != null ? transitionExtras.getString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_ACTIVATION_TYPE_EXTRA") : null;
                    if (group != null) {
                        playbackTrigger = new ExternalTrigger(descriptor.mUuid, descriptor.mLanguage, TourPriorities.identifyObjectType(object), descriptor.mPlaybackMode, group);
                    } else {
                        playbackTrigger = new ExternalTrigger(descriptor.mUuid, descriptor.mLanguage, TourPriorities.identifyObjectType(object), descriptor.mPlaybackMode);
                    }
                } else {
                    playbackTrigger = trigger;
                }

                // Add the new trigger 
                mStack.push(playbackTrigger);

                // Start the playback
                mPlaybackManager.startPlayback(descriptor, null, playbackTrigger, transitionExtras, false);
            }
        } else {
            Log.d(LOG_TAG, "%s Tour is not playing anymore, looks like the quest is destroyed, the child playing is rejected", mLogTag);
            result = false;
        }

        Log.d(LOG_TAG, "%s playChild complete, result=%s", mLogTag, result);
        return result;
    }

    @Override
    public void stopChild(PlaybackDescriptor descriptor, Bundle transitionExtras) {
        Log.d(LOG_TAG, "%s stopChild called, descriptor=%s", mLogTag, descriptor.toString());

        mPlaybackManager.stopPlayback(descriptor, transitionExtras);

        Log.d(LOG_TAG, "%s stopChild complete", mLogTag);
    }

    @Override
    public void destroyChild(PlaybackDescriptor descriptor, Bundle transitionExtras) {
        Log.d(LOG_TAG, "%s destroyChild called, descriptor=%s", mLogTag, descriptor.toString());

        mPlaybackManager.destroyPlayback(descriptor, transitionExtras, null);

        Log.d(LOG_TAG, "%s destroyChild complete", mLogTag);
    }

    @Override
    public void reset() {
        Log.d(LOG_TAG, "%s reset called", mLogTag);
        mResetting = true;
        // Clearing completion before destroyStack means removing the top of the stack cannot
        // trigger the stop-on-complete path in removeDescriptorFromTheStack.
        mIsCompleted = false;
        mCompletedSegments.clear();

        StatisticHelper.onTourPlaybackEvent(mContext, "Tour Reset", mMtgObject.getUuid(), mContent.getLanguage(), mContent.getTitle(), isOffline(),
                "quest");

        // Destroy all the playbacks in the stack and cancel the sounds
        destroyStack();
        if (!mSoundQueue.isEmpty()) {
            for (QuestSoundTask task : mSoundQueue) {
                task.cancel(false);
            }

            mSoundQueue.clear();
        }

        // Delete the stored quiz results
        List<APlaybackLogEvent> events = mPlaybackLog.getEvents(4);
        if (!events.isEmpty()) {
            Model1_2 model = Models.ensureModelDefault(Model1_2.class);
            RequestBuilderModel1_2 rmodel = new RequestBuilderModel1_2(mContext);
            String currentAuthority = rmodel.getCurrentAuthority();

            List<String> childUris = new ArrayList<>(events.size());
            for (APlaybackLogEvent event : events) {
                String uuid = QuestPlaybackLogEvent.getTouristAttractionQuizAnsweredUuid(event);
                IMTGObject child = findChild(uuid);
                if (child != null) {
                    Uri quizUri = UrisModel1_2.getQuizUri(model.getScheme(), currentAuthority, uuid, child.getFirstContent().getLanguage());
                    if (!childUris.contains(quizUri.toString())) {
                        childUris.add(quizUri.toString());
                    }
                } else {
                    // A uuid with no matching child is logged and skipped, so its stored results
                    // are left in place.
                    Log.e(LOG_TAG, "%s Resetting has an error, child not found %s", mLogTag, uuid);
                }
            }

            if (!childUris.isEmpty()) {
                String contextUri = mContent.getUri();
                String[] uris = childUris.toArray(new String[childUris.size()]);

                // The deletion runs on AsyncTask's thread pool, and the log is cleared below
                // without waiting for it to finish.
                QuizResultDeleteAsyncTask task = new QuizResultDeleteAsyncTask(mContext, uris, contextUri);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // Then clear the log, triggers and scores 
        mPlaybackLog.clear();
        mTriggerManager.reset();
        mOutdoorQuestScoreCounter.reset();

        // The flag is cleared before notifying, so listeners that start playback again go through
        // the normal stack handling.
        mResetting = false;

        cancelNotifications();
        notifyOnReset();

        Log.d(LOG_TAG, "%s reset complete", mLogTag);
    }

    @Override
    public boolean isComplete() {
        return mIsCompleted;
    }

    @Override
    public int getQuizAnswerAttempts(String uuid) {
        QuestPlaybackLogEvent logEvent = QuestPlaybackLogEvent.createTouristAttractionQuizAnswerEvent(uuid, false, "");
        return mOutdoorQuestScoreCounter.getEventCount(logEvent);
    }

    @Override
    public void registerGroupPlaybackListener(IPlaybackGroupBinder.IPlaybackGroupListener listener) {
        if (!mGroupListeners.contains(listener)) {
            mGroupListeners.add(listener);

            // Need to notify the listener about the current playback
            for (APlayback playback : mPlaybackPool) {
                listener.onNewSinglePlayback(this, playback.getDescriptor(), (ISinglePlaybackBinder) playback.getBinder());
            }
        }
    }

    @Override
    public void unregisterGroupPlaybackListener(IPlaybackGroupBinder.IPlaybackGroupListener listener) {
        mGroupListeners.remove(listener);
    }

    @Override
    public void registerQuestPlaybackListener(IOutdoorQuestBinder.IOutdoorQuestPlaybackListener listener) {
        if (!mQuestListeners.contains(listener)) {
            mQuestListeners.add(listener);
            listener.onQuestComplete(this, mIsCompleted, mQuestCompleteToken);
        }
    }

    @Override
    public void unregisterQuestPlaybackListener(IOutdoorQuestBinder.IOutdoorQuestPlaybackListener listener) {
        mQuestListeners.remove(listener);
    }

    @Override
    public void registerQuestSegmentsListener(IOutdoorQuestBinder.IOutdoorQuestSegmentsListener listener) {
        if (!mSegmentsListeners.contains(listener)) {
            mSegmentsListeners.add(listener);

            if (mTriggerManager.getLastActiveQuestSegment() != null)
                listener.onQuestSegmentUpdate(this, mTriggerManager.getLastActiveQuestSegment(), IOutdoorQuestBinder.SegmentState.ACTIVE, mSegmentChangeToken);
        }
    }

    private void notifySegmentListeners(IQuestSegment segment, IOutdoorQuestBinder.SegmentState state) {
        // A fresh token is taken before the loop so every listener gets the same value for this
        // change.
        mSegmentChangeToken = System.nanoTime();
        for (IOutdoorQuestBinder.IOutdoorQuestSegmentsListener listener : mSegmentsListeners) {
            listener.onQuestSegmentUpdate(this, segment, state, mSegmentChangeToken);
        }
    }

    /**
     * Listeners are asked in registration order and the first non-zero result ends the loop and is
     * returned; 0 means none took the notification and the caller posts its own. Example: results
     * 0 then 7 leave a third listener unasked, return 7, and no system notification is posted.
     */
    private int notifyOnOpenSegmentNotification(int scores) {
        int result = 0;
        for (IOutdoorQuestPlaybackNotificationsListener listener : mNotificationsListeners) {
            result = listener.onOpenSegmentNotification(this, scores);
            if (result != 0) {
                break;
            }
        }

        return result;
    }

    /**
     * Same first-non-zero-wins contract as notifyOnOpenSegmentNotification, for the "a quiz can be
     * answered" case.
     */
    private int notifyOnAnswerQuizNotification(int scores) {
        int result = 0;
        for (IOutdoorQuestPlaybackNotificationsListener listener : mNotificationsListeners) {
            result = listener.onAnswerQuizNotification(this, scores);
            if (result != 0) {
                break;
            }
        }

        return result;
    }

    /**
     * Same first-non-zero-wins contract, for quest completion.
     */
    private int notifyOnQuestCompletedNotification(int scores) {
        int result = 0;
        for (IOutdoorQuestPlaybackNotificationsListener listener : mNotificationsListeners) {
            result = listener.onQuestCompletedNotification(this, scores);
            if (result != 0) {
                break;
            }
        }

        return result;
    }

    /**
     * Same contract, with the visited child's title passed along.
     */
    private int notifyOnTAVisitedNotification(int scores, String title) {
        int result = 0;
        for (IOutdoorQuestPlaybackNotificationsListener listener : mNotificationsListeners) {
            result = listener.onVisitTANotification(this, scores, title);
            if (result != 0) {
                break;
            }
        }

        return result;
    }

    /**
     * Same contract; its caller ignores the result and posts no system notification of its own.
     */
    private int notifyOnQuizAnsweredNotification(int scores) {
        int result = 0;
        for (IOutdoorQuestPlaybackNotificationsListener listener : mNotificationsListeners) {
            result = listener.onQuizAnsweredNotification(this, scores);
            if (result != 0) {
                break;
            }
        }

        return result;
    }

    /**
     * Same contract, for discovering a hidden tourist attraction, with its title.
     */
    private int notifyOnHiddenTADiscoveredNotification(int scores, String title) {
        int result = 0;
        for (IOutdoorQuestPlaybackNotificationsListener listener : mNotificationsListeners) {
            result = listener.onHiddenTADiscoveredNotification(this, scores, title);
            if (result != 0) {
                break;
            }
        }

        return result;
    }

    @Override
    public void unregisterQuestSegmentsListener(IOutdoorQuestBinder.IOutdoorQuestSegmentsListener listener) {
        mSegmentsListeners.remove(listener);
    }

    @Override
    public void registerQuestNotificationsListener(IOutdoorQuestPlaybackNotificationsListener listener) {
        if (!mNotificationsListeners.contains(listener)) {
            mNotificationsListeners.add(listener);
        }
    }

    @Override
    public void unregisterQuestNotificationsListener(IOutdoorQuestPlaybackNotificationsListener listener) {
        mNotificationsListeners.remove(listener);
    }

    /**
     * Tells group listeners that a child's state changed; pollTriggers calls it right after
     * logging a visit.
     */
    private void notifyChildStateChanged(String childUuid, IPlaybackGroupBinder.ChildObjectState newState) {
        for (IPlaybackGroupBinder.IPlaybackGroupListener listener : mGroupListeners) {
            listener.onPlaybackGroupObjectChanged(this, childUuid, newState);
        }
    }

    @Override
    public ISinglePlaybackBinder getCurrentSinglePlaybackBinder() {
        // The top of the pool is cast to ISinglePlaybackBinder, so this assumes the top playback
        // is itself its binder.
        return (ISinglePlaybackBinder) mPlaybackPool.getTop();
    }

    @Override
    public boolean isStarted() {
        // Started means the log holds at least one event of either of the two types checked here.
        return mPlaybackLog.hasEvent(4) || mPlaybackLog.hasEvent(1);
    }

    public IPlaybackGroupBinder.ChildObjectState getChildObjectState(String childUuid) {
        // A child is COMPLETE once a visit event is logged for it and ACTIVE otherwise; hasVisited
        // throws for a null or empty uuid.
        IPlaybackGroupBinder.ChildObjectState result = IPlaybackGroupBinder.ChildObjectState.ACTIVE; // The default state - available for playback
        if (hasVisited(childUuid)) {
            // The child was visited 
            result = IPlaybackGroupBinder.ChildObjectState.COMPLETE;
        }

        return result;
    }

    @Override
    public boolean isChildPlaying(String uuid) {
        String curLanguage = getDescriptor().mLanguage;
        PlaybackDescriptor descriptor = new PlaybackDescriptor(uuid, curLanguage, mMtgObject.getUuid(), PlaybackDescriptor.PlaybackMode.SINGLE, null);
        APlayback playback = mPlaybackPool.find(descriptor);
        return playback != null;
    }

    @Override
    public IQuestSegment getActiveSegment() {
        return mTriggerManager.getLastActiveQuestSegment();
    }

    @Override
    public List<IQuestSegment> getCompletedSegments() {
        // Returns a copy so callers cannot change the list this class keeps.
        List<IQuestSegment> result = new LinkedList<>();
        result.addAll(mCompletedSegments);

        return result;
    }

    @Override
    public SegmentState getSegmentState(int number) throws IllegalArgumentException {
        Iterator<SimpleTriggerGroup> groups = mTriggerManager.iterateGroups();
        while (groups.hasNext()) {
            QuestTriggerGroup group = (QuestTriggerGroup) groups.next();
            IQuestSegment segment = (IQuestSegment) group.getTag();
            if (segment.getNumber() == number) {
                return groupStateToSegmentState(group.getState());
            }
        }

        // The group with the number is not found
        Log.e(LOG_TAG, "%s Segment with the number %s not found", mLogTag, Integer.toString(number));
        return SegmentState.INACTIVE;
    }

    @Override
    public SegmentState getChildSegmentState(String childUuid) {
        SimpleTriggerGroup sgroup = mTriggerManager.findGroup(childUuid);
        if (sgroup != null) {
            QuestTriggerGroup qgroup = (QuestTriggerGroup) sgroup;
            return groupStateToSegmentState(qgroup.getState());
        } else {
            Log.e(LOG_TAG, "A group for the uuid=%s not found", childUuid);
            return null;
        }
    }

    @Override
    public boolean childHasSegmentOpenQuiz(String uuid, boolean correctAnswer, boolean wrongAnswer) {
        boolean result = false;
        QuestTriggerGroup group = (QuestTriggerGroup) mTriggerManager.findGroup(uuid);
        if (group != null) {
            List<Trigger> triggers = group.findOpenNextSegmentTriggers(uuid, PlaybackDescriptor.PlaybackMode.OUTDOOR_QUEST);
            for (Trigger trigger : triggers) {
                QuizTrigger qtrigger = (QuizTrigger) trigger;
                boolean correct = qtrigger.isCorrect();

                if ((correctAnswer && correct) || (wrongAnswer && !correct)) {
                    result = true;
                    break;
                }
            }
        } else {
            Log.w(LOG_TAG, "%s Group with the TA %s not found", mLogTag, uuid);
        }

        return result;
    }

    @Override
    public boolean childHasSegmentOpenZones(String uuid) {
        boolean result = false;
        QuestTriggerGroup group = (QuestTriggerGroup) mTriggerManager.findGroup(uuid);
        if (group != null) {
            List<Trigger> triggers = group.findOpenNextSegmentTriggers(uuid, PlaybackDescriptor.PlaybackMode.SINGLE);
            result = !triggers.isEmpty();
        } else {
            Log.w(LOG_TAG, "%s Group with the TA %s not found", mLogTag, uuid);
        }

        return result;
    }

    @Override
    public boolean childHasQuestCloseQuiz(String uuid) {
        QuestTriggerGroup group = (QuestTriggerGroup) mTriggerManager.findGroup(uuid);
        if (group != null) {
            List<Trigger> triggers = group.findQuestCompleteTriggers(uuid, PlaybackDescriptor.PlaybackMode.OUTDOOR_QUEST);

            return !triggers.isEmpty();
        } else {
            Log.w(LOG_TAG, "Group with the TA %s not found", uuid);
        }

        return false;
    }

    @Override
    public boolean childHasQuestCloseZones(String uuid) {
        QuestTriggerGroup group = (QuestTriggerGroup) mTriggerManager.findGroup(uuid);
        if (group != null) {
            List<Trigger> triggers = group.findQuestCompleteTriggers(uuid, PlaybackDescriptor.PlaybackMode.SINGLE);

            return !triggers.isEmpty();
        } else {
            Log.w(LOG_TAG, "%s Group with the TA %s not found", mLogTag, uuid);
        }

        return false;
    }

    @Override
    public int getScores() {
        return mOutdoorQuestScoreCounter.getScores();
    }

    @Override
    public int getChildrenScores(String[] uuids, boolean countAnsweredQuiz, boolean countVisitedZones) {
        return mOutdoorQuestScoreCounter.getScores(uuids, countAnsweredQuiz, countVisitedZones);
    }

    @Override
    public int getChildMaxScores(String uuid) {
        int result = 0;
        IMTGObject object = findChild(uuid);
        if (object != null && object.isTA()) {
            result = mOutdoorQuestScoreCounter.getChildMaxScore(object);
        }

        return result;
    }

    @Override
    public String[] getChildrenVisited() {
        String[] result = null;

        List<APlaybackLogEvent> events = mPlaybackLog.getEvents(1);
        if (!events.isEmpty()) {
            Set<String> uuids = new HashSet<>();
            for (APlaybackLogEvent event : events) {
                uuids.add(QuestPlaybackLogEvent.getTouristAttractionVisitedUuid(event));
            }

            result = uuids.toArray(new String[uuids.size()]);
        }

        return result;
    }

    @Override
    public String[] getChildrenQuizAnswered() {
        String[] result = null;

        List<APlaybackLogEvent> events = mPlaybackLog.getEvents(4);
        if (!events.isEmpty()) {
            Set<String> uuids = new HashSet<>();
            for (APlaybackLogEvent event : events) {
                uuids.add(QuestPlaybackLogEvent.getTouristAttractionQuizAnsweredUuid(event));
            }

            result = uuids.toArray(new String[uuids.size()]);
        }

        return result;
    }

    public int getSegmentScores(IQuestSegment segment) {
        // Sums the scores of all items of the segment, counting both quiz answers and zone visits.
        return getChildrenScores(segment.getItems(), true, true);
    }

    @Override
    public int getSegmentScores(int num) {
        for (IQuestSegment segment : getMtgObject().getFirstContent().getPlayback().getSegments()) {
            if (segment.getNumber() == num) {
                return getSegmentScores(segment);
            }
        }
        throw new IllegalArgumentException("Segment with the number not found, number=" + Integer.toString(num));
    }

    @Override
    public int getScoresMultiplier() {
        return mOutdoorQuestScoreCounter.getMultiplyer();
    }

    public int getMaxMultiplier() {
        // Starts at 1 and adds 1 for each item of a completed segment that has a segment-opening
        // quiz expecting a correct answer or a quest-closing quiz. Example: two completed segments
        // with one such item each give 3.
        int result = 1;
        for (IQuestSegment segment : this.getMtgObject().getFirstContent().getPlayback().getSegments()) {
            if (getSegmentState(segment.getNumber()) == SegmentState.COMPLETE) {
                for (String uuid : segment.getItems()) {
                    // TA can be in the multiplier if the user can open the next quest segment 
                    if (childHasSegmentOpenQuiz(uuid, true, false) || childHasQuestCloseQuiz(uuid)) {
                        result++;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public int getMaxScores() {
        if (!isComplete())
            Log.w(LOG_TAG, "%s Requested max score before the quest is complete", mLogTag);

        // The sum of the max scores of the completed segments multiplied by the max multiplier
        int sgmScores = 0;
        for (IQuestSegment segment : this.getMtgObject().getFirstContent().getPlayback().getSegments()) {
            if (getSegmentState(segment.getNumber()) == SegmentState.COMPLETE) {
                for (String uuid : segment.getItems()) {
                    sgmScores += getChildMaxScores(uuid);
                }
            }
        }

        return sgmScores * getMaxMultiplier();
    }

    @Override
    public boolean hasAudioPlayed(String childUuid) {
        if (childUuid == null || childUuid.isEmpty()) {
            throw new IllegalArgumentException("childUuid not specified, childUuid=" + childUuid);
        }

        QuestPlaybackLogEvent event = QuestPlaybackLogEvent.createTouristAttractionAudioPlayedEvent(childUuid);
        return mPlaybackLog.hasEvent(event);
    }

    @Override
    public boolean hasVideoPlayed(String childUuid) {
        if (childUuid == null || childUuid.isEmpty()) {
            throw new IllegalArgumentException("childUuid not specified, childUuid=" + childUuid);
        }

        QuestPlaybackLogEvent event = QuestPlaybackLogEvent.createTouristAttractionVideoPlayedEvent(childUuid);
        return mPlaybackLog.hasEvent(event);
    }

    @Override
    public boolean hasQuizAnswered(String childUuid, boolean correctOnly) {
        if (childUuid == null || childUuid.isEmpty()) {
            throw new IllegalArgumentException("childUuid not specified, childUuid=" + childUuid);
        }

        QuestPlaybackLogEvent event = QuestPlaybackLogEvent.createTouristAttractionQuizAnswerEvent(childUuid, false, null);
        if (correctOnly) {
            List<APlaybackLogEvent> events = mPlaybackLog.getEvents(event);
            for (APlaybackLogEvent queuestEvent : events) {
                if (QuestPlaybackLogEvent.getTouristAttractionQuizAnsweredCorrectFlag(queuestEvent)) {
                    return true;
                }
            }

            return false;
        } else {
            return mPlaybackLog.hasEvent(event);
        }
    }

    @Override
    public boolean hasVisited(String childUuid) {
        if (childUuid == null || childUuid.isEmpty()) {
            throw new IllegalArgumentException("childUuid not specified, childUuid=" + childUuid);
        }

        QuestPlaybackLogEvent event = QuestPlaybackLogEvent.createTouristAttractionVisitedEvent(childUuid);
        return mPlaybackLog.hasEvent(event);
    }

    @Override
    public String getQuizCorrectAnswer(String childUuid) {
        if (childUuid == null || childUuid.isEmpty()) {
            throw new IllegalArgumentException("childUuid not specified, childUuid=" + childUuid);
        }

        QuestPlaybackLogEvent event = QuestPlaybackLogEvent.createTouristAttractionQuizAnswerEvent(childUuid, false, null);
        for (APlaybackLogEvent logEvent : mPlaybackLog.getEvents(event)) {
            if (QuestPlaybackLogEvent.getTouristAttractionQuizAnsweredCorrectFlag(logEvent)) {
                return QuestPlaybackLogEvent.getTouristAttractionQuizAnswer(logEvent);
            }
        }

        return null;
    }

    @Override
    public void cancelNotifications() {
        mQuestPlaybackNotificationManager.cancel(mDescriptor.mUuid, "quest_segment_completed");
        mQuestPlaybackNotificationManager.cancel(mDescriptor.mUuid, "quest_answer_quiz");
        mQuestPlaybackNotificationManager.cancel(mDescriptor.mUuid, "quest_hidden_ta");
        mQuestPlaybackNotificationManager.cancel(mDescriptor.mUuid, "end_quest");
        mQuestPlaybackNotificationManager.cancel(mDescriptor.mUuid, "quest_visit_ta");
    }

    @Override
    public void onNewQuestSegmentState(IQuestSegment segment, SimpleTriggerGroup.State newState, boolean isQuestComplete) {
        IOutdoorQuestBinder.SegmentState segmentState = groupStateToSegmentState(newState);
        if (segmentState == SegmentState.COMPLETE) {
            if (!mCompletedSegments.contains(segment))
                mCompletedSegments.add(segment);
        }

        if (isQuestComplete) {
            mIsCompleted = true;
        }

        notifySegmentListeners(segment, segmentState);
        if (isQuestComplete) {
            if (mStack.isEmpty())
                setNewState(PlaybackState.STOPPED, null);

            notifyOnComplete();
        } else if (newState == SimpleTriggerGroup.State.ACTIVE) {

            // A newly active segment starts mock location playback along its route only while the
            // quest is PLAYING and mock locations are enabled.
            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(mContext);
            // Start the mock location update only if the quest is playing
            if (preferencesHelper.isMockLocationsEnabled() && getState() == PlaybackState.PLAYING) {
                String routeXml = segment.getRoute();
                if (routeXml != null) {
                    startMockLocationService(routeXml);
                }
            }
        }
    }

    /**
     * Does nothing unless mock locations are enabled; the route is forced to start and is not
     * stopped at its end.
     */
    private void startMockLocationService(String routeXml) {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(mContext);
        boolean mockLocationsEnabled = preferencesHelper.isMockLocationsEnabled();

        if (mockLocationsEnabled) {
            boolean stopAtEnd = false;
            boolean force = true;
            float speed = 5;

            MockLocationService.startService(mContext, routeXml, speed, 0, force, stopAtEnd);
            Log.v(LOG_TAG, "%s the mock service started successfully", mLogTag);
        }
    }

    private void stopMockLocationService() {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(mContext);
        boolean mockLocationsEnabled = preferencesHelper.isMockLocationsEnabled();

        if (mockLocationsEnabled) {
            Log.v(LOG_TAG, "%s stop the mock service", mLogTag);
            MockLocationService.stopService(mContext);
        }
    }

    @Override
    public void onNewCurrentPlayback(PlaybackManager manager, APlayback previousPlayback, APlayback newPlayback) {
        // Nothing to do
    }

    @Override
    public void onNewPlaybackCreated(PlaybackManager manager, APlayback newPlayback) {
        Log.d(LOG_TAG, "%s onNewPlaybackCreated called, descriptor=%s", mLogTag, newPlayback.toString());

        String uuid = newPlayback.getObjectUuid();
        // VideoPlayback is tested first and the else-if allows only one event per playback, so a
        // video is never also logged as audio.
        if (newPlayback instanceof VideoPlayback) {
            // Create video event
            QuestPlaybackLogEvent event = QuestPlaybackLogEvent.createTouristAttractionVideoPlayedEvent(uuid);
            mPlaybackLog.addEvent(event);
            notifyChildVideoPlayed(uuid);
        } else if (newPlayback instanceof SinglePlayback) {
            // Add the audio played event to the log 
            QuestPlaybackLogEvent event = QuestPlaybackLogEvent.createTouristAttractionAudioPlayedEvent(uuid);
            mPlaybackLog.addEvent(event);
            notifyChildAudioPlayed(uuid);
        }

        Trigger trigger = newPlayback.getTrigger();
        // External and sequence triggers are never consumed here; triggers without the
        // consume-on-start flag are consumed by DestroyListener when their playback is destroyed.
        if (trigger.getType() != Trigger.Type.EXTERNAL_TRIGGER && trigger.getType() != Trigger.Type.SEQUENCE_TRIGGER && trigger.getConsumeOnPlayingStartFlag()) {
            mTriggerManager.consumeTrigger(uuid, newPlayback.getDescriptor().mPlaybackMode);
        }

        // Register to the destroy listener
        newPlayback.registerPlaybackListenerInternal(mDestroyListener);

        // Notify the listeners about the new playback
        notifyOnNewSinglePlayback(newPlayback.getDescriptor(), (ISinglePlaybackBinder) newPlayback.getBinder());
    }

    @Override
    public void onNewPlaybackError(PlaybackManager manager, PlaybackDescriptor descriptor, PlaybackError error) {
        Log.d(LOG_TAG, "%s onNewPlaybackError called, descriptor=%s", mLogTag, descriptor.toString());

        // Consume the triggers
        String uuid = descriptor.mUuid;
        mTriggerManager.consumeTrigger(uuid, descriptor.mPlaybackMode);
        mTriggerManager.consumeNonGeoTriggers(uuid);

        // Add the played events if the trigger is in the stack
        Trigger playbackTrigger = findStackTrigger(uuid, descriptor.mPlaybackMode);
        if (playbackTrigger != null) {
            if (descriptor.mPlaybackMode == PlaybackDescriptor.PlaybackMode.VIDEO) {
                // Create video event
                QuestPlaybackLogEvent event = QuestPlaybackLogEvent.createTouristAttractionVideoPlayedEvent(uuid);
                mPlaybackLog.addEvent(event);
                notifyChildVideoPlayed(uuid);
            } else if (descriptor.mPlaybackMode == PlaybackDescriptor.PlaybackMode.SINGLE) {
                // Add the audio played event to the log 
                QuestPlaybackLogEvent event = QuestPlaybackLogEvent.createTouristAttractionAudioPlayedEvent(uuid);
                mPlaybackLog.addEvent(event);
                notifyChildAudioPlayed(uuid);
            }
        }

        // Play the error sound
        playSound(SoundTask.Type.SOUND_ERROR, null, null);
        removeDescriptorFromTheStack(descriptor);

        notifyOnNewSinglePlaybackError(descriptor, error);
    }

    /**
     * Removes the stack entry matching the descriptor's uuid and mode. If it was the top, the
     * quest is complete, no reset is running and the trigger manager reports no following global
     * non-geo trigger for this uuid, the quest moves to STOPPED.
     */
    private void removeDescriptorFromTheStack(PlaybackDescriptor descriptor) {
        Log.d(LOG_TAG, "%s Remove descriptor from the stack, descriptor=%s", mLogTag, descriptor);
        Trigger trigger = findStackTrigger(descriptor.mUuid, descriptor.mPlaybackMode);
        if (trigger != null) {
            // Remove from the stack the selected playback
            boolean wasTop = mStack.peek() == trigger;
            mStack.remove(trigger);

            // Stop the quest if it's complete and the top descriptor was removed
            if (wasTop && isComplete() && !mResetting) {
                if (!mTriggerManager.checkGlobalNonGeoFollowingUuid(descriptor.mUuid)) {
                    Log.d(LOG_TAG, "%s Quest is complete", mLogTag);
                    setNewState(PlaybackState.STOPPED, null);
                }
            }
        } else {
            Log.e(LOG_TAG, "%s Trigger not found in the stack, descriptor=%s", mLogTag, descriptor);
        }
    }

    /**
     * Iterates the stack from bottom to top and returns the first trigger matching the uuid and
     * mode, or null when none matches.
     */
    private Trigger findStackTrigger(String childUuid, PlaybackDescriptor.PlaybackMode mode) {
        Trigger result = null;
        for (Trigger stackTrigger : mStack) {
            result = stackTrigger;
            if (result.equals(childUuid, mode)) {
                break;
            }
            result = null;
        }
        return result;
    }

    /**
     * One poll step: consume the raised zone trigger of a manually started child, let the
     * TriggerManager pick a trigger, turn new zone visits into log events, scores and
     * notifications, and finally start the picked trigger on the stack.
     */
    private void pollTriggers() {
        mRaisedTriggers.clear();
        if (!mStack.isEmpty()) {
            // Find the raised zone trigger for the manually started external trigger
            for (Trigger sTrigger : mStack) {
                // Only manually started audio playbacks are checked; when their own zone is
                // raised, the zone trigger is consumed and the external trigger is marked internal
                // so the visit is still counted below. At most one is handled per poll.
                if (sTrigger.getType() == Trigger.Type.EXTERNAL_TRIGGER && sTrigger.getPlaybackMode() == PlaybackDescriptor.PlaybackMode.SINGLE) {
                    String uuid = sTrigger.getUuid();

                    Trigger trigger = mTriggerManager.findTrigger(uuid, PlaybackDescriptor.PlaybackMode.SINGLE);
                    if (trigger != null && trigger.isRaised()) {
                        // The TA was started manually, consume its zone trigger
                        Log.d(LOG_TAG, "%s Found a zone trigger for the manually started, consume it", mLogTag);
                        mTriggerManager.consumeTrigger(uuid, sTrigger.getPlaybackMode());
                        mRaisedTriggers.add(trigger);

                        // Set the internal flag to true
                        ((ExternalTrigger) sTrigger).setInternal(true);
                        break;
                    }
                }
            }
        }

        // Poll the trigger 
        Trigger trigger = mTriggerManager.poll(mStack, mRaisedTriggers);
        // Check the triggers and create the notification
        for (Trigger rtrigger : mRaisedTriggers) {
            if (rtrigger.getType() == Trigger.Type.ZONE_TRIGGER) {
                String uuid = rtrigger.getUuid();

                IMTGObject object = findChild(uuid);
                // Only first visits to tourist attractions count; the log check that follows
                // repeats the visit test before the event is written.
                if (object != null && object.isTA() && !hasVisited(uuid)) {
                    // New visit found
                    QuestPlaybackLogEvent event = QuestPlaybackLogEvent.createTouristAttractionVisitedEvent(uuid);
                    if (!mPlaybackLog.hasEvent(event)) {
                        mPlaybackLog.addEvent(event);
                        notifyChildStateChanged(uuid, getChildObjectState(uuid));

                        boolean hasSegmentOpenZones = childHasSegmentOpenZones(uuid);
                        boolean hasQuestCompleteZones = childHasQuestCloseZones(uuid);
                        int scores = mOutdoorQuestScoreCounter.addQuestEvent(event, hasSegmentOpenZones, hasQuestCompleteZones);

                        // The event is added - add the notification 
                        if (hasSegmentOpenZones) {
                            // The segment is completed, the next segment is opened
                            int notificationId = notifyOnOpenSegmentNotification(scores);
                            if (notificationId == 0) {
                                mQuestPlaybackNotificationManager.notify(uuid, "quest_segment_completed", scores, null);
                            }
                        } else if (hasQuestCompleteZones) {
                            // End the quest
                            int notificationId = notifyOnQuestCompletedNotification(scores);
                            if (notificationId == 0) {
                                mQuestPlaybackNotificationManager.notify(uuid, "end_quest", scores, null);
                            }
                        } else if (childHasQuestCloseQuiz(uuid) || childHasSegmentOpenQuiz(uuid, true, true)) {
                            // The quiz can be answered - the special notification is needed for this 
                            int notificationId = notifyOnAnswerQuizNotification(scores);
                            if (notificationId == 0) {
                                mQuestPlaybackNotificationManager.notify(uuid, "quest_answer_quiz", scores, null);
                            }
                        } else {
                            if (object.isHidden()) {
                                int notificationId = notifyOnHiddenTADiscoveredNotification(scores, object.getFirstContent().getTitle());
                                if (notificationId == 0) {
                                    // The object is hidden, show the hidden TA notification
                                    mQuestPlaybackNotificationManager.notify(uuid, "quest_hidden_ta", object.getFirstContent().getTitle(), null);
                                }
                            } else {
                                int notificationId = notifyOnTAVisitedNotification(scores, object.getFirstContent().getTitle());
                                if (notificationId == 0) {
                                    mQuestPlaybackNotificationManager.notify(uuid, "quest_visit_ta", object.getFirstContent().getTitle(), null);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Polling is complete - update the stack 
        if (trigger != null) {
            Log.d(LOG_TAG, "%s Trigger with a higher priority identified, trigger=%s", mLogTag, trigger);
            // There is a trigger with higher priority
            // Telephony check
            boolean phoneActive;
            if (mTelephonyMgr != null) {
                phoneActive = mTelephonyMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE;

                if (phoneActive)
                    Log.w(LOG_TAG, "Telephony: Call state not idle.");
            } else
                phoneActive = false;

            if (!phoneActive) {
                // If there is an interrupting trigger - destroy the stack
                boolean interruptingTrigger = (trigger instanceof TouristAttractionTrigger) ? ((TouristAttractionTrigger) trigger).isInterruptingTrigger() : false;
                // An interrupting trigger clears the whole stack first; any other trigger is
                // pushed above the current playbacks, which stay on the stack beneath it.
                if (interruptingTrigger) {
                    destroyStack();
                }

                // Push the new trigger
                mStack.push(trigger);

                // Start the new playback
                PlaybackDescriptor descriptor = createPlaybackDescriptor(trigger.getUuid(), mContent.getLanguage(), trigger.getPlaybackMode());
                mPlaybackManager.startPlayback(descriptor, null, trigger, null, false);
            } else {
                // During an active call the trigger is postponed instead of started.
                trigger.postpone();
            }
        }

        // run() re-posts itself with schedule(200) right after this, so any post made during
        // polling is dropped here and exactly one follow-up poll remains.
        mPollRunnable.remove();
    }

    /**
     * Child descriptors always carry the quest uuid as parent.
     */
    private PlaybackDescriptor createPlaybackDescriptor(String uuid, String language, PlaybackDescriptor.PlaybackMode mode) {
        return new PlaybackDescriptor(uuid, language, mMtgObject.getUuid(), mode, null);
    }

    @Override
    public void onQuestScoresUpdate(int scores, int scoresDiff, int multiplier) {
        notifyOnScores(scores, scoresDiff, multiplier);
    }

    private void notifyOnNewSinglePlayback(PlaybackDescriptor descriptor, ISinglePlaybackBinder playbackBinder) {
        for (IPlaybackGroupBinder.IPlaybackGroupListener listener : mGroupListeners)
            listener.onNewSinglePlayback(this, descriptor, playbackBinder);
    }

    private void notifyOnNewSinglePlaybackError(PlaybackDescriptor descriptor, PlaybackError error) {
        for (IPlaybackGroupBinder.IPlaybackGroupListener listener : mGroupListeners)
            listener.onNewSinglePlaybackError(this, descriptor, error);
    }

    private void notifyOnReset() {
        for (IPlaybackGroupBinder.IPlaybackGroupListener listener : mGroupListeners)
            listener.onPlaybackGroupReset(this);
    }

    private void notifyOnComplete() {
        // A fresh token marks each completion change, and the same value goes to every listener.
        mQuestCompleteToken = System.nanoTime();
        for (IOutdoorQuestBinder.IOutdoorQuestPlaybackListener listener : mQuestListeners)
            listener.onQuestComplete(this, mIsCompleted, mQuestCompleteToken);
    }

    private void notifyOnScores(int scores, int scoresDiff, int multiplier) {
        for (IOutdoorQuestBinder.IOutdoorQuestPlaybackListener listener : mQuestListeners)
            listener.onQuestScoresUpdate(this, scores, scoresDiff, multiplier);
    }

    /**
     * Queues a sound and starts it only if it is the only task in the queue. On completion it
     * leaves the queue; a SOUND_OK task carrying a descriptor starts that playback, and the next
     * queued sound runs unless this one was cancelled or the quest is destroyed.
     */
    private void playSound(SoundTask.Type type, PlaybackDescriptor descriptor, Trigger trigger) {
        QuestSoundTask task = new QuestSoundTask(mContext, type, descriptor, trigger, new SoundTask.OnSoundTaskCompleteListener() {
            @Override
            public void onSoundTaskComplete(SoundTask task, boolean canceled) {
                Log.d(LOG_TAG, "%s Sound task complete, canceled=" + canceled, mLogTag);
                mSoundQueue.remove(task);

                if (!isDestroyed()) {
                    if (task.getType() == SoundTask.Type.SOUND_OK) {
                        QuestSoundTask messageTask = (QuestSoundTask) task;
                        if (messageTask.mDescriptor != null) {
                            mPlaybackManager.startPlayback(messageTask.mDescriptor, null, messageTask.mTrigger, null, false);
                        }
                    }

                    // The playback may have been destroyed while the playback was started
                    if (!isDestroyed() && !canceled && !mSoundQueue.isEmpty()) {
                        QuestSoundTask nextTask = mSoundQueue.getFirst();
                        nextTask.execute();
                    }
                }
            }
        });

        mSoundQueue.add(task);
        Log.d(LOG_TAG, "%s Start the sound task", mLogTag);
        if (mSoundQueue.size() == 1) {
            QuestSoundTask nextTask = mSoundQueue.getFirst();
            nextTask.execute();
        }
    }

    /**
     * INITIAL maps to INACTIVE, ACTIVE and COMPLETE map to themselves; any other state throws.
     */
    private SegmentState groupStateToSegmentState(SimpleTriggerGroup.State state) {
        switch (state) {
        case INITIAL:
            return IOutdoorQuestBinder.SegmentState.INACTIVE;
        case ACTIVE:
            return IOutdoorQuestBinder.SegmentState.ACTIVE;
        case COMPLETE:
            return IOutdoorQuestBinder.SegmentState.COMPLETE;
        default:
            throw new IllegalArgumentException(String.valueOf(state));
        }
    }

    /**
     * Each run polls once and re-posts itself after 200 ms, so polling continues until remove() is
     * called or the quest is destroyed.
     */
    private class PollRunnable implements Runnable {
        @Override
        public void run() {
            if (!isDestroyed()) {
                pollTriggers();
                schedule(200);
            }
        }

        public void schedule(long delay) {
            // Removing before posting keeps at most one pending post, even when schedule is called
            // while one is still queued.
            if (!isDestroyed()) {
                remove();
                mFgHandler.postDelayed(this, delay);
            }
        }

        public void remove() {
            mFgHandler.removeCallbacks(this);
        }
    }

    /**
     * Keeps the stack in step with child playbacks that reach DESTROYED and consumes triggers that
     * were not consumed when their playback started.
     */
    private class DestroyListener implements APlayback.PlaybackListener {
        @Override
        public void onPlaybackStateChanged(APlayback playback, PlaybackState oldState, PlaybackState newState) {
            if (newState == PlaybackState.DESTROYED) {
                Log.d(LOG_TAG, "%s IPlayback destroyed, remove from the stack, descriptor=%s", mLogTag, playback.getDescriptor());
                playback.unregisterPlaybackListenerInternal(this);

                PlaybackDescriptor descriptor = playback.getDescriptor();

                // Remove the descriptor from the stack unless the stack is being destroyed
                if (!mDestroyingStack && !isDestroyed()) {
                    removeDescriptorFromTheStack(descriptor);
                } else {
                    Log.d(LOG_TAG, "%s The stack is being replaced, nothing to do", mLogTag);
                }

                // Consume the trigger if it's not consumed on the playing start
                boolean consume = !descriptor.getTrigger().getConsumeOnPlayingStartFlag();
                if (consume) {
                    mTriggerManager.consumeTrigger(descriptor.mUuid, descriptor.mPlaybackMode);
                }
            }
        }
    }

    /**
     * Sound task that carries the descriptor and trigger of a playback to start once an OK sound
     * completes.
     */
    private class QuestSoundTask extends SoundTask {
        final PlaybackDescriptor mDescriptor;
        final Trigger mTrigger;

        QuestSoundTask(Context context, SoundTask.Type type, PlaybackDescriptor descriptor, Trigger trigger, SoundTask.OnSoundTaskCompleteListener listener) {
            super(context, type, listener);

            mDescriptor = descriptor;
            mTrigger = trigger;
        }
    }

    /**
     * The quest counts as offline when it has a map that is available offline; this is only
     * reported in statistics.
     */
    private boolean isOffline() {
        IMap map = mMtgObject.getMap();
        return map != null && map.isOfflineAvailable();
    }

    @Override
    public boolean isPrepared() {
        // Always ready to start
        return true;
    }

    @Override
    public boolean isIntroBeepRequired(Bundle startArgs) {
        // Intro beep is never required
        return false;
    }

    @Override
    public IPlaybackBinder getBinder() {
        return this;
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent within this app process arrive.
     */
    private void registerQuizesObserver() {
        Log.d(LOG_TAG, "%s Register the quizes observer", mLogTag);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(onQuizResultsChanged, new IntentFilter(ModelQuizResultsDownloadProvider.ACTION_QUIZ_INSERTED));
    }

    private void unregisterQuizesObserver() {
        Log.d(LOG_TAG, "%s Unregister the quizes observer", mLogTag);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(onQuizResultsChanged);
    }

    /**
     * Scores quiz answers reported by the quiz results provider, but only while the quest is
     * PLAYING. The answer is compared case-insensitively with the quiz answers and the first match
     * decides correctness; no match counts as wrong. Example: answers "Paris" (correct) and
     * "Rome", input "paris" gives correct = true.
     */
    private final BroadcastReceiver onQuizResultsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaybackState state = getState();
            if (state == PlaybackState.PLAYING) {
                String quizUri = intent.getStringExtra(ModelQuizResultsDownloadProvider.EXTRA_QUIZ_URI);
                String answer = intent.getStringExtra(ModelQuizResultsDownloadProvider.EXTRA_QUIZ_ANSWER);
                Log.d(LOG_TAG, "%s Got quiz results changed notification, uri=%s, answer=%s", mLogTag, quizUri, answer);

                // Both the quiz uri and the answer are needed to check the answer
                if (quizUri != null && answer != null) {
                    // The default model must be ensured before UrisModel1_2 can parse the quiz
                    // uri.
                    Models.ensureModelDefault(Model1_2.class);
                    String uuid = UrisModel1_2.extractMtgObjectUuid(Uri.parse(quizUri));
                    IMTGObject child = findChild(uuid);
                    if (child != null && child.isTA()) {
                        IQuiz quiz = child.getFirstContent().getQuiz();

                        // TA can have no quiz
                        if (quiz != null) {
                            boolean correct = false;
                            for (IQuiz.IAnswer iqans : quiz.getAnswers()) {
                                if (iqans.getContent().equalsIgnoreCase(answer)) {
                                    correct = iqans.isCorrect();
                                    break;
                                }
                            }

                            // The answer is logged and listeners are told for any quiz-bearing
                            // tourist attraction, while scoring and notifications below happen
                            // only when the child's segment is ACTIVE.
                            QuestPlaybackLogEvent event = QuestPlaybackLogEvent.createTouristAttractionQuizAnswerEvent(uuid, correct, answer);
                            mPlaybackLog.addEvent(event);
                            notifyChildQuizPlayed(uuid);

                            SegmentState segmentState = getChildSegmentState(uuid);
                            if (segmentState == IOutdoorQuestBinder.SegmentState.ACTIVE) {
                                boolean hasSegmentOpenQuiz = childHasSegmentOpenQuiz(uuid, correct, !correct);
                                boolean hasQuestCompleteQuiz = childHasQuestCloseQuiz(uuid);
                                int scores = mOutdoorQuestScoreCounter.addQuestEvent(event, hasSegmentOpenQuiz, hasQuestCompleteQuiz);

                                // A segment-opening quiz wins over quest completion; the quest
                                // ends only when the answer is correct and the child has a
                                // quest-closing quiz.
                                if (hasSegmentOpenQuiz) {
                                    // The segment is completed, the next segment is opened
                                    int notificationId = notifyOnOpenSegmentNotification(scores);
                                    if (notificationId == 0) {
                                        mQuestPlaybackNotificationManager.notify(uuid, "quest_segment_completed", scores, null);
                                    }
                                } else if (correct && hasQuestCompleteQuiz) {
                                    // End the quest
                                    int notificationId = notifyOnQuestCompletedNotification(scores);
                                    if (notificationId == 0) {
                                        mQuestPlaybackNotificationManager.notify(uuid, "end_quest", scores, null);
                                    }
                                } else {
                                    // The listener result is ignored here, so no system
                                    // notification is posted for an ordinary answer.
                                    notifyOnQuizAnsweredNotification(scores);
                                }
                            }
                        } else {
                            Log.d(LOG_TAG, "%s Child %s doesn't have a quiz", mLogTag, uuid);
                        }
                    } else {
                        Log.d(LOG_TAG, "%s Child %s already visited or inactive", mLogTag, uuid);
                    }
                } else {
                    Log.e(LOG_TAG, "%s Quiz answer cannot be checked, uri=%s, answer=%s", mLogTag, quizUri, answer);
                }
            }
        }
    };
}
