/*
 * Runs a tour as a group of child playbacks that are chosen by triggers, tracked on a stack and
 * recorded in a persistent playback log. onInit loads the log and then subscribes to
 * PlaybackManager. preparePlayback, which needs the children loaded, builds the triggers and the
 * score in the background and replays the log. onPlaying enables the triggers, a 200 ms poll, the
 * inactivity timer, mock locations and the quiz receiver; onStopped and onDestroyed undo this.
 * Each poll pushes the chosen trigger and starts its playback. Manager callbacks log events,
 * update the score and notify listeners, while DestroyListener pops finished playbacks and stops
 * the tour once it is complete.
 */
package travel.opas.client.playback.tour;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMap;
import org.tellevik.core2.v1_2.IPlayback;
import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.location.mock.MockLocationService;
import org.tellevik.framework.model.Models;

import travel.opas.client.model.quizresults.download.ModelQuizResultsDownloadProvider;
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
import travel.opas.client.playback.db.TourPlaybackLogEvent;
import travel.opas.client.playback.media.MediaPlayerManager;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.playback.single.SinglePlayback;
import travel.opas.client.playback.task.SoundTask;
import travel.opas.client.playback.trigger.ExternalTrigger;
import travel.opas.client.playback.trigger.Trigger;
import travel.opas.client.playback.trigger.TriggerManager;
import travel.opas.client.playback.video.VideoPlayback;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.util.LocationMonitor;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Acts as its own binder, since getBinder returns this, and as the listener of its own
 * PlaybackManager, which reports each child playback it creates or fails to create.
 */
public class TourPlayback extends APlaybackGroup implements ITourPlaybackBinder, PlaybackManager.IPlaybackManagerListener {
    private static final String LOG_TAG = TourPlayback.class.getSimpleName();
    /**
     * Stays null until PlaybackPrepareTask runs, so the score getters below fall back to fixed
     * values and the increments assume preparation has finished.
     */
    private TourPlaybackScore mTourPlaybackScore;
    private PlaybackManager mPlaybackManager;
    private TriggerManager mTriggerManager;
    /**
     * Non-null only while a preparation runs, which keeps preparePlayback from starting a second
     * task; onPostExecute clears it.
     */
    private PlaybackPrepareTask mPrepareTask;
    @SuppressWarnings("FieldCanBeLocal")
    private final PollRunnable mPollRunnable = new PollRunnable();
    /**
     * Triggers of child playbacks that are running or waiting, with the current one on top.
     * findStackTrigger and getChildObjectState read it to decide what is playing, and isComplete
     * needs it empty.
     */
    private Stack<Trigger> mStack = new Stack<>();
    /**
     * Queued sound tasks; the head is the one executing and the rest wait until it completes.
     */
    private LinkedList<TourSoundTask> mSoundQueue = new LinkedList<>();
    private DestroyListener mDestroyListener = new DestroyListener();
    /**
     * Set for the whole of destroyStack so DestroyListener does not remove entries that
     * destroyStack removes itself.
     */
    private boolean mDestroyingStack;
    /**
     * Set during reset so that removing the last stack entry does not stop the tour through
     * removeDescriptorFromTheStack.
     */
    private boolean mResetting;
    /**
     * Copy-on-write lists let a listener register or unregister itself while a notification loop
     * iterates over the list.
     */
    private CopyOnWriteArrayList<IPlaybackGroupBinder.IPlaybackGroupListener> mListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<ITourPlaybackBinder.IChildChangeListener> mChildChangeListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<IPlaybackGroupBinder.IPlaybackPrepareListener> mPrepareListeners = new CopyOnWriteArrayList<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object; both the
     * poll and the inactivity timer post to it.
     */
    private Handler mHandler = new Handler();
    private TourPlayBackInactivityTracker mTourPlayBackInactivityTracker = new TourPlayBackInactivityTracker();
    /**
     * Becomes true when PlaybackPrepareTask finishes and false again on stop, so every new start
     * needs another preparePlayback.
     */
    private boolean mIsPrepared = false;
    /**
     * elapsedRealtime at the last start; while it stays 0, sendTourStoppedEvent reports a playing
     * time of 0.
     */
    private long mTourStartTimestamp;
    /**
     * Plain list without a duplicate check, so a listener registered twice is called twice.
     */
    private List<ITourPlaybackBinder.ITourCompleteListener> mTourCompleteListeners = new LinkedList<>();
    /**
     * When this is set and the call state is not idle, pollTriggers postpones the chosen trigger
     * instead of starting it.
     */
    private TelephonyManager mTelephonyMgr;


    /**
     * Registered in onPlaying and unregistered in onStopped; intents are handled only while the
     * tour is PLAYING and both extras are present.
     */
    private final BroadcastReceiver onQuizResultsChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getState() == PlaybackState.PLAYING) {
                String quizUri = intent.getStringExtra(ModelQuizResultsDownloadProvider.EXTRA_QUIZ_URI);
                String quizAnswer = intent.getStringExtra(ModelQuizResultsDownloadProvider.EXTRA_QUIZ_ANSWER);
                Log.d(LOG_TAG, "%s Got quiz results changed notification, uri=%s, answer=%s", mLogTag, quizUri, quizAnswer);
                if (quizUri == null || quizAnswer == null) {
                    Log.e(LOG_TAG, "%s Quiz answer cannot be checked, uri=%s, answer=%s", mLogTag, quizUri, quizAnswer);
                } else {
                    // Extract the uuid from the uri
                    Models.ensureModelDefault(Model1_2.class);
                    // The child uuid is parsed out of the quiz uri using the 1.2 model, which the
                    // previous line makes the default.
                    String childUuid = UrisModel1_2.extractMtgObjectUuid(Uri.parse(quizUri));
                    // Returns null for objects that are not children of this tour, and those are
                    // only logged.
                    IMTGObject child = findChild(childUuid);
                    // Only tourist attractions of this tour are handled
                    if (child != null && child.isTA()) {
                        // Check the child has a quiz
                        IQuiz quiz = child.getFirstContent().getQuiz();
                        // Children with no quiz in their first content get no event.
                        if (quiz != null) {
                            // Check whether the answer is correct and log it
                            boolean correct = false;
                            // Answers are matched ignoring case, and the first match decides; with
                            // no match, correct stays false. Example: answers "Oslo" (correct) and
                            // "Bergen", received "oslo", so correct becomes true.
                            for (IQuiz.IAnswer answer : quiz.getAnswers()) {
                                if (answer.getContent().equalsIgnoreCase(quizAnswer)) {
                                    correct = answer.isCorrect();
                                    break;
                                }
                            }
                            // The answer event is logged whether the answer is right or wrong;
                            // hasQuizAnswered later reads the correct flag from these events.
                            TourPlaybackLogEvent event = TourPlaybackLogEvent.createTouristAttractionQuizAnswerEvent(childUuid, correct, quizAnswer);
                            mPlaybackLog.addEvent(event);
                            // Notify listeners
                            notifyChildQuizPlayed(childUuid);
                        } else {
                            Log.d(LOG_TAG, "%s Child %s doesn't have a quiz", mLogTag, childUuid);
                        }
                    } else {
                        Log.d(LOG_TAG, "%s Child %s already visited or inactive", mLogTag, childUuid);
                    }
                }
            }
        }
    };

    /**
     * Field initializers run after the super constructor, so mLogTag is ready when the constructor
     * body below uses it.
     */
    private final String mLogTag = getLogTag();
    private PlaybackLog mPlaybackLog;
    private TourPlaybackPool mPlaybackPool;
    private TourPlaybackNotificationManager mTourPlaybackNotificationManager;
    private LocationMonitor mLocationMonitor;

    /**
     * The pool is shared by PlaybackManager, which creates child playbacks into it, and by
     * isChildPlaying and registerGroupPlaybackListener, which read it. The log is keyed by the
     * tour uuid, language and object hash.
     */
    public TourPlayback(Context context, MediaPlayerManager mediaPlayerManager, PlaybackDescriptor descriptor, IMTGObject mtgObject, Trigger trigger) throws IllegalArgumentException {
        super(context, descriptor, mtgObject, trigger, true);
        mPlaybackPool = new TourPlaybackPool(mLogTag);
        mPlaybackManager = new PlaybackManager(context, mediaPlayerManager, mPlaybackPool, LOG_TAG + mLogTag);
        mTriggerManager = new TriggerManager(context, mPlaybackManager);
        mPlaybackLog = new PlaybackLog(context, descriptor.mUuid, descriptor.mLanguage, mtgObject.getHash());
        mTourPlaybackNotificationManager = new TourPlaybackNotificationManager(this, context);
        mTelephonyMgr = null;
        // The monitor gets 10 * 60 * 1000 = 600000 ms, ten minutes; onPlaying starts it and
        // onStopped or onDestroyed stops it.
        mLocationMonitor = new LocationMonitor(context, 10 * 60 * 1000).withLogReporter();
    }

    /**
     * The log is loaded on the shared init executor. The error passed to the listener comes from
     * doInBackground, which returns null.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onInit(OnInitializationCompleteListener listener) {
        Log.d(LOG_TAG, "%s onInit called", mLogTag);

        // Log loading
        new PlaybackInitTask(listener) {

            @Override
            protected PlaybackError doInBackground(Void... params) {
                Log.d(LOG_TAG, "%s Playback log loading started", mLogTag);
                mPlaybackLog.load(0);
                Log.d(LOG_TAG, "%s Playback log loading complete", mLogTag);
                return null;
            }

            @Override
            protected void onPostExecute(PlaybackError error) {
                // Subscription happens only after the log has loaded, so manager callbacks that
                // add log events arrive after the load; a playback destroyed meanwhile never
                // subscribes and its listener is not called.
                if (!isDestroyed()) {
                    // Subscribe to playback manager notifications
                    mPlaybackManager.registerListener(TourPlayback.this);
                    // Notify listener
                    if (mListener != null) {
                        mListener.onPlaybackInitializationComplete(TourPlayback.this, error);
                    }
                    Log.d(LOG_TAG, "%s onInit complete", mLogTag);
                } else {
                    Log.d(LOG_TAG, "%s Initialization complete but the playback is destroyed", mLogTag);
                }
            }
        }.executeOnExecutor(PlaybackInitTask.INIT_POOL_EXECUTOR);
    }

    /**
     * Only INIT and STOPPED lead to a start. A complete tour is moved straight back to STOPPED, so
     * its triggers are never enabled.
     */
    @Override
    protected void onPlaying(PlaybackState oldState, Bundle extras) {
        Log.d(LOG_TAG, "%s onPlaying called", mLogTag);
        switch (oldState) {
            case INIT:
            case STOPPED:
                if (!isComplete()) {
                    // If the tour is new, add a mark into the log
                    if (mPlaybackLog.isEmpty()) {
                        // The start event is written only into an empty log, so resuming a tour
                        // adds no second one.
                        TourPlaybackLogEvent event = TourPlaybackLogEvent.createStartTourEvent();
                        mPlaybackLog.addEvent(event);
                    }
                    // Chooses "Tour Resumed" or "Tour Started" by whether the log already holds an
                    // event of type 1.
                    if (mPlaybackLog.hasEvent(1)) {
                        StatisticHelper.onTourPlaybackEvent(mContext, "Tour Resumed", mMtgObject.getUuid(),mContent.getLanguage(), mContent.getTitle(), isOffline(), "tour");
                    } else {
                        StatisticHelper.onTourPlaybackEvent(mContext, "Tour Started", mMtgObject.getUuid(),mContent.getLanguage(), mContent.getTitle(), isOffline(), "tour");
                    }

                    // Activate condition sources
                    mTriggerManager.enableConditionSources();
                    // Start checking triggers
                    mTriggerManager.enable();
                    //start inactivity tracker
                    mTourPlayBackInactivityTracker.enable();
                    // Start polling
                    mPollRunnable.schedule(0);
                    // Start mock location service if the mock map exist
                    IMap mockMap = mMtgObject.getMap();
                    // The map's route, when present, names the file for the mock location service,
                    // which runs only if the preference allows it.
                    String mockLocationFileName = mockMap != null ? mockMap.getRoute() : null;
                    if (mockLocationFileName != null) {
                        startMockLocationService(mockLocationFileName);
                    }

                    //register quizes obs
                    registerQuizesObserver();

                    // If the stack is not empty, start from the top
                    if (!mStack.isEmpty()) {
                        // Any trigger left on the stack is restarted rather than dropped, and its
                        // descriptor uses the tour's current language.
                        Trigger topTrigger = mStack.peek();
                        PlaybackDescriptor topDescriptor = createPlaybackDescriptor(topTrigger.getUuid(), mContent.getLanguage(), topTrigger.getPlaybackMode());
                        // Forcefully start the playback
                        mPlaybackManager.startPlayback(topDescriptor, null, topTrigger, null, false);
                    }
                    // Taken after the start steps, and used by sendTourStoppedEvent to measure the
                    // time spent playing.
                    mTourStartTimestamp = SystemClock.elapsedRealtime();
                    mLocationMonitor.start();
                } else {
                    Log.d(LOG_TAG, "%s Tour cannot be started since it's complete", mLogTag);
                    // This nested change leaves the tour in STOPPED even though a play was
                    // requested.
                    setNewState(PlaybackState.STOPPED, extras);
                }
                break;
            default:
                // PLAYING or DESTROYED as the old state is only logged; nothing is started.
                Log.e(LOG_TAG, "%s Unexpected previous state " + oldState, mLogTag);
        }
        Log.d(LOG_TAG, "%s onPlaying complete", mLogTag);
    }

    /**
     * From PLAYING this undoes everything onPlaying set up; from INIT there is nothing to undo.
     */
    @Override
    protected void onStopped(PlaybackState oldState, Bundle extras) {
        Log.d(LOG_TAG, "%s onStopped called", mLogTag);
        switch (oldState) {
            case PLAYING:
                // Log info about complete state
                if (isComplete() && !mPlaybackLog.hasEvent(5)) {
                    // Guarded by hasEvent(5), so a completed tour that is stopped again does not
                    // log a second completion event.
                    TourPlaybackLogEvent event = TourPlaybackLogEvent.createTourCompletedEvent(mMtgObject.getHash());
                    mPlaybackLog.addEvent(event);
                }
                // Sent before the queue and stack are cleared, so isComplete inside it still sees
                // the current stack.
                sendTourStoppedEvent();
                // A complete tour keeps its queue and stack; only an unfinished tour cancels
                // pending sounds and destroys its child playbacks.
                if (!isComplete()) {
                    // Delete sound queue
                    if (!mSoundQueue.isEmpty()) {
                        for (SoundTask task : mSoundQueue) {
                            // Cancelled tasks still report completion; with canceled true the
                            // completion callback does not start the next task.
                            task.cancel(false);
                        }
                        mSoundQueue.clear();
                    }
                    // Destroy stack and all its notifications
                    if (!mStack.isEmpty()) {
                        // destroyStack also consumes the non-geo triggers of each removed entry.
                        destroyStack();
                    }
                }
                stopMockLocationService();
                unregisterQuizesObserver();
                // Unset prepared flag, the prepare procedure has to be started again
                mIsPrepared = false;

                // Teardown runs roughly in the reverse order of onPlaying.
                mTourPlayBackInactivityTracker.disable();
                // Disable condition sources
                mTriggerManager.disable();
                mTriggerManager.disableConditionSources();
                // Do not leave not flushed logs, flush them
                mPlaybackLog.flush();
                // Just for case, remove polling runnable
                mPollRunnable.remove();
                // Clean TNCs
                mTourPlaybackNotificationManager.cancel(getObjectUuid(), "tour_recommend_many");

                // Listeners hear of completion only after the tour has been torn down.
                mLocationMonitor.stop();

                if (isComplete()) {
                    for (ITourPlaybackBinder.ITourCompleteListener listener : mTourCompleteListeners) {
                        listener.onTourComplete();
                    }
                }

                // The playback notification, if this group may show one, is hidden on stop.
                if (canShowNotification()) {
                    hideNotification();
                }
                break;
            case INIT:
                break;
            default:
                Log.e(LOG_TAG, "%s Unexpected previous state " + oldState, mLogTag);
        }
        Log.d(LOG_TAG, "%s onStopped complete", mLogTag);
    }

    /**
     * The statistics, stopped event, mock service and location monitor are handled only when
     * destruction interrupts PLAYING; the rest runs for any old state.
     */
    @Override
    protected void onDestroyed(PlaybackState oldState, Bundle extras) {
        Log.d(LOG_TAG, "%s onDestroyed called", mLogTag);
        if (oldState == PlaybackState.PLAYING) {
            StatisticHelper.onTourDestroyedWhenPlaying(mMtgObject != null ? mMtgObject.getUuid() : null);
            sendTourStoppedEvent();
            stopMockLocationService();
            mLocationMonitor.stop();
        }
        if (!mSoundQueue.isEmpty()) {
            for (SoundTask task : mSoundQueue) {
                task.cancel(false);
            }
            mSoundQueue.clear();
        }
        // Unlike onStopped, destruction also destroys the notification manager, the log and the
        // playback manager, so none of them may be used afterwards.
        mTourPlaybackNotificationManager.cancel(getObjectUuid(), "tour_recommend_many");
        mTourPlaybackNotificationManager.destroy();
        mPlaybackLog.destroy();
        mPollRunnable.remove();
        mTriggerManager.disable();
        mTriggerManager.disableConditionSources();
        mPlaybackManager.destroy();

        //stop inactivity tracker
        mTourPlayBackInactivityTracker.disable();
        if (canShowNotification()) {
            hideNotification();
        }

        Log.d(LOG_TAG, "%s onDestroyed complete", mLogTag);
    }

    /**
     * Handles notification actions for child objects. START plays the child as a SINGLE child of
     * this tour and still returns false; STOP and CANCEL return true only when they act.
     */
    @Override
    public boolean onPlaybackAction(String action, String childObjectUuid, String childObjectlanguage) {
        switch (action) {
            case "travel.opas.client.playback.START_PLAYBACK_ACTION": {
                Bundle options = new Bundle();
                options.putBoolean("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_EXTERNAL_CALL", true);
                // The external-call flag in the options travels with the state transition of the
                // child playback.
                playChild(new PlaybackDescriptor(childObjectUuid, childObjectlanguage, mMtgObject.getUuid(), PlaybackDescriptor.PlaybackMode.SINGLE, null), null, options);
                break;
            }
            case "travel.opas.client.playback.STOP_PLAYBACK_ACTION": {
                // If the current object is stopping, the skip action is not possible
                if (!mMtgObject.getUuid().equals(childObjectUuid)) {
                    // Stop is refused when the uuid is the tour's own; otherwise it acts only when
                    // isPlaying(descriptor) returns 0.
                    PlaybackDescriptor descriptor = new PlaybackDescriptor(childObjectUuid, childObjectlanguage, mMtgObject.getUuid(), PlaybackDescriptor.PlaybackMode.SINGLE, null);
                    if (mPlaybackManager.isPlaying(descriptor) == 0) {
                        stopChild(descriptor, null);
                        return true;
                    }
                }
                break;
            }
            case "travel.opas.client.playback.CANCEL_PLAYBACK_ACTION": {
                // Find the playback to skip
                PlaybackDescriptor descriptor = new PlaybackDescriptor(childObjectUuid, childObjectlanguage, mMtgObject.getUuid(), PlaybackDescriptor.PlaybackMode.SINGLE, null);
                if (mPlaybackManager.isPlaying(descriptor) == 0) {
                    Bundle options = new Bundle();
                    // Cancelling destroys the child rather than stopping it, giving "Skipped" as
                    // the completion reason.
                    options.putString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_COMPLETION_REASON_EXTRA", "Skipped");
                    destroyChild(descriptor, options);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Runs for each child playback the manager creates: it consumes and logs the trigger, updates
     * the score, logs the media kind, watches for destruction and announces the playback to group
     * listeners.
     */
    @Override
    public void onNewPlaybackCreated(PlaybackManager playbackManager, APlayback playback) {
        Log.d(LOG_TAG, "%s onNewPlaybackCreated called, descriptor=%s", mLogTag, playback.toString());
        String mtgObjectUuid;
        // Mark the trigger as consumed and leave info in the log
        Trigger trigger = playback.getTrigger();
        Trigger.Type triggerType = trigger.getType();
        // External and sequence triggers are not consumed or logged as played here; pollTriggers
        // can consume an external one later once its zone trigger is raised.
        if (triggerType != Trigger.Type.EXTERNAL_TRIGGER && triggerType != Trigger.Type.SEQUENCE_TRIGGER) {
            mtgObjectUuid = playback.getObjectUuid();
            mTriggerManager.consumeTrigger(mtgObjectUuid, playback.getDescriptor().mPlaybackMode);
            TourPlaybackLogEvent event = TourPlaybackLogEvent.createTouristAttractionPlayedEvent(mtgObjectUuid);
            mPlaybackLog.addEvent(event);
            // One more has been visited, update the score
            // the touched TA is not null
            // the played TA is not hidden
            IMTGObject touristAttractionTouched = findChild(mtgObjectUuid);
            // Only visible tourist attractions that belong to this tour count towards the score.
            if (touristAttractionTouched != null && touristAttractionTouched.isTA() && !touristAttractionTouched.isHidden()) {
                // If needed, increase a number of visited TA
                mTourPlaybackScore.incrementVisitedTACount();
            }
            // Listeners get the state as getChildObjectState computes it after the consumption
            // above.
            IPlaybackGroupBinder.ChildObjectState state = getChildObjectState(mtgObjectUuid);
            notifyChildChangeListeners(mtgObjectUuid, state);
        }
        //  Leave info in the log and notify listeners
        mtgObjectUuid = playback.getObjectUuid();
        // VideoPlayback is tested first; any other SinglePlayback is logged as audio, and other
        // kinds get no media event.
        if (playback instanceof VideoPlayback) {
            TourPlaybackLogEvent event = TourPlaybackLogEvent.createTouristAttractionVideoPlayedEvent(mtgObjectUuid);
            mPlaybackLog.addEvent(event);
            notifyChildVideoPlayed(mtgObjectUuid);
        } else if (playback instanceof SinglePlayback) {
            TourPlaybackLogEvent event = TourPlaybackLogEvent.createTouristAttractionAudioPlayedEvent(mtgObjectUuid);
            mPlaybackLog.addEvent(event);
            notifyChildAudioPlayed(mtgObjectUuid);
        }
        // Listen to destroy event to re-start the stack
        playback.registerPlaybackListenerInternal(mDestroyListener);
        // Notify listeners about new single playback
        notifyOnNewSinglePlayback(playback.getDescriptor(), (ISinglePlaybackBinder) playback.getBinder());
    }

    /**
     * Treats a failed start like a finished one: the trigger is consumed and the media event
     * logged, but only for entries found on the stack. An error sound is queued, the entry is
     * removed and listeners are told.
     */
    @Override
    public void onNewPlaybackError(PlaybackManager playbackManager, PlaybackDescriptor descriptor, PlaybackError error) {
        Log.d(LOG_TAG, "%s onNewPlaybackError called, descriptor=%s", mLogTag, descriptor.toString());

        Trigger trigger = findStackTrigger(descriptor.mUuid, descriptor.mPlaybackMode);
        if (trigger != null) {
            // Mark the trigger as consumed, all groups should be finished
            if (trigger.getType() != Trigger.Type.EXTERNAL_TRIGGER && trigger.getType() != Trigger.Type.SEQUENCE_TRIGGER) {
                // Besides the failed trigger, the child's non-geo triggers are consumed, unlike in
                // onNewPlaybackCreated.
                mTriggerManager.consumeTrigger(descriptor.mUuid, descriptor.mPlaybackMode);
                mTriggerManager.consumeNonGeoTriggers(descriptor.mUuid);
                TourPlaybackLogEvent event = TourPlaybackLogEvent.createTouristAttractionPlayedEvent(descriptor.mUuid);
                mPlaybackLog.addEvent(event);
                // One more has been visited, update the score
                // the touched TA is not null
                // the played TA is not hidden
                IMTGObject touristAttractionTouched = findChild(descriptor.mUuid);
                // Scores the same way as a successful start, so a failed attraction counts as
                // visited.
                if (touristAttractionTouched != null && touristAttractionTouched.isTA() && !touristAttractionTouched.isHidden()) {
                    // If needed, increase a number of visited TA
                    mTourPlaybackScore.incrementVisitedTACount();
                }
            }
            // Leave info in the log and notify listeners
            if (descriptor.mPlaybackMode == PlaybackDescriptor.PlaybackMode.VIDEO) {
                TourPlaybackLogEvent event = TourPlaybackLogEvent.createTouristAttractionVideoPlayedEvent(descriptor.mUuid);
                mPlaybackLog.addEvent(event);
                notifyChildVideoPlayed(descriptor.mUuid);
            } else if (descriptor.mPlaybackMode == PlaybackDescriptor.PlaybackMode.SINGLE) {
                TourPlaybackLogEvent event = TourPlaybackLogEvent.createTouristAttractionAudioPlayedEvent(descriptor.mUuid);
                mPlaybackLog.addEvent(event);
                notifyChildAudioPlayed(descriptor.mUuid);
            }
        }

        // With a null descriptor, the completion callback of this sound starts no playback.
        playSound(SoundTask.Type.SOUND_ERROR, null, null);

        // Remove the descriptor from the stack since the playback is in broken state
        removeDescriptorFromTheStack(descriptor);
        // Notify listeners about playback error
        notifyOnNewSinglePlaybackError(descriptor, error);
        // Notify listener about object state changed
        IPlaybackGroupBinder.ChildObjectState state = getChildObjectState(descriptor.mUuid);
        // Called after the entry is gone from the stack, so the state is COMPLETE or ACTIVE, not
        // PLAYING.
        notifyChildChangeListeners(descriptor.mUuid, state);
    }

    /**
     * Returns false only when the uuid is not a child of this tour. A stack entry with the same
     * uuid and mode is resumed if it is on top, or has everything above it destroyed; any other
     * request clears the stack and pushes a new trigger.
     */
    @Override
    public boolean playChild(PlaybackDescriptor descriptor, Trigger trigger, Bundle extras) {
        Log.d(LOG_TAG, "%s playChild called, descriptor=%s", mLogTag, descriptor.toString());

        // Do we know anything about the child?
        IMTGObject mtgObject = findChild(descriptor.mUuid);
        // Nothing is pushed or started for unknown uuids.
        if (mtgObject == null) {
            Log.e(LOG_TAG, "%s Child not found, playing aborted", mLogTag);
            return false;
        }

        boolean addTriggerToTheStack = true;
        // If the stack is not empty, try to find the descriptor in it
        if (!mStack.isEmpty()) {
            Trigger stackTrigger = findStackTrigger(descriptor.mUuid, descriptor.mPlaybackMode);
            if (stackTrigger != null) {
                Log.d(LOG_TAG, "%s Trigger found in the stack", mLogTag);
                // Compared by identity, because findStackTrigger returns the stack's own instance.
                if (mStack.peek() == stackTrigger) {
                    // This playback is on the top, resume it
                    Log.d(LOG_TAG, "%s It's the top, resume it", mLogTag);
                    mPlaybackManager.startPlayback(descriptor, null, stackTrigger, extras, false);
                } else {
                    // The playback is compatible but not on the top, destroy everything on top of the playback
                    destroyStackPartly(stackTrigger);
                }
                // In both cases the existing entry is reused, so no duplicate trigger is pushed.
                addTriggerToTheStack = false;
            } else {
                // The stack is known to be non-empty here, so peek cannot fail. Example: audio for
                // A on top and a video request for A: the audio stays below and a video trigger
                // for A is pushed over it.
                if (descriptor.mPlaybackMode == PlaybackDescriptor.PlaybackMode.VIDEO && mStack.peek().getUuid().equals(descriptor.mUuid)) {
                    //user can open a video playback when audio for the same point is playing
                    Log.d(LOG_TAG, "%s Video playback is going to be played for the current TA,the audio will be paused", mLogTag);
                } else {
                    // The playback is incompatible with the top item of the stack, destroy the stack
                    Log.d(LOG_TAG, "%s Trigger not found in the stack, destroy everything", mLogTag);
                    destroyStackPartly(null);
                }
            }
        }
        // Put a new trigger on the stack and start its playback
        if (addTriggerToTheStack) {
            Log.d(LOG_TAG, "%s Add new playback to the stack", mLogTag);
            // Create external trigger if the original trigger is null
            Trigger newTrigger = trigger;
            // Playbacks started by hand get an ExternalTrigger that carries the activation type
            // from extras when one is given.
            if (newTrigger == null) {
                Log.d(LOG_TAG, "%s Create external trigger for the new playback", mLogTag);
                String activationType = null;
                if (extras != null) {
                    activationType = extras.getString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_ACTIVATION_TYPE_EXTRA");
                }
                if (activationType != null) {
                    newTrigger = new ExternalTrigger(descriptor.mUuid, descriptor.mLanguage, TourPriorities.identifyObjectType(mtgObject), descriptor.mPlaybackMode, activationType);
                } else {
                    newTrigger = new ExternalTrigger(descriptor.mUuid, descriptor.mLanguage, TourPriorities.identifyObjectType(mtgObject), descriptor.mPlaybackMode);
                }
            }
            // Pushed before starting, so the manager callbacks can find the trigger with
            // findStackTrigger.
            mStack.push(newTrigger);
            mPlaybackManager.startPlayback(descriptor, null, newTrigger, extras, false);
        }
        // True even when the call only destroyed the entries above an existing one.
        return true;
    }

    /**
     * Delegates to the manager; the stack changes only later, through DestroyListener if the
     * playback is destroyed.
     */
    @Override
    public void stopChild(PlaybackDescriptor descriptor, Bundle extras) {
        Log.d(LOG_TAG, "%s stopChild called, descriptor=%s", mLogTag, descriptor.toString());
        mPlaybackManager.stopPlayback(descriptor, extras);
        Log.d(LOG_TAG, "%s stopChild complete", mLogTag);
    }

    /**
     * Counts any SINGLE playback of the child that is in the pool, in the tour's language,
     * whatever its state; video playbacks are not matched.
     */
    @Override
    public boolean isChildPlaying(String childObjectUuid) {
        String currentLanguage = getDescriptor().mLanguage;
        PlaybackDescriptor descriptor = new PlaybackDescriptor(childObjectUuid, currentLanguage, mMtgObject.getUuid(), PlaybackDescriptor.PlaybackMode.SINGLE, null);
        return mPlaybackPool.find(descriptor) != null;
    }

    /**
     * Like hasVideoPlayed and hasVisited, it rejects a null or empty uuid with
     * IllegalArgumentException and asks the log for an event that matches a freshly built
     * template.
     */
    @Override
    public boolean hasAudioPlayed(String childObjectUuid) {
        if (childObjectUuid == null || childObjectUuid.isEmpty()) {
            throw new IllegalArgumentException("childUuid not specified, childUuid=" + childObjectUuid);
        }
        TourPlaybackLogEvent expected = TourPlaybackLogEvent.createTouristAttractionAudioPlayedEvent(childObjectUuid);
        return mPlaybackLog.hasEvent(expected);
    }

    @Override
    public boolean hasVideoPlayed(String childObjectUuid) {
        if (childObjectUuid == null || childObjectUuid.isEmpty()) {
            throw new IllegalArgumentException("childUuid not specified, childUuid=" + childObjectUuid);
        }
        TourPlaybackLogEvent expected = TourPlaybackLogEvent.createTouristAttractionVideoPlayedEvent(childObjectUuid);
        return mPlaybackLog.hasEvent(expected);
    }

    @Override
    public boolean hasQuizAnswered(String childObjectUuid, boolean correct) {
        if (childObjectUuid == null || childObjectUuid.isEmpty()) {
            throw new IllegalArgumentException("childUuid not specified, childUuid=" + childObjectUuid);
        }
        // Template only; hasEvent and getEvents decide which fields matter for matching. With
        // correct false, the result is whatever hasEvent reports for this template.
        TourPlaybackLogEvent expected = TourPlaybackLogEvent.createTouristAttractionQuizAnswerEvent(childObjectUuid, false, null);
        if (correct) {
            // If correct quiz answer is expected, check through all quiz answer events and if at least one correct answer is found,
            // return success
            for (APlaybackLogEvent event : mPlaybackLog.getEvents(expected)) {
                // One correct answer among the matching events is enough, even if later answers
                // were wrong.
                if (TourPlaybackLogEvent.getTouristAttractionQuizAnsweredCorrectFlag(event)) {
                    return true;
                }
            }
            return false;
        } else {
            return mPlaybackLog.hasEvent(expected);
        }
    }

    @Override
    public boolean hasVisited(String childObjectUuid) {
        if (childObjectUuid == null || childObjectUuid.isEmpty()) {
            throw new IllegalArgumentException("childUuid not specified, childUuid=" + childObjectUuid);
        }
        TourPlaybackLogEvent expected = TourPlaybackLogEvent.createTouristAttractionPlayedEvent(childObjectUuid);
        return mPlaybackLog.hasEvent(expected);
    }

    /**
     * Before preparation the score is null. Each getter then records a non-fatal exception with
     * Crashlytics and returns a fallback: 1 for total, multiplier and max, and 0 for visited and
     * score.
     */
    @Override
    public int getTotalTACount() {
        if (mTourPlaybackScore != null)
            return mTourPlaybackScore.getTotalTACount();
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("playback score is null"));
        return 1;
    }

    @Override
    public int getVisitedTACount() {
        if (mTourPlaybackScore != null)
            return mTourPlaybackScore.getVisitedTACount();
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("playback score is null"));
        return 0;
    }

    @Override
    public int getScore() {
        if (mTourPlaybackScore != null)
            return mTourPlaybackScore.getScore();
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("playback score is null"));
        return 0;
    }

    @Override
    public int getScoreMultiplier() {
        if (mTourPlaybackScore != null)
            return mTourPlaybackScore.getMultiplier();
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("playback score is null"));
        return 1;
    }

    @Override
    public int getMaxScore() {
        if (mTourPlaybackScore != null)
            return mTourPlaybackScore.getMaxScore();
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("playback score is null"));
        return 1;
    }

    @Override
    public String getCategory() {
        // Read directly from the tour object.
        return mMtgObject.getCategory();
    }

    private void registerQuizesObserver() {
        Log.d(LOG_TAG, "%s Register the quizes observer", mLogTag);
        // LocalBroadcastManager delivers only intents sent within this process.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(onQuizResultsChanged, new IntentFilter(ModelQuizResultsDownloadProvider.ACTION_QUIZ_INSERTED));
    }

    private void unregisterQuizesObserver() {
        Log.d(LOG_TAG, "%s Unregister the quizes observer", mLogTag);
        // Paired with registerQuizesObserver in onPlaying.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(onQuizResultsChanged);

    }

    @Override
    public void destroyChild(PlaybackDescriptor descriptor, Bundle extras) {
        Log.d(LOG_TAG, "%s destroyChild called, descriptor=%s", mLogTag, descriptor.toString());
        // The stack is cleaned up by DestroyListener once the playback reaches DESTROYED.
        mPlaybackManager.destroyPlayback(descriptor, extras, null);
        Log.d(LOG_TAG, "%s destroyChild complete", mLogTag);
    }

    /**
     * Only SINGLE mode is checked. A stack entry gives PLAYING, including one still waiting under
     * the top; otherwise a consumed trigger gives COMPLETE, and anything else is ACTIVE.
     */
    @Override
    public IPlaybackGroupBinder.ChildObjectState getChildObjectState(String objectUuid) {
        IPlaybackGroupBinder.ChildObjectState state = IPlaybackGroupBinder.ChildObjectState.ACTIVE;
        // First, look for the uuid in the stack
        Trigger trigger = findStackTrigger(objectUuid, PlaybackDescriptor.PlaybackMode.SINGLE);
        if (trigger != null) {
            // The object is playing or pending to be played, notify
            state = IPlaybackGroupBinder.ChildObjectState.PLAYING;
        } else {
            // The object is not playing, try to find a consumed trigger
            trigger = mTriggerManager.findConsumedTrigger(objectUuid, PlaybackDescriptor.PlaybackMode.SINGLE);
            if (trigger != null) {
                // The playback group has been consumed
                state = IPlaybackGroupBinder.ChildObjectState.COMPLETE;
            }
        }
        return state;
    }

    @Override
    public void registerChildChangeListener(IChildChangeListener listener) {
        // Registering the same listener twice has no effect.
        if (!mChildChangeListeners.contains(listener)) {
            mChildChangeListeners.add(listener);
        }
    }

    @Override
    public void unregisterChildChangeListener(IChildChangeListener listener) {
        mChildChangeListeners.remove(listener);

    }

    /**
     * Destroys the stack, cancels sounds, and clears the log, triggers and score, all with
     * mResetting set so the emptied stack does not stop the tour. Listeners are told after the
     * flag is cleared, and the end notification is cancelled.
     */
    @Override
    public void reset() {
        Log.d(LOG_TAG, "%s reset called", mLogTag);
        mResetting = true;
        // Destroy the stack
        StatisticHelper.onTourPlaybackEvent(mContext, "Tour Reset", mMtgObject.getUuid(), mContent.getLanguage(), mContent.getTitle(), isOffline(), "tour");
        // This runs before the log is cleared, so the destroy path still sees the old log.
        destroyStack();
        // Delete sound queue
        if (!mSoundQueue.isEmpty()) {
            for (SoundTask task : mSoundQueue) {
                task.cancel(false);
            }
            mSoundQueue.clear();
        }
        // Delete the log
        mPlaybackLog.clear();
        // Reset triggers
        mTriggerManager.reset();
        // Reset the score
        if (mTourPlaybackScore != null) {
            mTourPlaybackScore.reset();
        }
        mResetting = false;
        notifyOnReset();
        // The inactivity timer runs only while playing, so it restarts only then.
        if (getState() == PlaybackState.PLAYING) {
            mTourPlayBackInactivityTracker.reset();
        }
        mTourPlaybackNotificationManager.cancel(getDescriptor().mUuid, "end_tour");
        Log.d(LOG_TAG, "%s reset complete", mLogTag);
    }

    /**
     * Started means the log holds an event of type 1 or of type 4.
     */
    @Override
    public boolean isStarted() {
        return mPlaybackLog.hasEvent(1) || mPlaybackLog.hasEvent(4);
    }

    /**
     * Before preparation only the logged completion counts. After it, an empty stack with every
     * trigger group complete also counts, even before that event is written.
     */
    @Override
    public boolean isComplete() {
        return mPlaybackLog.hasEvent(5) || (mIsPrepared && mStack.isEmpty() && mTriggerManager.allGroupsAreComplete());
    }

    @Override
    public boolean isPrepared() {
        return mIsPrepared;
    }

    /**
     * The trigger manager is null-checked, like in the three getters below; the statistic is sent
     * only when playing in sequence is turned on.
     */
    @Override
    public void setPlayInSequence(boolean playInSequence) {
        if (mTriggerManager != null)
            mTriggerManager.setPlayInSequence(playInSequence);

        //statistics
        if (playInSequence) {
            // The statistic uses the tour's type, title, uuid, language and whether its content is
            // downloaded.
            StatisticHelper.onStartAutoPlay(mContext, mMtgObject.getType(), mContent.getTitle(), mMtgObject.getUuid(), mContent.getLanguage(), null, "Full", mContent.isDownloaded(), false);
        }
    }

    @Override
    public boolean isPlayInSequence() {
        return mTriggerManager != null && mTriggerManager.isPlayInSequence();
    }

    @Override
    public boolean canPlayInSequence() {
        return mTriggerManager != null && mTriggerManager.canPlayInSequence();
    }

    @Override
    public int getTotalPlayedInSequence() {
        // Returns 0 without a trigger manager.
        return mTriggerManager != null ? mTriggerManager.getTotalPlayedInSequence() : 0;
    }

    @Override
    public IPlaybackBinder getBinder() {
        return this;
    }

    @Override
    public boolean isIntroBeepRequired(Bundle extras) {
        // A tour playback never asks for the intro beep.
        return false;
    }

    /**
     * A helper method to cause a new IChildChangeListener event
     */
    private void notifyChildChangeListeners(String childObjectUuid, IPlaybackGroupBinder.ChildObjectState state) {
        // Each listener receives the state computed by the caller, not one computed again per
        // listener.
        for (IChildChangeListener listener : mChildChangeListeners) {
            listener.onChildNewState(this, childObjectUuid, state);
        }
    }

    /**
     * Changes of the current playback need no handling at group level.
     */
    @Override
    public void onNewCurrentPlayback(PlaybackManager playbackManager, APlayback oldPlayback, APlayback newPlayback) {
        // Do nothing
    }

    /**
     * Runs on AsyncTask.THREAD_POOL_EXECUTOR. It writes the trigger manager's triggers and a new
     * score off the main thread, and mIsPrepared is set only afterwards, in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class PlaybackPrepareTask extends AsyncTask<Void, Void, PlaybackError> {

        @Override
        protected PlaybackError doInBackground(Void... params) {
            Log.d(LOG_TAG, "%s Background prepare started", mLogTag);

            // Get model objects for the model version is being used
            IDataRoot children = getChildren();
            // Gives the 1.2 model for the children's own model, so each JSON element can be turned
            // into an object below.
            Model1_2 model = Models.ensureModel(children.getModel(), Model1_2.class);

            // Build the child objects
            List<IMTGObject> childrenList = new ArrayList<>(children.getListSize());
            // The list has the capacity given by getListSize and keeps the order of the JSON data.
            List<JsonElement> childrenElements = children.getDataAsList(JsonElement.class);
            for (JsonElement childElement : childrenElements) {
                IMTGObject childObject = model.getMTGObject(childElement);
                childrenList.add(childObject);
            }

            // Create triggers, it takes time
            IPlayback guide = mContent != null ? mContent.getPlayback() : null;
            // Without content or a playback guide no triggers are created, and the tour can still
            // be prepared.
            if (guide != null) {
                mTriggerManager.createTriggers(guide, childrenList, mTourPlaybackNotificationManager);
            }

            List<APlaybackLogEvent> events = mPlaybackLog.getEvents();
            // Counts only visible tourist attractions. Example: five children, three of them
            // attractions and one of those hidden, gives a total of 2.
            int totalTa = 0;
            for (IMTGObject child : childrenList) {
                if (child.isTA() && !child.isHidden()) {
                    totalTa++;
                }
            }
            // A fresh score is built on each preparation, and the replay below brings its visited
            // count back in line with the log.
            mTourPlaybackScore = new TourPlaybackScore(totalTa);
            for (APlaybackLogEvent event : events) {
                // Only events that are tour events and played events are replayed; their uuids are
                // scored and consumed without writing new events.
                if (TourPlaybackLogEvent.isTourEvent(event)) {
                    if (TourPlaybackLogEvent.isTouristAttractionPlayedEvent(event)) {
                        // If the playback has already played, consume relative triggers
                        // Do not log these events to avoid duplications
                        String uuid = TourPlaybackLogEvent.getTouristAttractionPlayedUuid(event);
                        // Increase the visited TA count so that the score is correct
                        IMTGObject touristAttractionTouched = findChild(uuid);

                        if (touristAttractionTouched != null && touristAttractionTouched.isTA() && !touristAttractionTouched.isHidden()) {
                            // If needed, increase a number of visited TA
                            mTourPlaybackScore.incrementVisitedTACount();
                        }
                        // Consume triggers
                        mTriggerManager.consumeTrigger(uuid, PlaybackDescriptor.PlaybackMode.SINGLE);
                        // Non-geo triggers of visited children are consumed too, matching the
                        // error path in onNewPlaybackError.
                        mTriggerManager.consumeNonGeoTriggers(uuid);
                    }
                }
            }

            Log.d(LOG_TAG, "%s Background initialization complete", mLogTag);
            return null;
        }

        /**
         * mIsPrepared becomes true even when an error is passed. Each waiting listener is called
         * once and then dropped, and mPrepareTask is cleared even when the group was destroyed.
         */
        @Override
        protected void onPostExecute(PlaybackError error) {
            if (!isDestroyed()) {
                mIsPrepared = true;
                for (IPlaybackPrepareListener listener : mPrepareListeners) {
                    if (error != null) {
                        listener.onPlaybackPrepareError(error);
                    } else {
                        listener.onPlaybackPrepareComplete();
                    }
                }
                // Clean it up just for case
                mPrepareListeners.clear();

            } else {
                Log.d(LOG_TAG, "%s Initialization complete but the playback is destroyed", mLogTag);
            }
            mPrepareTask = null;
        }
    }

    /**
     * Registered on each new child playback and removed from it on DESTROYED, so it fires at most
     * once per playback.
     */
    private class DestroyListener implements APlayback.PlaybackListener {

        @Override
        public void onPlaybackStateChanged(APlayback playback, PlaybackState oldState, PlaybackState newState) {
            if (newState == PlaybackState.DESTROYED) {
                Log.d(LOG_TAG, "%s IPlayback destroyed, remove from the stack, descriptor=%s", mLogTag, playback.getDescriptor());
                playback.unregisterPlaybackListenerInternal(this);
                // Skipped while destroyStack runs, which removes entries itself, and after the
                // group itself is destroyed.
                if (!mDestroyingStack && !isDestroyed()) {
                    removeDescriptorFromTheStack(playback.getDescriptor());
                    //notify the trigger was consumed or resumed
                    if (playback.getTrigger().getType() != Trigger.Type.EXTERNAL_TRIGGER) {
                        IPlaybackGroupBinder.ChildObjectState newChildObjectState = getChildObjectState(playback.getObjectUuid());
                        notifyChildChangeListeners(playback.getObjectUuid(), newChildObjectState);
                    }
                } else {
                    Log.d(LOG_TAG, "%s The stack is being replaced, nothing to do", mLogTag);
                }
            }
        }


    }

    /**
     * Each run polls and then schedules itself again 200 ms later, until the group is destroyed.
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
            if (!isDestroyed()) {
                // Removing the pending post first keeps at most one copy of this runnable in the
                // queue.
                remove();
                mHandler.postDelayed(this, delay);
            }
        }

        public void remove() {
            mHandler.removeCallbacks(this);
        }

    }

    /**
     * First links one hand-started SINGLE trigger to its raised zone trigger and counts that child
     * as played. Then it asks the trigger manager for a trigger that should start over the current
     * stack.
     */
    private void pollTriggers() {
        // First of all, check whether there is an outside trigger in the stack
        if (!mStack.isEmpty()) {
            for (Trigger trigger : mStack) {
                // Only the first matching trigger is handled in a poll, because of the break
                // below; any others wait for later polls.
                if (trigger.getType() == Trigger.Type.EXTERNAL_TRIGGER && trigger.getPlaybackMode() == PlaybackDescriptor.PlaybackMode.SINGLE) {
                    // The playback has been started manually
                    String uuid = trigger.getUuid();
                    Trigger newTrigger = mTriggerManager.findTrigger(uuid, PlaybackDescriptor.PlaybackMode.SINGLE);
                    if (newTrigger != null && newTrigger.isRaised()) {
                        // The manually started playback has found its zone trigger, assume it is consumed
                        Log.d(LOG_TAG, "%s Found a zone trigger for the manually started, consume it", mLogTag);
                        // Consumed under the mode of the zone trigger, then logged and scored like
                        // a geo-triggered start in onNewPlaybackCreated.
                        mTriggerManager.consumeTrigger(uuid, newTrigger.getPlaybackMode());
                        TourPlaybackLogEvent event = TourPlaybackLogEvent.createTouristAttractionPlayedEvent(uuid);
                        mPlaybackLog.addEvent(event);
                        // One more has been visited, update the score
                        // the touched TA is not null
                        // the played TA is not hidden
                        IMTGObject touristAttractionTouched = findChild(uuid);
                        if (touristAttractionTouched != null && touristAttractionTouched.isTA() && !touristAttractionTouched.isHidden()) {
                            // If needed, increase a number of visited TA
                            mTourPlaybackScore.incrementVisitedTACount();
                        }
                        IPlaybackGroupBinder.ChildObjectState state = getChildObjectState(uuid);
                        notifyChildChangeListeners(uuid, state);
                        ((ExternalTrigger) trigger).setInternal(true);

                        break;
                    }
                }
            }
        }

        // Next, poll triggers
        Trigger trigger = mTriggerManager.poll(mStack, null);
        // poll receives the current stack and returns null when nothing should start.
        if (trigger != null) {
            Log.d(LOG_TAG, "%s Trigger with a higher priority identified, trigger=%s", mLogTag, trigger.toString());
            // Check whether it's allowable to play the pending playback
            boolean phoneCallIsActive = false;
            if (mTelephonyMgr != null){
                phoneCallIsActive = mTelephonyMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE;
                if (phoneCallIsActive)
                    Log.w(LOG_TAG, "Telephony: Call state not idle.");
            }
            // The trigger is pushed before the playback starts, for the same reason as in
            // playChild.
            if (!phoneCallIsActive) {
                mStack.push(trigger);
                PlaybackDescriptor descriptor = createPlaybackDescriptor(trigger.getUuid(), mContent.getLanguage(), trigger.getPlaybackMode());
                mPlaybackManager.startPlayback(descriptor, null, trigger,null, false);
            } else {
                // A postponed trigger is not pushed; how it is offered again is up to the trigger.
                trigger.postpone();
            }
            // Picking a trigger, even a postponed one, counts as activity.
            mTourPlayBackInactivityTracker.reset();
        }
        // Always reset the poll task
        mPollRunnable.remove();
    }

    /**
     * Removes the matching entry. If that was the top and the tour is now complete, outside reset,
     * it posts the end notification and stops the tour. Example: stack [A] and all groups
     * complete: removing A stops the tour.
     */
    private void removeDescriptorFromTheStack(PlaybackDescriptor descriptor) {
        Log.d(LOG_TAG, "%s Remove descriptor from the stack, descriptor=%s", mLogTag, descriptor);
        // Find the trigger in the stack
        Trigger trigger = findStackTrigger(descriptor.mUuid, descriptor.mPlaybackMode);
        if (trigger != null) {
            // Should we start the top of the stack? It's only possible when the current trigger is the top of the stack
            boolean stackTopRemoved = mStack.peek() == trigger;
            mStack.remove(trigger);
            // If we have just removed the top item and the tour is complete, stop the tour
            if (stackTopRemoved && isComplete() && !mResetting) {
                Log.d(LOG_TAG, "%s Tour is complete", mLogTag);
                mTourPlaybackNotificationManager.notify(mDescriptor.mUuid, "end_tour", null, null);
                setNewState(PlaybackState.STOPPED, null);
            }
        } else {
            // A missing entry is only logged; the stack stays unchanged.
            Log.e(LOG_TAG, "%s Trigger not found in the stack, descriptor=%s", mLogTag, descriptor);
        }
    }

    /**
     * Empties the stack from the top down, removing each entry itself and then destroying its
     * playback. mDestroyingStack makes DestroyListener skip the entries, and sounds stay blocked
     * for the whole loop.
     */
    private void destroyStack() {
        Log.d(LOG_TAG, "%s Destroy stack called", mLogTag);
        mDestroyingStack = true;
        mPlaybackManager.setSoundBlocked(true);
        while (!mStack.isEmpty()) {
            Trigger trigger = mStack.peek();
            PlaybackDescriptor descriptor = createPlaybackDescriptor(trigger.getUuid(), mContent.getLanguage(), trigger.getPlaybackMode());
            // Removal comes before the destroy call, so each pass of the loop shrinks the stack.
            removeDescriptorFromTheStack(descriptor);
            mPlaybackManager.destroyPlayback(descriptor, null, null);
            mTriggerManager.consumeNonGeoTriggers(descriptor.mUuid);
        }
        mPlaybackManager.setSoundBlocked(false);
        mDestroyingStack = false;
    }

    /**
     * Destroys entries from the top down to, but not including, upToTrigger, matched by identity;
     * null clears the whole stack. Example: bottom to top [A, B, C] with A: C and B are destroyed
     * and A stays on top.
     */
    private void destroyStackPartly(Trigger upToTrigger) {
        Log.d(LOG_TAG, "%s Destroy stack partly called", mLogTag);
        if (!mStack.isEmpty()) {
            mPlaybackManager.setSoundBlocked(true);
            while (!mStack.isEmpty()) {
                // Cleaning of the stack is performed by an instance of DestroyListener
                Trigger topTrigger = mStack.peek();
                if (topTrigger == upToTrigger) {
                    // There can be no more items, exit the loop
                    break;
                }
                // Obtain the descriptor of the top playback and request to destroy it
                PlaybackDescriptor topDescriptor = createPlaybackDescriptor(topTrigger.getUuid(), mContent.getLanguage(), topTrigger.getPlaybackMode());
                // DestroyListener normally pops the entry during this call.
                mPlaybackManager.destroyPlayback(topDescriptor, null, null);
                mTriggerManager.consumeNonGeoTriggers(topDescriptor.mUuid);
                // The top playback is not removed, for some reason. Perhaps, it's been destroyed, not just stopped
                if (!mStack.isEmpty() && topTrigger == mStack.peek()) {
                    Log.w(LOG_TAG, "%s The playback is not removed, perhaps it's been destroyed", mLogTag);
                    mStack.pop();
                }
            }
            mPlaybackManager.setSoundBlocked(false);
        } else {
            Log.e(LOG_TAG, "%s Trying to remove triggers from the empty stack", mLogTag);
        }
    }

    private PlaybackDescriptor createPlaybackDescriptor(String mtgObjectUuid, String language, PlaybackDescriptor.PlaybackMode mode) {
        // Descriptors always name this tour's uuid as the parent; the last argument is null.
        return new PlaybackDescriptor(mtgObjectUuid, language, mMtgObject.getUuid(), mode, null);
    }

    /**
     * Children must already be loaded, or a RuntimeException is thrown. A prepared group completes
     * the call at once; otherwise the listener waits for the one running task. Example: two calls
     * during preparation start a single task, and only the first caller gets
     * onPlaybackPrepareStarted.
     */
    @Override
    public void preparePlayback(IPlaybackGroupBinder.IPlaybackPrepareListener listener) {
        // Check that children are already loaded
        if (!isChildrenLoaded()) {
            throw new RuntimeException("Children must be loaded first");
        }
        if (isPrepared()) {
            listener.onPlaybackPrepareComplete();
        } else {
            // Queued listeners are called from onPostExecute and removed there.
            mPrepareListeners.add(listener);
            // Check that the work is not already in progress
            if (mPrepareTask == null) {
                mPrepareTask = new PlaybackPrepareTask();
                mPrepareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                listener.onPlaybackPrepareStarted();
            } else {
                Log.d(LOG_TAG, "%s Playback preparation is in progress", mLogTag);
            }
        }
    }

    @Override
    public void unregisterPlaybackPrepareListener(IPlaybackGroupBinder.IPlaybackPrepareListener listener) {
        // Lets a caller leave before preparation ends without being called.
        mPrepareListeners.remove(listener);
    }

    @Override
    public void registerGroupPlaybackListener(IPlaybackGroupBinder.IPlaybackGroupListener listener) {
        // A duplicate registration is ignored and gets no replay.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);

            // If there are some pre-initialized playbacks, notify the client right away
            for (APlayback playback : mPlaybackPool) {
                listener.onNewSinglePlayback(this, playback.getDescriptor(), (ISinglePlaybackBinder) playback.getBinder());
            }
        }
    }

    @Override
    public void unregisterGroupPlaybackListener(IPlaybackGroupBinder.IPlaybackGroupListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void registerTourCompleteListener(ITourPlaybackBinder.ITourCompleteListener listener) {
        // No duplicate check; a tour that is already complete calls the new listener at once, as
        // well as on later stops.
        mTourCompleteListeners.add(listener);
        if (isComplete()) {
            // the tour is already complete before invoking this method so notify immediatelly the listener
            listener.onTourComplete();
        }
    }

    @Override
    public void unregisterTourCompleteListener(ITourPlaybackBinder.ITourCompleteListener listener) {
        mTourCompleteListeners.remove(listener);
    }

    private void notifyOnNewSinglePlayback(PlaybackDescriptor descriptor, ISinglePlaybackBinder binder) {
        // Listeners are called in order of registration.
        for (IPlaybackGroupBinder.IPlaybackGroupListener listener : mListeners) {
            listener.onNewSinglePlayback(this, descriptor, binder);
        }
    }

    private void notifyOnNewSinglePlaybackError(PlaybackDescriptor descriptor, PlaybackError error) {
        for (IPlaybackGroupBinder.IPlaybackGroupListener listener : mListeners) {
            listener.onNewSinglePlaybackError(this, descriptor, error);
        }
    }

    private void notifyOnReset() {
        for (IPlaybackGroupBinder.IPlaybackGroupListener listener : mListeners) {
            listener.onPlaybackGroupReset(this);
        }
    }

    private Trigger findStackTrigger(String uuid, PlaybackDescriptor.PlaybackMode playbackMode) {
        // A Stack iterates from the bottom, so the lowest matching entry is returned.
        for (Trigger trigger : mStack) {
            if (trigger.equals(uuid, playbackMode)) {
                return trigger;
            }
        }
        return null;
    }

    /**
     * Sound tasks run one after another: a new task starts right away only when it is the sole
     * entry. Each completion removes its task, starts the playback a SOUND_OK task carries, and
     * then runs the next task unless it was cancelled.
     */
    private void playSound(SoundTask.Type type, PlaybackDescriptor descriptor, Trigger trigger) {
        mSoundQueue.add(new TourSoundTask(mContext, type, descriptor, trigger, new SoundTask.OnSoundTaskCompleteListener() {
            @Override
            public void onSoundTaskComplete(SoundTask task, boolean canceled) {
                Log.d(LOG_TAG, "%s Sound task complete, canceled=" + canceled, mLogTag);
                // Removed first so the next task becomes the head.
                mSoundQueue.remove(task);
                // Look for the next task to run
                if (!isDestroyed()) {
                    // Start the playback if needed
                    if (task.getType() == SoundTask.Type.SOUND_OK) {
                        TourSoundTask tourSoundTask = (TourSoundTask) task;
                        if (tourSoundTask.mDescriptor != null) {
                            mPlaybackManager.startPlayback(tourSoundTask.mDescriptor, null, tourSoundTask.mTrigger, null,false);
                        }
                    }
                    // isDestroyed is checked again because starting the playback may have changed
                    // the group's state.
                    if (!isDestroyed() && !canceled && !mSoundQueue.isEmpty()) {
                        mSoundQueue.getFirst().execute();
                    }
                }
            }
        }));
        Log.d(LOG_TAG, "%s Start the sound task", mLogTag);
        // When another task is running, the new one waits for that task's completion callback.
        if (mSoundQueue.size() == 1) {
            mSoundQueue.getFirst().execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class TourSoundTask extends SoundTask {
        /**
         * The playback to start when a SOUND_OK task finishes, or null to start none.
         */
        final PlaybackDescriptor mDescriptor;
        final Trigger mTrigger;

        TourSoundTask(Context context, Type type, PlaybackDescriptor descriptor, Trigger trigger, OnSoundTaskCompleteListener listener) {
            super(context, type, listener);
            mDescriptor = descriptor;
            mTrigger = trigger;
        }

    }

    /**
     * Fires once, 1800000 ms (30 minutes) after enable or the last reset, and posts the timeout
     * notification; it does not re-arm itself.
     */
    private class TourPlayBackInactivityTracker implements Runnable {
        public void enable() {
            Log.v(LOG_TAG, "%s enable inactivity tracker", mLogTag);
            // 30 minutes
            mHandler.postDelayed(this, 1800000L);
        }

        public void disable() {
            Log.v(LOG_TAG, "%s disable inactivity tracker", mLogTag);
            mHandler.removeCallbacks(this);
        }

        /**
         * Cancels the pending timeout and starts a new 30-minute wait.
         */
        public void reset() {
            Log.v(LOG_TAG, "%s reset inactivity tracker", mLogTag);
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, 1800000L);
        }

        @Override
        public void run() {
            onInactivityTimeOut();
        }
    }

    private void onInactivityTimeOut() {
        Log.v(LOG_TAG, "%s onInactivityTimeOut() called", mLogTag);
        // After destruction only a warning is logged.
        if (!isDestroyed()) {
            mTourPlaybackNotificationManager.notify(mDescriptor.mUuid, "tour_error_time_out", null, null);
        } else {
            Log.w(LOG_TAG, "%s onInactivityTimeOut() called,  but playback is destroyed", mLogTag);
        }
    }

    /**
     * Runs only when mock locations are enabled in preferences. The route is walked at 5 km/h with
     * no start delay, replacing a running one, and the service is not stopped at its end.
     */
    private void startMockLocationService(String mockLocationFileName) {
        // Read on each call, so the preference decides at start time.
        boolean isRouteEmulationEnabled = PreferencesHelper.getInstance(mContext).isMockLocationsEnabled();
        if (isRouteEmulationEnabled) {
            boolean force = true;
            boolean stopAtEnd = false;
            float kilometersPerHour = 5;
            long delay = 0;
            MockLocationService.startService(mContext, mockLocationFileName, kilometersPerHour, delay, force, stopAtEnd);
            Log.v(LOG_TAG, "the mock service started successfully");
        }
    }

    private void stopMockLocationService() {
        // Also read at call time, so whether the service is stopped depends on the preference
        // then, not on whether it was started.
        boolean isRouteEmulationEnabled = PreferencesHelper.getInstance(mContext).isMockLocationsEnabled();
        if (isRouteEmulationEnabled) {
            Log.v(LOG_TAG, "stop the mock service");
            MockLocationService.stopService(mContext);
        }
    }

    /**
     * Sends "Tour Finished" or "Tour Paused" with the number of distinct visited children, the
     * number of children and the time since the last start. Example: started at 1000000 ms and
     * stopped at 1600000 ms gives 600000 ms.
     */
    private void sendTourStoppedEvent() {
        long timeInPlayingState = 0;
        if (mTourStartTimestamp > 0) {
            timeInPlayingState = SystemClock.elapsedRealtime() - mTourStartTimestamp;
        }
        if (isComplete()) {
            StatisticHelper.onTourPlaybackEvent(mContext, "Tour Finished", mMtgObject.getUuid(), mContent.getLanguage(), mContent.getTitle(), isOffline(), "tour");
            // getChildrenVisited returns a non-null set, so the null check does not change the
            // count.
            Set<String> audiosPlayed = getChildrenVisited();
            StatisticHelper.onTourStoppedEvent("Tour Finished", mContent.getTitle(), "tour",
                    audiosPlayed != null ? audiosPlayed.size() : 0, mContent.getChildren().size(), timeInPlayingState);
        } else {
            StatisticHelper.onTourPlaybackEvent(mContext, "Tour Paused", mMtgObject.getUuid(), mContent.getLanguage(), mContent.getTitle(), isOffline(), "tour");
            Set<String> audiosPlayed = getChildrenVisited();
            StatisticHelper.onTourStoppedEvent("Tour Paused", mContent.getTitle(), "tour",
                    audiosPlayed != null ? audiosPlayed.size() : 0, mContent.getChildren().size(), timeInPlayingState);

        }
    }

    /**
     * Collects the uuids of log events of type 1; the set drops repeats. Example: events for a, b
     * and a give two uuids.
     */
    private Set<String> getChildrenVisited() {
        Set<String> visitedChildrenUuidList = new HashSet<>();
        List<APlaybackLogEvent> visitedChildrenUuidsPlaybackEvents = mPlaybackLog.getEvents(1);
        if (!visitedChildrenUuidsPlaybackEvents.isEmpty()) {
            for (APlaybackLogEvent visitedChild : visitedChildrenUuidsPlaybackEvents) {
                visitedChildrenUuidList.add(TourPlaybackLogEvent.getTouristAttractionPlayedUuid(visitedChild));
            }
        }
        return visitedChildrenUuidList;
    }

    private boolean isOffline() {
        // Tours without a map count as not offline.
        IMap map = mMtgObject.getMap();
        if (map != null)
            return map.isOfflineAvailable();
        return false;
    }
}
