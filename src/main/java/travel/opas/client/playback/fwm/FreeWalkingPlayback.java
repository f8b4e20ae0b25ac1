/*
 * Runs the free-walking group playback: as the device moves, it loads nearby tourist attractions
 * and museums, builds trigger zones for them, and every 200 ms polls the trigger manager so it can
 * start the best raised story as a child playback. Child playbacks are mirrored by a trigger
 * stack; playChild, pollTriggers, the error callback and the destroy listener push and remove its
 * entries, and stopping the group tears it down. preparePlayback must run before play: it starts
 * the location provider with ObjectsLoader as the listener, and the first successful load marks
 * the group prepared. Played, visited and quiz-answered events go to a playback log that later
 * loads read to drop visited objects.
 */
package travel.opas.client.playback.fwm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tellevik.core2.DataRootPager;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IPlayback;
import org.tellevik.core2.v1_2.IQuestSegment;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.PredefinedPaths1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.core2.v1_2.json.JsonTriggerZone;
import org.tellevik.framework.filter.Filter;
import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.location.LocationError;
import org.tellevik.framework.location.LocationProviderFactory;
import org.tellevik.framework.location.LocationProviderRequest;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.ARequestBuilder;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.model.quizresults.download.ModelQuizResultsDownloadProvider;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.APlaybackGroup;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackClient;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackInitTask;
import travel.opas.client.playback.PlaybackManager;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.db.FreeWalkingLogEvent;
import travel.opas.client.playback.db.PlaybackLog;
import travel.opas.client.playback.media.MediaPlayerManager;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.playback.single.SinglePlayback;
import travel.opas.client.playback.tour.TourPlaybackPool;
import travel.opas.client.playback.tour.TourPriorities;
import travel.opas.client.playback.trigger.ExternalTrigger;
import travel.opas.client.playback.trigger.Trigger;
import travel.opas.client.playback.trigger.TriggerManager;
import travel.opas.client.playback.video.VideoPlayback;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.util.LocationMonitor;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Playback that triggers free-walking audios
 */

public class FreeWalkingPlayback extends APlaybackGroup implements IFreeWalkingPlaybackBinder,
        PlaybackManager.IPlaybackManagerListener {

    /**
     * Returned by getLogTag, so mLogTag and the tags given to the pool, the playback manager and
     * the local client all carry this value.
     */
    private static final String LOG_TAG;

    static {
        LOG_TAG = "FreeWalkingPlayback";
    }

    private final Context mContext;

    private final String mLogTag;

    /**
     * Pool of the child playbacks the manager creates; isChildPlaying and
     * registerGroupPlaybackListener read it directly.
     */
    private final TourPlaybackPool mPlaybackPool;
    private final PlaybackManager mPlaybackManager;
    /**
     * Owns the zone triggers built from loaded objects. Its condition sources are enabled on play
     * and disabled on stop, and the manager itself is disabled while each new object load runs.
     */
    private final TriggerManager mTriggerManager;

    /**
     * Started by preparePlayback with ObjectsLoader as its listener; stopped on stop, on destroy,
     * on cancelled preparation and on prepare errors.
     */
    private final ILocationProvider mLocationProvider;
    private final LocationProviderRequest mLocationProviderRequest;

    private final TelephonyManager mTelephonyMgr;
    /**
     * Event log keyed by ".FWM", loaded in the background in onInit and flushed on stop. The has*
     * queries and the loader's visited filter read it.
     */
    private final PlaybackLog mPlaybackLog;

    /**
     * Given to the trigger manager when triggers are created, and used to show the loading-error
     * notification while playing.
     */
    private final FreeWalkingNotificationManager mNotificationManager;

    private LocationMonitor mLocationMonitor;

    /**
     * Buzzes for 300 ms when a child playback fails with error code 5.
     */
    private Vibrator mVibrator;

    /**
     * True from preparePlayback until the first load result, prepare error or cancel. The load
     * callbacks use it to decide whether prepare listeners get the result.
     */
    private boolean mIsPreparing;
    /**
     * Set only when a load completes while preparing; cleared on stop and on prepare errors, so
     * each new play cycle needs a new preparation.
     */
    private boolean mIsPrepared;
    private final PollRunnable mPollRunnable = new PollRunnable();
    /**
     * Copy-on-write lists let a listener unregister itself during a notify loop, because each loop
     * walks a snapshot of the list.
     */
    private CopyOnWriteArrayList<IPlaybackGroupListener> mListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<IPlaybackPrepareListener> mPrepareListeners = new CopyOnWriteArrayList<>();
    private final List<IChildChangeListener> mChildChangeListeners = new CopyOnWriteArrayList<>();
    private final List<IChildrenLoadingListener> mChildrenLoadingListeners = new CopyOnWriteArrayList<>();

    /**
     * Also acts as the location listener, so each location fix can start a new object load.
     */
    private final ObjectsLoader mChildrenLoader = new ObjectsLoader();

    /**
     * One shared instance is registered on every child playback the manager creates.
     */
    private final DestroyListener mDestroyListener = new DestroyListener();


    /**
     * Created without a looper argument, so it binds to the constructing thread's looper and the
     * poll loop runs on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Created only when initialization finishes while the playback is not destroyed; stays null
     * otherwise.
     */
    private LocalPlaybackClient mLocalPlaybackClient;
    /**
     * Trigger stack, mirrors the playback stack. It's filled with triggers for the players pushed
     * to the playback stack.
     */
    private Stack<Trigger> mStack = new Stack<>();

    /**
     * Loaded child objects the triggers are created for.
     */
    private List<IMTGObject> mChildrenList;

    /**
     * Data root of the loaded children.
     */
    private IDataRoot mChildrenRoot;
    /**
     * Flag shows an asynchronous request is pending to retrieve new objects for triggers.
     */
    private boolean mLoadingObjects = true;

    /**
     * Monotonic start time of the current play cycle; onStopped turns the difference into whole
     * seconds for statistics.
     */
    private long mStartStamp;
    /**
     * True while destroyStack runs, so DestroyListener leaves stack removal to destroyStack
     * instead of removing entries a second time.
     */
    private boolean mDestroyingStack;

    /**
     * Stub playback passed to the trigger manager, marks the triggers as free-walking ones
     */
    private IPlayback mPlayback = new IPlayback() {
        @Override
        public IDataRoot copy() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeListItem(int index) throws IllegalArgumentException {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T getData(Class<T> clazz) throws IllegalArgumentException {
            // The data accessors return null, 0 or an empty array, so code handed this stub can
            // only rely on the isFreeWalk, isList and isQuest answers.
            return null;
        }

        @Override
        public <T> List<T> getDataAsList(Class<T> clazz) throws IllegalArgumentException {
            return null;
        }

        @Override
        public <T> Iterator<T> getIterator(Class<T> clazz) throws IllegalArgumentException {
            return null;
        }

        @Override
        public <T> T getListElement(Class<T> clazz, int index) throws IllegalArgumentException {
            return null;
        }

        @Override
        public int getListSize() {
            return 0;
        }

        @Override
        public IDataRoot.IMetadata getMetadata() {
            return null;
        }

        @Override
        public IModel getModel() {
            return null;
        }

        @Override
        public String[] getOrder() {
            return new String[0];
        }

        @Override
        public List<IQuestSegment> getSegments() {
            return null;
        }

        @Override
        public boolean isFreeWalk() {
            return true;
        }

        @Override
        public boolean isList() {
            return false;
        }

        @Override
        public boolean isQuest() {
            return false;
        }
    };

    /**
     * Wires a private pool, playback manager and trigger manager together: the manager plays
     * children out of the pool, and the trigger manager starts playbacks through the manager.
     */
    public FreeWalkingPlayback(
            Context context,
            MediaPlayerManager mediaPlayerManager,
            PlaybackDescriptor descriptor,
            Trigger trigger,
            boolean startedExternally)
            throws IllegalArgumentException {
        // The group itself has no MTG object; its children are resolved later through findChild.
        super(context, descriptor, /* mtgObject */ null, trigger, startedExternally);
        mContext = context;
        mLogTag = getLogTag();
        mPlaybackPool = new TourPlaybackPool(mLogTag);
        mPlaybackManager = new PlaybackManager(context, mediaPlayerManager, mPlaybackPool, mLogTag);
        mTriggerManager = new TriggerManager(context, mPlaybackManager);
        // Mock locations are used when the user preference enables them.
        mLocationProvider = LocationProviderFactory.getLocationProvider(context, PreferencesHelper.getInstance(context).isMockLocationsEnabled());
        mLocationProviderRequest = new LocationProviderRequest(
                Integer.MAX_VALUE,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.SECOND_IN_MILLIS,
                0.0F,
                2
        );
        mLocationProviderRequest.setLastLocationExpirePeriod(Long.MAX_VALUE); //Never expire so we use last location that was tracked
        mTelephonyMgr = null;
        // ".FWM" is the object uuid that also identifies this group in onPlaybackAction and in the
        // quiz receiver.
        mPlaybackLog = new PlaybackLog(context, ".FWM", "any", /*hash*/null);

        mNotificationManager = new FreeWalkingNotificationManager(this, context, descriptor.mNowPlayingIntent);
        mLocationMonitor = new LocationMonitor(mContext, 600000L).withLogReporter();
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    }

    /**
     * Loads the playback log on the init executor, then back on the main thread attaches to the
     * playback manager, connects the local client, reports completion and starts listening for
     * quiz results.
     */
    @Override
    protected void onInit(OnInitializationCompleteListener listener) {
        new PlaybackInitTask(listener) {

            @Override
            protected PlaybackError doInBackground(Void... params) {
                Log.d(mLogTag, "Playback log loading started");
                mPlaybackLog.load(2);
                Log.d(mLogTag, "Playback log loading complete");
                return null;
            }

            @Override
            protected void onPostExecute(PlaybackError error) {
                // If the playback was destroyed while the log loaded, nothing is registered and
                // the init listener is never called, so onDestroyed finds no local client to
                // disconnect.
                if (!isDestroyed()) {
                    mPlaybackManager.registerListener(FreeWalkingPlayback.this);
                    mLocalPlaybackClient = new LocalPlaybackClient(mContext);
                    mLocalPlaybackClient.connect();
                    if (null != mListener) mListener.onPlaybackInitializationComplete(FreeWalkingPlayback.this, error);
                    registerQuizesObserver();

                    Log.d(mLogTag, "onInit complete");
                } else {
                    Log.d(mLogTag, "Initialization complete but the playback is destroyed");
                }
            }
        }.executeOnExecutor(PlaybackInitTask.INIT_POOL_EXECUTOR);
    }

    /**
     * Only a transition from INIT or STOPPED does any work: it enables trigger conditions, starts
     * polling at once, restarts the top stack entry if one is present, starts the location monitor
     * and starts timing for statistics.
     */
    @Override
    protected void onPlaying(PlaybackState previousState, Bundle lastTransitionExtra) {
        Log.d(mLogTag, "onPlaying called");
        switch (previousState) {
            case INIT: // only once
            case STOPPED: {
                mTriggerManager.enableConditionSources();
                // A zero delay posts the first poll at once; PollRunnable then repeats every 200
                // ms.
                mPollRunnable.schedule(0);
                if (!mStack.isEmpty()) {
                    Trigger trigger = mStack.peek();
                    // The top entry is restarted with a descriptor rebuilt from the trigger's
                    // uuid, language and mode, and the object is resolved through findChild.
                    PlaybackDescriptor descriptor = createPlaybackDescriptor(trigger.getUuid(), trigger.getLanguage(), trigger.getPlaybackMode());
                    mPlaybackManager.startPlayback(descriptor, findChild(trigger.getUuid()), trigger, /*extra*/null, /*showNotification*/false);
                }
                mLocationMonitor.start();

                mStartStamp = SystemClock.elapsedRealtime();
                StatisticHelper.onFWMPlaybackStarted(mContext);
            }
            break;
            default:
                Log.e(mLogTag, "Unexpected previous state " + previousState);
                break;
        }
        Log.d(mLogTag, "onPlaying complete");
    }

    /**
     * Leaving PLAYING resets every piece of load and prepare state, so the next play cycle starts
     * from an unprepared group with no children and an empty stack.
     */
    @Override
    protected void onStopped(PlaybackState previousState, Bundle lastTransitionExtra) {
        Log.d(mLogTag, "onStopped called");
        switch (previousState) {
            case PLAYING: {
                mIsPrepared = false;
                mIsPreparing = false;
                // The pending load is cancelled before the children are cleared, so a late result
                // cannot bring back the old list.
                mChildrenLoader.cancel();
                mChildrenLoader.reset();
                mChildrenRoot = null;
                mChildrenList = null;
                // Cleared so that no poll or callback sees a load in progress after the group has
                // stopped.
                mLoadingObjects = false;

                mTriggerManager.disableConditionSources();
                mPollRunnable.remove();

                if (!mStack.isEmpty()) {
                    // Destroys all child playbacks with sound blocked; mDestroyingStack stops
                    // DestroyListener from touching the stack meanwhile.
                    destroyStack();
                }
                // Flushed before the location provider stops, so events logged during this cycle
                // are written out.
                mPlaybackLog.flush();
                mLocationProvider.stop(); // FIXME: Or maybe just pause?
                if (!mStack.isEmpty()) {
                    destroyStack();
                }
                mTriggerManager.disable();
                mLocationMonitor.stop();

                long stopTime = SystemClock.elapsedRealtime();
                // Whole seconds from mStartStamp; for example 125400 ms of play gives 125, because
                // long division truncates.
                long duration = (stopTime - mStartStamp) / DateUtils.SECOND_IN_MILLIS;
                StatisticHelper.onFWMPlaybackStopped(mContext, duration);
            }
            break;
            // Stopping a playback that never started has nothing to undo.
            case INIT:

                break;
            default:
                Log.e(mLogTag, "Unexpected previous state " + previousState);
                break;
        }
        Log.d(mLogTag, "onStopped complete");
    }

    /**
     * Releases everything regardless of the previous state; each release step is guarded or
     * repeatable, so a group destroyed before it played also passes through.
     */
    @Override
    protected void onDestroyed(PlaybackState previousState, Bundle lastTransitionExtra) {
        Log.d(mLogTag, "onDestroyed called");
        // Removed first so that no queued poll runs against the manager being destroyed;
        // PollRunnable also checks isDestroyed itself.
        mPollRunnable.remove();
        if (mLocationProvider.isActive()) {
            mLocationProvider.stop();
        }
        mLocationMonitor.stop();
        mTriggerManager.disable();
        mTriggerManager.disableConditionSources();
        mPlaybackManager.destroy();
        mPlaybackLog.destroy();
        mNotificationManager.destroy();
        if (null != mLocalPlaybackClient) mLocalPlaybackClient.disconnect();
        unregisterQuizesObserver();
        if (canShowNotification()) {
            hideNotification();
        }
        Log.d(mLogTag, "onDestroyed complete");
    }

    /**
     * Handles start, stop and cancel actions sent to the group. It returns true only when a stop
     * or cancel acted on a child the manager reports at position 0; a start always falls through
     * to false after starting the child.
     */
    @Override
    public boolean onPlaybackAction(String playbackAction, String objectUuid, String language) {
        switch (playbackAction) {
            case "travel.opas.client.playback.START_PLAYBACK_ACTION": {
                Bundle extra = new Bundle();
                // Marks the transition as an external call before the child is started as a
                // single-mode playback with no trigger.
                extra.putBoolean("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_EXTERNAL_CALL", true);
                playChild(new FreeWalkingDescriptor(objectUuid, language, PlaybackDescriptor.PlaybackMode.SINGLE, /*now playing intent*/null), /*trigger*/null, extra);
            }
            break;
            case "travel.opas.client.playback.STOP_PLAYBACK_ACTION":
                // A stop aimed at the group's own ".FWM" uuid is not handled here and returns
                // false.
                if (!".FWM".equals(objectUuid)) {
                    PlaybackDescriptor descriptor = new FreeWalkingDescriptor(objectUuid, language, PlaybackDescriptor.PlaybackMode.SINGLE, /*now playing intent*/null);
                    int position = mPlaybackManager.isPlaying(descriptor);
                    // Any position other than 0, including the value for a child that is not
                    // playing, leaves the action unhandled.
                    if (position == 0) {
                        stopChild(descriptor, /*extra*/null);
                        return true;
                    }
                }
                break;
            case "travel.opas.client.playback.CANCEL_PLAYBACK_ACTION": {
                PlaybackDescriptor descriptor = new FreeWalkingDescriptor(objectUuid, language, PlaybackDescriptor.PlaybackMode.SINGLE, /*now playing intent*/null);
                int position = mPlaybackManager.isPlaying(descriptor);
                if (position == 0) {
                    Bundle extra = new Bundle();
                    // The child is destroyed with the completion reason "Skipped" instead of being
                    // stopped.
                    extra.putString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_COMPLETION_REASON_EXTRA", "Skipped");
                    destroyChild(descriptor, extra);
                    return true;
                }
            }
            break;
        }
        return false;
    }

    /**
     * Answers from the playback log, which onNewPlaybackCreated, onNewPlaybackError and the local
     * client write, so the answer includes events loaded in onInit.
     */
    @Override
    public boolean hasAudioPlayed(String objectUuid) {
        FreeWalkingLogEvent event = FreeWalkingLogEvent.createAudioPlayedEvent(objectUuid, 0L);
        return mPlaybackLog.hasEvent(event);
    }

    @Override
    public boolean hasVideoPlayed(String objectUuid) {
        FreeWalkingLogEvent event = FreeWalkingLogEvent.createVideoPlayedEvent(objectUuid, 0L);
        return mPlaybackLog.hasEvent(event);
    }

    /**
     * Throws IllegalArgumentException for a null or empty objectUuid, and whenever trueAnswerOnly is
     * true, since the log keeps no answer correctness.
     */
    @Override
    public boolean hasQuizAnswered(String objectUuid, boolean trueAnswerOnly) {
        if (objectUuid == null || objectUuid.isEmpty()) {
            throw new IllegalArgumentException("childUuid not specified, childUuid=" + objectUuid);
        }

        if (trueAnswerOnly)
            // We do not know about answer correctness in FWM playback
            throw new IllegalArgumentException("Free-walking playback does not know about quiz answer correctness");

        FreeWalkingLogEvent event = FreeWalkingLogEvent.createQuizAnsweredEvent(objectUuid, null, 0L);
        return mPlaybackLog.hasEvent(event);
    }

    /**
     * Visited events are written by pollTriggers when a zone trigger fires, and the object loader
     * uses them to drop already visited objects from each search.
     */
    @Override
    public boolean hasVisited(String objectUuid) {
        FreeWalkingLogEvent event = FreeWalkingLogEvent.createVisitedEvent(objectUuid, 0L);
        return mPlaybackLog.hasEvent(event);
    }

    /**
     * True when the group's pool holds a single-mode playback for the uuid, or when the local
     * client's current outside playback is that object in single mode.
     */
    @Override
    public boolean isChildPlaying(String uuid) {
        PlaybackDescriptor descriptor = createPlaybackDescriptor(uuid, /*lang*/null, PlaybackDescriptor.PlaybackMode.SINGLE);
        if (mPlaybackPool.find(descriptor) != null) {
            return true;
        }
        if (mLocalPlaybackClient != null && mLocalPlaybackClient.isPlaying(uuid)) {
            return true;
        }
        return false;
    }

    /**
     * Decided only by the descriptor's free-walking flag; the uuid is not checked against the
     * loaded children.
     */
    @Override
    public boolean contains(PlaybackDescriptor descriptor) {
        return descriptor.mFreeWalking;
    }

    /**
     * Children can only start while the group is PLAYING, and only free-walking descriptors are
     * accepted.
     */
    @Override
    public boolean canPlayChild(PlaybackDescriptor descriptor) {
        return getState() == PlaybackState.PLAYING && contains(descriptor);
    }

    /**
     * Reconciles the request with the trigger stack. A matching entry on top is resumed; a
     * matching entry lower down has everything above it destroyed. Otherwise the stack is emptied
     * and a new entry is pushed and started, unless the request is a video for the object on top,
     * in which case the new entry is pushed over the running audio. It always returns true.
     */
    @Override
    public boolean playChild(PlaybackDescriptor descriptor, Trigger trigger, Bundle extra) {
        Log.d(mLogTag, "playChild called, descriptor=" + descriptor.toString());

        // May be null when the object is neither in the loaded list nor the manager's current
        // playback; startPlayback then receives a null object.
        IMTGObject mtgObject = findChild(descriptor.mUuid);

        // Working on a FreeWalkingDescriptor copy means every child the group starts carries that
        // class, which LocalPlaybackClient.shouldHandle rejects.
        FreeWalkingDescriptor copy = new FreeWalkingDescriptor(descriptor);
        // Despite its name, the flag means "push a new stack entry"; it starts true when the stack
        // is empty, since there is nothing to match.
        boolean triggerNotFound = mStack.isEmpty();
        Trigger stackTrigger;
        if (!triggerNotFound) {
            stackTrigger = findStackTrigger(copy.mUuid, copy.mPlaybackMode);
            if (stackTrigger != null) {
                Log.d(mLogTag, "Trigger found in the stack");
                if (mStack.peek() == stackTrigger) {
                    Log.d(mLogTag, "It's the top, resume it");
                    mPlaybackManager.startPlayback(copy, mtgObject, stackTrigger, extra, /*showNotification*/false);
                } else {
                    // Destroys every entry above the match and leaves it on top; no new playback
                    // is started for it in this call.
                    destroyStackPartly(stackTrigger);
                }
            } else {
                // The stack is not empty here, so peek cannot fail. Example: audio for object X is
                // on top and a video for X arrives, so the stack is kept and the video entry is
                // pushed above the audio.
                if (copy.mPlaybackMode == PlaybackDescriptor.PlaybackMode.VIDEO && mStack.peek().getUuid().equals(copy.mUuid)) {
                    Log.d(mLogTag, "Video playback is going to be played for the current TA,the audio will be paused");
                } else {
                    Log.d(mLogTag, "Trigger not found in the stack, destroy everything");
                    // A null limit never matches an entry, so the whole stack is destroyed.
                    destroyStackPartly(/*trigger*/null);
                }
                triggerNotFound = true;
            }
        }
        if (triggerNotFound) {
            Log.d(mLogTag, "Add new playback to the stack");
            // Requests with no trigger, such as a manual start, get an ExternalTrigger typed as a
            // tourist attraction; the activation type is taken from the extra when one is given.
            if (null == trigger) {
                Log.d(mLogTag, "Create external trigger for the new playback");
                String activationType = null;
                if (extra != null) {
                    activationType = extra.getString("travel.opas.client.playback.framework.PLAYBACK_STATE_TRANSITION_ACTIVATION_TYPE_EXTRA");
                }

                if (activationType != null)
                    trigger = new ExternalTrigger(copy.mUuid, copy.mLanguage, TourPriorities.ObjectType.TOURIST_ATTRACTION, copy.mPlaybackMode, activationType);
                else {
                    trigger = new ExternalTrigger(copy.mUuid, copy.mLanguage, TourPriorities.ObjectType.TOURIST_ATTRACTION, copy.mPlaybackMode);
                }
            }
            // Pushed before playback starts, so callbacks fired by startPlayback already find the
            // entry in the stack.
            mStack.push(trigger);
            mPlaybackManager.startPlayback(copy, mtgObject, trigger, extra, /*showNotification*/false);
        }

        Log.d(mLogTag, "playChild complete");
        return true;
    }

    /**
     * The stack entry is not touched here; it is removed by DestroyListener once the playback
     * reaches DESTROYED.
     */
    @Override
    public void stopChild(PlaybackDescriptor descriptor, Bundle extra) {
        Log.d(mLogTag, "stopChild called, descriptor=" + descriptor.toString());
        mPlaybackManager.stopPlayback(descriptor, extra);
        Log.d(mLogTag, "stopChild complete");
    }

    @Override
    public void destroyChild(PlaybackDescriptor descriptor, Bundle extra) {
        Log.d(mLogTag, "destroyChild called, descriptor=" + descriptor.toString());
        mPlaybackManager.destroyPlayback(descriptor, extra, null);
        Log.d(mLogTag, "destroyChild complete");
    }

    @Override
    public boolean isPrepared() {
        return mIsPrepared;
    }

    @Override
    public void registerChildChangeListener(IChildChangeListener listener) {
        mChildChangeListeners.add(listener);
    }

    @Override
    public void unregisterChildChangeListener(IChildChangeListener listener) {
        mChildChangeListeners.remove(listener);
    }

    @Override
    public void registerChildrenLoadingListener(IChildrenLoadingListener listener) {
        mChildrenLoadingListeners.add(listener);
    }

    @Override
    public void unregisterChildrenLoadingListener(IChildrenLoadingListener listener) {
        mChildrenLoadingListeners.remove(listener);
    }

    @Override
    public IDataRoot getChildren() {
        return mChildrenRoot;
    }

    /**
     * If already prepared, the listener completes at once. Otherwise the listener is queued, the
     * loader is reset (which cancels any running load), and the location provider is restarted
     * with the loader, so the next fix finds no children and requests objects. A second call while
     * preparing restarts the same way and keeps both listeners.
     */
    @Override
    public void preparePlayback(IPlaybackPrepareListener listener) {
        if (mIsPrepared) {
            listener.onPlaybackPrepareComplete();
        } else {
            mPrepareListeners.add(listener);
            mChildrenLoader.reset(); // Reset before started
            // Stopped first so the provider restarts with this request and this listener.
            if (mLocationProvider.isActive()) {
                mLocationProvider.stop();
            }
            mLocationProvider.start(mLocationProviderRequest, mChildrenLoader); // Starting immediately as we need location
            mIsPreparing = true;
            listener.onPlaybackPrepareStarted();
        }
    }

    @Override
    public boolean isPreparing() {
        // A prepared group never reports preparing, even if mIsPreparing were left set.
        return !isPrepared() && mIsPreparing;
    }

    @Override
    public void cancelPreparing() {
        // Only acts while preparing: stops location updates, cancels and resets the loader, and
        // notifies and drops every queued prepare listener.
        if (isPreparing()) {
            if (mLocationProvider.isActive()) {
                mLocationProvider.stop(); // Maybe report some error?
            }
            mChildrenLoader.cancel();
            mChildrenLoader.reset(); // Reset completely for now
            mIsPreparing = false;

            for (IPlaybackPrepareListener listener : mPrepareListeners) {
                listener.onPlaybackPrepareCanceled();
            }
            mPrepareListeners.clear();
        }
    }

    @Override
    public void unregisterPlaybackPrepareListener(IPlaybackPrepareListener listener) {
        mPrepareListeners.remove(listener);
    }

    @Override
    public boolean isChildrenLoading() {
        return mChildrenLoader.isLoading();
    }

    /**
     * The root is set only by a successful load that produced one, and is cleared on stop.
     */
    @Override
    public boolean isChildrenLoaded() {
        return mChildrenRoot != null;
    }

    @Override
    public boolean isIntroBeepRequired(Bundle extra) {
        return false;
    }

    /**
     * A listener is added once only, and it is immediately told about the playbacks that already
     * exist: every pool playback while PLAYING, or otherwise the outside playback the local client
     * is tracking.
     */
    @Override
    public void registerGroupPlaybackListener(IPlaybackGroupListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            switch (getState()) {
                case PLAYING: {
                    // Each pool playback's binder is cast to ISinglePlaybackBinder, so the pool
                    // must only hold playbacks whose binder has that type.
                    for (APlayback playback : mPlaybackPool) {
                        listener.onNewSinglePlayback(this, playback.getDescriptor(), (ISinglePlaybackBinder) playback.getBinder());
                    }
                }
                break;
                default: {
                    if (mLocalPlaybackClient != null && null != mLocalPlaybackClient.mCurrentBinder) {
                        listener.onNewSinglePlayback(this, mLocalPlaybackClient.mCurrentBinder.getDescriptor(), mLocalPlaybackClient.mCurrentBinder);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void unregisterGroupPlaybackListener(IPlaybackGroupListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean isComplete() {
        // FWM playback can never be complete
        return false;
    }

    //region PlaybackManager.IPlaybackManagerListener

    @Override
    public void onNewCurrentPlayback(PlaybackManager manager, APlayback previous, APlayback current) {
        // Not used for FWM playback
    }

    /**
     * Records a played event for each new child, with video tested before single so a playback of
     * both classes counts as video. It then registers the destroy listener, which later removes
     * the stack entry, and tells group listeners.
     */
    @Override
    public void onNewPlaybackCreated(PlaybackManager manager, APlayback playback) {
        Log.d(mLogTag, "onNewPlaybackCreated called, descriptor=" + playback.toString());
        if (mLoadingObjects) {
            Log.w(LOG_TAG, "Sync warning - the lock is held by another thread, onNewPlaybackError()");
        }
        String objectUuid = playback.getObjectUuid();
        if (playback instanceof VideoPlayback) {
            FreeWalkingLogEvent event = FreeWalkingLogEvent.createVideoPlayedEvent(objectUuid, System.currentTimeMillis());
            mPlaybackLog.addEvent(event);
            notifyChildVideoPlayed(objectUuid);
        } else if (playback instanceof SinglePlayback) {
            FreeWalkingLogEvent event = FreeWalkingLogEvent.createAudioPlayedEvent(objectUuid, System.currentTimeMillis());
            mPlaybackLog.addEvent(event);
            notifyChildAudioPlayed(objectUuid);
        }
        playback.registerPlaybackListenerInternal(mDestroyListener);
        notifyOnNewSinglePlayback(playback.getDescriptor(), (ISinglePlaybackBinder) playback.getBinder());
    }

    /**
     * A child that failed to start still counts as played if its entry is on the stack. Its
     * trigger is consumed so it does not fire again, its stack entry is removed, and listeners
     * then get the child's recomputed state.
     */
    @Override
    public void onNewPlaybackError(PlaybackManager manager, PlaybackDescriptor descriptor, PlaybackError error) {
        Log.d(mLogTag, "onNewPlaybackError called, descriptor=" + descriptor.toString());
        if (mLoadingObjects) {
            Log.w(LOG_TAG, "Sync warning - the lock is held by another thread, onNewPlaybackError()");
        }
        // Consumed before the stack lookup, so the zone cannot raise the same story again even
        // when no stack entry exists.
        mTriggerManager.consumeTrigger(descriptor.mUuid, descriptor.mPlaybackMode);
        Trigger trigger = findStackTrigger(descriptor.mUuid, descriptor.mPlaybackMode);
        if (trigger != null) {
            String objectUuid = descriptor.mUuid;
            PlaybackDescriptor.PlaybackMode mode = descriptor.mPlaybackMode;
            if (mode == PlaybackDescriptor.PlaybackMode.VIDEO) {
                FreeWalkingLogEvent event = FreeWalkingLogEvent.createVideoPlayedEvent(objectUuid, System.currentTimeMillis());
                mPlaybackLog.addEvent(event);
                notifyChildVideoPlayed(descriptor.mUuid);
            } else if (mode == PlaybackDescriptor.PlaybackMode.SINGLE) {
                FreeWalkingLogEvent event = FreeWalkingLogEvent.createAudioPlayedEvent(objectUuid, System.currentTimeMillis());
                mPlaybackLog.addEvent(event);
                notifyChildAudioPlayed(descriptor.mUuid);
            }
        }
        // Logs an error instead of failing when the entry is already gone, for example after a
        // stack teardown.
        removeDescriptorFromTheStack(descriptor);
        notifyOnNewSinglePlaybackError(descriptor, error);

        if (error.mErrorCode == 5 && mVibrator != null) {
            mVibrator.vibrate(300);
        }

        // Read after the entry is removed, so the child usually reports ACTIVE unless another
        // single-mode entry for the uuid is still on the stack.
        notifyChildChangeListeners(descriptor.mUuid, getChildObjectState(descriptor.mUuid));
    }

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    //endregion

    @Override
    public IPlaybackBinder getBinder() {
        return this;
    }

    /**
     * Looks in the loaded list first, then at the manager's current playback, so a child that is
     * still playing resolves after the list is cleared or replaced. The uuid must not be null; an
     * unknown uuid returns null.
     */
    @Override
    public IMTGObject findChild(String uuid) {
        if (mChildrenList != null) {
            for (IMTGObject object : mChildrenList) {
                if (uuid.equals(object.getUuid())) {
                    return object;
                }
            }
        }
        if (uuid.equals(mPlaybackManager.getCurrentPlaybackUuid())) {
            return mPlaybackManager.getCurrentPlaybackBinder().getMtgObject();
        }
        return null;
    }

    private void notifyOnNewSinglePlayback(PlaybackDescriptor descriptor, ISinglePlaybackBinder binder) {
        for (IPlaybackGroupListener listener : mListeners) {
            listener.onNewSinglePlayback(this, descriptor, binder);
        }
    }

    private void notifyOnNewSinglePlaybackError(PlaybackDescriptor descriptor, PlaybackError error) {
        for (IPlaybackGroupListener listener : mListeners) {
            listener.onNewSinglePlaybackError(this, descriptor, error);
        }
    }

    /**
     * One poll cycle. It does nothing while objects load. Otherwise it lets the first manually
     * started single story whose zone is now raised absorb that zone trigger, then asks the
     * trigger manager for a trigger to start over the current stack, and finally lets the loader
     * fetch more objects if nothing is playing.
     */
    private void pollTriggers() {
        if (mLoadingObjects) {
            Log.d(mLogTag, "Skipping polling cycle, loading objects");
            return;
        }
        if (!mStack.isEmpty()) {
            // Stack iteration runs from the bottom entry up, and the break limits this to one
            // absorbed zone per cycle.
            for (Trigger trigger : mStack) {
                if (trigger.getType() == Trigger.Type.EXTERNAL_TRIGGER && trigger.getPlaybackMode() == PlaybackDescriptor.PlaybackMode.SINGLE) {
                    String uuid = trigger.getUuid();
                    Trigger zoneTrigger = mTriggerManager.findTrigger(uuid, PlaybackDescriptor.PlaybackMode.SINGLE);
                    if (zoneTrigger != null && zoneTrigger.isRaised()) {
                        Log.d(mLogTag, "Found a zone trigger for the manually started, consume it");
                        mTriggerManager.consumeTrigger(uuid, zoneTrigger.getPlaybackMode());
                        // The visit is stamped with the manual trigger's own time rather than the
                        // current time.
                        FreeWalkingLogEvent event = FreeWalkingLogEvent.createVisitedEvent(uuid, trigger.getTimeStamp());
                        mPlaybackLog.addEvent(event);
                        notifyChildChangeListeners(uuid, getChildObjectState(uuid));
                        ((ExternalTrigger) trigger).setInternal(true);
                        break;
                    }
                }
            }
        }
        // Returns null when nothing should interrupt the current stack.
        Trigger trigger = mTriggerManager.poll(mStack, null);
        if (trigger != null) {
            Log.d(mLogTag, "Trigger with a higher priority identified, trigger=" + trigger.toString());
            String uuid = trigger.getUuid();
            // Consumed and logged as visited even if the object cannot be found below, so a
            // missing object is still marked visited and not offered again.
            mTriggerManager.consumeTrigger(uuid, trigger.getPlaybackMode());
            FreeWalkingLogEvent event = FreeWalkingLogEvent.createVisitedEvent(uuid, System.currentTimeMillis());
            mPlaybackLog.addEvent(event);
            notifyChildChangeListeners(uuid, getChildObjectState(uuid));
            boolean busy = false;
            if (mTelephonyMgr != null) {
                busy = mTelephonyMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE;
                if (busy) {
                    Log.w(LOG_TAG, "Telephony: Call state not idle.");
                }
            }
            if (!busy) {
                IMTGObject childObject = findChild(uuid);
                // Without a resolved object nothing is pushed or started.
                if (childObject == null) {
                    Log.w(mLogTag, "Could not find object with uuid %s in the list", trigger.getUuid());
                } else {
                    mStack.push(trigger);
                    PlaybackDescriptor descriptor = createPlaybackDescriptor(trigger.getUuid(), trigger.getLanguage(), trigger.getPlaybackMode());
                    mPlaybackManager.startPlayback(descriptor, childObject, trigger, null, /*showNotification*/false);
                }
            } else {
                trigger.postpone();
            }
        }
        // Clears any pending post; PollRunnable.run reposts right after this returns, so exactly
        // one post stays queued.
        mPollRunnable.remove();
        // New objects are only loaded while nothing plays, which matches the empty-stack test in
        // shouldRequestObjects.
        if (mStack.empty()) {
            mChildrenLoader.onStackEmpty();
        }
    }

    /**
     * Produces only two states: PLAYING when a single-mode entry for the uuid is on the stack,
     * otherwise ACTIVE. A video-only entry still gives ACTIVE.
     */
    public IPlaybackGroupBinder.ChildObjectState getChildObjectState(String uuid) {
        IPlaybackGroupBinder.ChildObjectState state = IPlaybackGroupBinder.ChildObjectState.ACTIVE;
        Trigger activeStackTrigger = findStackTrigger(uuid, PlaybackDescriptor.PlaybackMode.SINGLE);
        if (activeStackTrigger != null)
            state = IPlaybackGroupBinder.ChildObjectState.PLAYING;
        return state;
    }

    /**
     * Removes the first matching entry wherever it sits, not only the top; findStackTrigger
     * searches from the bottom.
     */
    private void removeDescriptorFromTheStack(PlaybackDescriptor descriptor) {
        Log.d(mLogTag, "Remove descriptor from the stack, descriptor=" + descriptor);
        Trigger trigger = findStackTrigger(descriptor.mUuid, descriptor.mPlaybackMode);
        if (trigger != null) {
            mStack.remove(trigger);
        } else {
            Log.e(mLogTag, "Trigger not found in the stack, descriptor=" + descriptor);
        }
    }

    /**
     * Each entry is removed before its playback is destroyed, so the loop always shrinks the stack
     * even if destroying fires no callback. Sound is blocked for the whole teardown.
     */
    private void destroyStack() {
        Log.d(mLogTag, "Destroy stack called");
        mDestroyingStack = true;
        mPlaybackManager.setSoundBlocked(true);
        while (!mStack.isEmpty()) {
            Trigger trigger = mStack.peek();
            PlaybackDescriptor playbackDescriptor = createPlaybackDescriptor(trigger.getUuid(), trigger.getLanguage(), trigger.getPlaybackMode());
            removeDescriptorFromTheStack(playbackDescriptor);
            mPlaybackManager.destroyPlayback(playbackDescriptor, null, null);
        }
        mPlaybackManager.setSoundBlocked(false);
        mDestroyingStack = false;
    }

    /**
     * Pops from the top until the given trigger is on top, relying on DestroyListener to remove
     * each destroyed entry. Example: stack A, B, C with C on top and limit A destroys C and then
     * B, leaving A. A null limit empties the stack.
     */
    private void destroyStackPartly(Trigger until) {
        Log.d(mLogTag, "Destroy stack partly called");
        if (!mStack.isEmpty()) {
            mPlaybackManager.setSoundBlocked(true);
            while (!mStack.isEmpty()) {
                Trigger trigger = mStack.peek();
                if (trigger == until) {
                    break;
                }
                PlaybackDescriptor playbackDescriptor = createPlaybackDescriptor(trigger.getUuid(), trigger.getLanguage(), trigger.getPlaybackMode());
                mPlaybackManager.destroyPlayback(playbackDescriptor, null, null);
                // Pop the trigger ourselves if destroying the playback did not remove it
                if (!mStack.isEmpty() && trigger == mStack.peek()) {
                    Log.w(mLogTag, "The playback is not removed, perhaps it's been destroyed");
                    mStack.pop();
                }
            }
            mPlaybackManager.setSoundBlocked(false);
        } else {
            Log.e(mLogTag, "Trying to remove triggers from the empty stack");
        }
    }

    /**
     * Child descriptors carry no now-playing intent.
     */
    private PlaybackDescriptor createPlaybackDescriptor(String uuid, String language, PlaybackDescriptor.PlaybackMode playbackMode) {
        return new FreeWalkingDescriptor(uuid, language, playbackMode, null);
    }

    /**
     * Matches on uuid and mode; Stack iteration starts at the bottom, so the lowest matching entry
     * is returned.
     */
    private Trigger findStackTrigger(String uuid, PlaybackDescriptor.PlaybackMode mode) {
        for (Trigger trigger : mStack) {
            if (trigger.equals(uuid, mode)) {
                return trigger;
            }
        }
        return null;
    }

    private void notifyChildChangeListeners(String uuid, IPlaybackGroupBinder.ChildObjectState state) {
        for (IChildChangeListener listener : mChildChangeListeners) {
            listener.onChildNewState(this, uuid, state);
        }
    }

    private void onChildrenLoadingStarted() {
        for (IChildrenLoadingListener listener : mChildrenLoadingListeners) {
            listener.onChildrenLoadingStarted(this);
        }
    }

    /**
     * Location errors only reach prepare listeners while preparing; during play they are only
     * logged here.
     */
    private void onChildrenLoadingLocationError(FreeWalkingPlaybackError error) {
        Log.w(LOG_TAG, "onChildrenLoadingLocationError(code=" + error.mErrorCode + ")");
        if (mIsPreparing) {
            onPrepareError(error);
        }
    }

    /**
     * Prepare listeners get progress only while preparing; children-loading listeners always get
     * it.
     */
    private void onChildrenLoadingProgress(int progress) {
        if (mIsPreparing) {
            for (IPlaybackGroupBinder.IPlaybackPrepareListener listener : mPrepareListeners) {
                listener.onPlaybackPrepareProgress(progress);
            }
        }
        for (IFreeWalkingPlaybackBinder.IChildrenLoadingListener listener : mChildrenLoadingListeners) {
            listener.onChildrenLoadingProgress(this, progress);
        }
    }

    /**
     * Final step of every load. Results are dropped unless the group is preparing or playing. An
     * error is passed to loading listeners and either fails preparation or, during play, shows a
     * notification and stops the group. Success stores the data, notifies, and completes
     * preparation if it was pending.
     */
    private void onChildrenLoadingCompleted(IDataRoot root, List<IMTGObject> children, FreeWalkingPlaybackError error) {
        if (!mIsPreparing && getState() != PlaybackState.PLAYING) {
            //Either destroyed or stopped, we should not report anything
            return;
        }

        if (error != null) {
            for (IFreeWalkingPlaybackBinder.IChildrenLoadingListener listener : mChildrenLoadingListeners) {
                listener.onChildrenLoadingError(this, error);
            }
            if (mIsPreparing) { // Only calling this if we were in preparing state
                onPrepareError(error);
            } else {
                // A failed reload during play stops the whole group, so onStopped runs its full
                // cleanup.
                mNotificationManager.notify(".FWM", "action_error_loading_children", /*image*/null, /*author*/null);
                setNewState(PlaybackState.STOPPED, null);
                StatisticHelper.onFwmPlaybackLoadingError(error.mErrorCode);
            }
        } else {
            // Null arguments keep the previous values, so a cancelled request, which passes nulls,
            // leaves the loaded children as they were.
            if (children != null)
                mChildrenList = children;
            if (root != null)
                mChildrenRoot = root;
            for (IFreeWalkingPlaybackBinder.IChildrenLoadingListener listener : mChildrenLoadingListeners) {
                listener.onChildrenLoadingCompleted(this);
            }

            if (mIsPreparing) { // Only calling this if we were in preparing state
                mIsPreparing = false;
                mIsPrepared = true;
                for (IPlaybackGroupBinder.IPlaybackPrepareListener listener : mPrepareListeners) {
                    listener.onPlaybackPrepareComplete();
                }
                mPrepareListeners.clear();
            }
        }
        // Cleared last, so pollTriggers resumes only after the new children and root are in place.
        mLoadingObjects = false;
    }

    /**
     * Every queued prepare listener gets the error and is dropped, the flags return to unprepared,
     * and location updates stop so a new preparePlayback starts cleanly.
     */
    private void onPrepareError(PlaybackError error) {
        for (IPlaybackGroupBinder.IPlaybackPrepareListener listener : mPrepareListeners) {
            listener.onPlaybackPrepareError(error);
        }
        mPrepareListeners.clear();
        mIsPreparing = false;
        mIsPrepared = false;
        if (mLocationProvider.isActive()) {
            mLocationProvider.stop(); // Maybe report some error?
        }
    }

    private void registerQuizesObserver() {
        Log.d(LOG_TAG, "Register the quizes observer");
        // LocalBroadcastManager delivers only broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mQuizResultReceiver, new IntentFilter(ModelQuizResultsDownloadProvider.ACTION_QUIZ_INSERTED));
    }

    private void unregisterQuizesObserver() {
        Log.d(LOG_TAG, "Unregister the quizes observer");
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mQuizResultReceiver);
    }

    private final BroadcastReceiver mQuizResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(ModelQuizResultsDownloadProvider.EXTRA_CONTEXT_URI);
            if (uri != null) {
                // Only quizzes answered in the context of the ".FWM" group are logged; results for
                // other contexts are ignored.
                if (UrisModel1_2.extractMtgObjectUuidAndContentLanguage(Uri.parse(uri)).first.equals(".FWM")) {
                    String quizUri = intent.getStringExtra(ModelQuizResultsDownloadProvider.EXTRA_QUIZ_URI);
                    String quizAnswer = intent.getStringExtra(ModelQuizResultsDownloadProvider.EXTRA_QUIZ_ANSWER);
                    Log.d(LOG_TAG, "Got quiz results changed notification, uri=%s, answer=%s", quizUri, quizAnswer);
                    if (quizUri != null && quizAnswer != null) {
                        Models.ensureModelDefault(Model1_2.class);
                        String uuid = UrisModel1_2.extractMtgObjectUuid(Uri.parse(quizUri));
                        // The answer text is stored with the event, although hasQuizAnswered can
                        // only test that an answer exists.
                        FreeWalkingLogEvent event = FreeWalkingLogEvent.createQuizAnsweredEvent(uuid, quizAnswer, System.currentTimeMillis());
                        mPlaybackLog.addEvent(event);
                        notifyChildQuizPlayed(uuid);
                    } else {
                        Log.e(LOG_TAG, "Quiz answer cannot be checked, uri=%s, answer=%s", quizUri, quizAnswer);
                    }
                }
            }
        }
    };

    /**
     * Self-rescheduling poll loop on mHandler that stops once the playback is destroyed.
     */
    private class PollRunnable implements Runnable {

        @Override
        public void run() {
            if (!isDestroyed()) {
                pollTriggers();
                // pollTriggers removes pending posts before returning, so this repost leaves one
                // queued poll 200 ms ahead.
                schedule(200L);
            }
        }

        public void schedule(long interval) {
            if (!isDestroyed()) {
                // Removing first means repeated schedule calls never queue duplicate polls.
                remove();
                mHandler.postDelayed(this, interval);
            }
        }

        public void remove() {
            mHandler.removeCallbacks(this);
        }
    }

    /**
     * Decides when to fetch nearby objects and runs the fetch. A request is made when no children
     * are loaded, or when the stack is empty and the device has moved at least
     * mNextRequestDistance from the last request point. Example: if the farthest result is 2000
     * away, the next request waits for 0.75 × 2000 = 1500 of movement.
     */
    class ObjectsLoader implements ILocationProvider.ILocationChangeListener {
        private final float mDistanceRequestFactor = 0.75f; // Next request distance is distance to farthest object * this
        /**
         * The search returns at most 50 objects, which the batch phase fetches in pages of 25, so
         * a load makes at most two batch requests.
         */
        private final int mLimit = 50;
        private final int mBatchPageSize = 25;
        private RequestObjectsAsyncTask mRequestTask;
        /**
         * Set only after a load that kept at least one unvisited object; it is the reference point
         * for the movement test.
         */
        private Location mLastRequestLocation;
        /**
         * Latest fix seen; onStackEmpty reuses it, and once set, later location errors are no
         * longer reported.
         */
        private Location mLastLocationUpdate;
        private double mNextRequestDistance;
        private final Filter mFilter;
        private String mRequestEntityName = FreeWalkingPlayback.class.getSimpleName();
        private IDataRoot mNewRoot; // Holds the new root until the request completes
        private Model1_2 mModel;

        ObjectsLoader() {
            super();
            List<String> types = new ArrayList<>(2);
            types.add("tourist_attraction");
            types.add("museum");
            // Searches are limited to tourist attractions and museums marked for free walking; the
            // language filter is added on each search.
            mFilter = new Filter().setTypeFilter(types).setFreeWalkingFilter(true);
            mModel = Models.mInstance.getModel(Model1_2.class);
        }

        // region ILocationChangeListener
        @Override
        public void onLocationChanged(Location location) {
            // Null fixes are ignored and do not replace the last known location.
            if (location != null) {
                checkRequestObjects(location);
                mLastLocationUpdate = location;
            }
        }

        @Override
        public void onLocationError(LocationError error) {
            if (mLastLocationUpdate == null) { // Report error if we don't have old location
                onChildrenLoadingLocationError(FreeWalkingPlaybackError.fromLocationError(error));
            }
        }
        // endregion

        public void cancel() {
            // Cancels both the network request and the task, then forgets the task so isLoading
            // turns false.
            if (mRequestTask != null) { // We were still loading when got stop
                mRequestTask.cancel();
                mRequestTask = null;
            }
        }

        void onStackEmpty() {
            // Only after a first successful request; before that the next fix from the provider
            // starts the load.
            if (mLastRequestLocation != null) {
                checkRequestObjects(mLastLocationUpdate); // Loading next objects if needed
            }
        }

        public boolean isLoading() {
            return mRequestTask != null;
        }

        /**
         * Clears the loader's own state but not the outer children list, which onStopped clears
         * separately.
         */
        public void reset() {
            cancel();
            mLastRequestLocation = null;
            mLastLocationUpdate = null;
            mNewRoot = null;
            mNextRequestDistance = 0;
        }

        /**
         * mLoadingObjects is set before the task starts, so polling pauses for the whole load;
         * listeners are told after the task is queued.
         */
        private void checkRequestObjects(Location location) {
            if (!isDestroyed() && shouldRequestObjects(location)) {
                Log.i(mLogTag, "Requesting next objects, location is %s", location);
                mLoadingObjects = true;
                mRequestTask = new RequestObjectsAsyncTask();
                mRequestTask.execute(location);
                onChildrenLoadingStarted();
            }
        }

        private boolean shouldRequestObjects(Location location) {
            if (!mIsPreparing && getState() != PlaybackState.PLAYING) {
                //Either destroyed or stopped, we should not request anything
                return false;
            }
            // With no previous request point, the distance is treated as the maximum float, which
            // passes any threshold.
            float distance = mLastRequestLocation != null ? LocationUtils.distance(location, mLastRequestLocation) : Float.MAX_VALUE;
            // We can request:
            // 1. If we haven't requested before
            // 2. If we go farther from last location than required
            // But only if we are not currently loading
            return !isLoading() && (mChildrenList == null || mStack.isEmpty() && distance >= mNextRequestDistance);
        }

        private void onRequestSuccess(List<IMTGObject> children) {
            // The completion callback runs while mRequestTask is still set, so isChildrenLoading
            // reports true inside the listeners; the failure and cancel paths clear the task
            // first.
            onChildrenLoadingCompleted(mNewRoot, children, null);
            mRequestTask = null;
        }

        private void onRequestFailure(FreeWalkingPlaybackError error) {
            mRequestTask = null;
            onChildrenLoadingCompleted(null, null, error);
        }

        private void onRequestCancelled() {
            mRequestTask = null;
            onChildrenLoadingCompleted(null, null, null);
        }

        // Runs the request synchronously and returns its response
        private Response getTankerResponse(Request request) {
            // The one-slot array lets the callback store the response. The result is read as soon
            // as initiateRequest returns, so it is null unless the callback already ran.
            final Response[] responses = new Response[1];
            Tankers.mInstance.initiateRequest(request, new RequestCallback() {
                @Override
                protected void onRequestComplete(Response response) {
                    responses[0] = response;
                }
            }, false, null);
            return responses[0];
        }

        /**
         * Two network phases off the main thread: a short search around the location, then full
         * batch fetches of the unvisited results. It returns the objects with a null error on
         * success, a null list with an error on failure, or null when destroyed, cancelled or the
         * search was cancelled.
         */
        class RequestObjectsAsyncTask extends AsyncTask<Location, Integer, Pair<List<IMTGObject>, FreeWalkingPlaybackError>> {
            private Request mRequest;

            /**
             * Progress reads 0 at the start and 10 after the search, then 80 × fetched / total per
             * batch. Example: 30 uuids report 66 after the first page of 25 and 80 after the last
             * 5.
             */
            private final int mSearchRequestProgressFraction = 10;
            private final int mBatchRequestProgressFraction = 80;

            @Override
            protected Pair<List<IMTGObject>, FreeWalkingPlaybackError> doInBackground(Location... params) {
                publishProgress(0);
                // The trigger manager stays disabled until new triggers are created below; a
                // failed load or one where every object was visited leaves it disabled.
                mTriggerManager.disable();
                final String[] languages = PreferencesHelper.getInstance(mContext).getLanguages();
                if (params.length <= 0) {
                    throw new RuntimeException("Must provide request location");
                }
                final Location location = params[0];
                mRequest = createSearchRequest(location, languages);
                Response response = getTankerResponse(mRequest);

                Pair<List<IMTGObject>, FreeWalkingPlaybackError> result = null;

                publishProgress(mSearchRequestProgressFraction);

                // The pager collects the batch pages and becomes the new children root when the
                // load completes.
                DataRootPager rootPager = new DataRootPager(mModel, -1); //Unknown page size ideally we should calculate it from mLimit and mBatchSize
                if (response.isOk()) {
                    final IDataRoot root = response.getFirst().getValue();
                    final int size = root.getListSize();
                    if (size > 0) {
                        final Model1_2 model = Models.ensureModel(root.getModel(), Model1_2.class);
                        // The next request distance is derived from the distance to the last
                        // search result.
                        mNextRequestDistance = getDistanceToFarthest(root, location) * mDistanceRequestFactor;
                        // When no distance can be found, the threshold falls back to 1, so nearly
                        // any movement allows the next request once the stack is empty.
                        if (mNextRequestDistance <= 0) {
                            mNextRequestDistance = 1; //Fallback if the distance could not be calculated
                        } else {
                            Log.d(mLogTag, "New next request distance is %f, distance to last is %f, location last is %s, request location is %s", mNextRequestDistance, model.getDistanceTo(root.getListElement(JsonElement.class, size - 1)), model.getLocation(root.getListElement(JsonElement.class, size - 1)), location);
                        }

                        final ArrayList<String> uuids = new ArrayList<>(size);

                        final Iterator<JsonElement> iterator = root.getIterator(JsonElement.class);
                        while (iterator.hasNext()) {
                            final JsonElement object = iterator.next();
                            final String uuid = model.getMTGObjectUuid(object);
                            // Visited objects are removed from the search root itself as well as
                            // skipped, so they are never fetched in full.
                            if (hasVisited(uuid)) {
                                Log.d(mLogTag, "Removing object %s which already played", uuid);
                                iterator.remove();
                                //Do not request such objects - user already visited them
                                continue;
                            }
                            uuids.add(uuid);
                        }

                        final List<IMTGObject> objects = new ArrayList<>();

                        if (!uuids.isEmpty()) {
                            boolean batchSucceeded = true;
                            // The loop ends when a page fails or the last uuid is fetched.
                            // Example: 30 uuids give offset 0 with limit 25, where 25 < 30
                            // continues, then offset 25 with limit 5, where 30 < 30 ends.
                            for (int offset = 0; batchSucceeded; offset += mBatchPageSize) {
                                int limit = offset + mBatchPageSize > uuids.size() ? uuids.size() - offset : mBatchPageSize;
                                if (limit > 0) {
                                    // The full uuid array is passed each time; createBatchRequest
                                    // copies out the page given by offset and limit.
                                    mRequest = createBatchRequest(uuids.toArray(new String[uuids.size()]), languages, offset, limit);
                                    response = getTankerResponse(mRequest);
                                    publishProgress(mBatchRequestProgressFraction * (offset + limit) / uuids.size());
                                    if (response.isOk()) {
                                        IDataRoot batchRootPage = response.getFirst().getValue();
                                        rootPager.addPage(batchRootPage, false);
                                        final List<JsonElement> dataList = batchRootPage.getDataAsList(JsonElement.class);
                                        for (JsonElement child : dataList) {
                                            IMTGObject mtgObject = model.getMTGObject(child);
                                            objects.add(mtgObject);
                                        }
                                        batchSucceeded = offset + limit < uuids.size();
                                    } else {
                                        // A failed page ends the loop, but objects from earlier
                                        // pages are kept and the load still reports success.
                                        batchSucceeded = false;
                                    }
                                }
                            }

                            // Museums get an extra trigger zone around their own location.
                            for (IMTGObject o : objects) {
                                if (o.isMuseum()) {
                                    o.addTriggerZone(createMuseumTriggerZone(mModel, o.getLocation()));
                                }
                            }

                            // Checked before any shared state is written, so a cancelled or
                            // destroyed load leaves the previous request point and root unchanged.
                            if (isDestroyed() || isCancelled()) { // Playback destroyed or the request cancelled
                                return null;
                            }
                            mLastRequestLocation = location;
                            mNewRoot = rootPager;
                            try {
                                // Triggers are created on this background thread; a failure is
                                // rethrown unless the playback was destroyed meanwhile.
                                mTriggerManager.createTriggers(mPlayback, objects, mNotificationManager);
                                mTriggerManager.enable();
                                Log.d(mLogTag, "Data set changed, new triggers created");
                            } catch (RuntimeException e) {
                                if (!isDestroyed()) throw e;
                                else Log.w(mLogTag, "Playback destroyed while creating triggers");
                            }
                        } else {
                            Log.w(mLogTag, "All uuids already played, trigger manager was not enabled");
                        }
                        // The list can be empty when every result was already visited; it still
                        // counts as success.
                        result = new Pair<>(objects, null);
                    } else { // No errors, only no interesting objects
                        Log.w(mLogTag, "No stories found with languages %s", Arrays.toString(languages));
                        // A search with no results is reported as an error, which fails
                        // preparation or stops a playing group.
                        result = new Pair<>(null, new FreeWalkingPlaybackError(2));
                    }
                } else if (!response.isCanceled()) { // A cancelled response leaves the result null
                    final TankerError tankerError = response.getFirst().getError();
                    Log.w(mLogTag, "Search response was not OK, error %s", tankerError);
                    result = new Pair<>(null, FreeWalkingPlaybackError.fromTankerError(tankerError));
                }

                return result;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the main thread and forwards the first published value.
                onChildrenLoadingProgress(values[0]);
            }

            // region AsyncTask callbacks
            @Override
            protected void onPostExecute(Pair<List<IMTGObject>, FreeWalkingPlaybackError> result) {
                // Null comes from a destroyed playback, a cancelled task or a cancelled search
                // response; it is treated as a cancel, which keeps the previous children.
                if (result == null) { // Cancelled
                    Log.w(mLogTag, "Request was cancelled");
                    ObjectsLoader.this.onRequestCancelled();
                } else if (result.second == null) {
                    ObjectsLoader.this.onRequestSuccess(result.first);
                } else {
                    ObjectsLoader.this.onRequestFailure(result.second);
                }
            }

            /**
             * Cancels the in-flight network request as well as the task itself, allowing the
             * worker thread to be interrupted.
             */
            public void cancel() {
                if (mRequest != null) {
                    mRequest.cancel();
                }
                cancel(true);
            }
            // endregion

            protected Request createSearchRequest(Location location, String[] languages) {
                final ARequestBuilder builder = new RequestBuilderModel1_2(mContext);
                builder.tankerDomains(new String[]{"download.izi.travel", "server.izi.travel"});
                mFilter.setLanguageFilter(Arrays.asList(languages));
                builder.appendSearch(
                        Action.GET,
                        location,
                        0L,
                        /*bbox*/null,
                        /*excludedLocation*/null,
                        0L,
                        null,
                        null,
                        mFilter,
                        null,
                        mLimit,
                        0,
                        "short",
                        true,
                        mRequestEntityName,
                        /*extra*/null,
                        PredefinedPaths1_2.SET_FREE_WALKING_PLAYBACK_SHORT,
                        null);
                return builder.build(mContext);
            }

            /**
             * Copies one page of uuids into its own array and returns null when the page runs past
             * the end. Example: 30 uuids at offset 25 with limit 5 copy indices 25 to 29.
             */
            private Request createBatchRequest(String[] uuids, String[] languages, int offset, int limit) {
                if (uuids == null || uuids.length < offset + limit) {
                    // Logical error
                    Log.e(LOG_TAG, "The requested uuids are not enough for the offset and limit");
                    return null;
                }
                String[] strings = new String[limit];
                System.arraycopy(uuids, offset, strings, 0, limit);
                final RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(mContext);
                builder.tankerDomains(new String[]{"download.izi.travel", "server.izi.travel"});
                builder.appendGetMtgObjectsBatch(
                        Action.GET,
                        strings,
                        languages,
                        true,
                        mRequestEntityName,
                        /*extra*/null,
                        false,
                        false,
                        false,
                        PredefinedPaths1_2.SET_FREE_WALKING_PLAYBACK_FULL,
                        null);
                return builder.build(mContext);
            }
        }

        /**
         * Treats the last search result as the farthest. Its server distance is used if positive,
         * otherwise the distance is computed from its location, and if that still fails the
         * earlier results are tried from the end until one gives a positive distance. A list with
         * no usable distance returns 0 or less.
         */
        float getDistanceToFarthest(IDataRoot root, Location location) {
            final Model1_2 model = Models.ensureModel(root.getModel(), Model1_2.class);
            final JsonElement element = root.getListElement(JsonElement.class, root.getListSize() - 1);
            float distance = model.getDistanceTo(element);
            ILocation loc;
            if (distance <= 0) { // Distance was not set
                // A missing distance is recorded as a non-fatal exception when crash reporting is
                // available; the lookup then continues.
                if (StatisticHelper.isCrashlyticsAvailable()) FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Distance was not calculated for " + model.getMTGObjectUuid(element)));
                loc = model.getLocation(element);
                if (loc != null && location != null) {
                    distance = LocationUtils.distance(loc.getLatitude(), loc.getLongitude(), location.getLatitude(), location.getLongitude());
                }
                if (distance <= 0 && root.getListSize() > 1 && location != null) { //If list of size 1, this is our only chance
                    for (int i = root.getListSize() - 2; i >= 0; i--) {
                        distance = getDistanceTo(root.getListElement(JsonElement.class, i), model, location);
                        if (distance > 0) break;
                    }
                }
            }
            return distance;
        }

        /**
         * Same fallback for a single element: the server distance, else the distance computed from
         * its location. The location argument must not be null.
         */
        private float getDistanceTo(JsonElement element, Model1_2 model, Location location) {
            float distance = model.getDistanceTo(element);
            ILocation loc;
            if (distance <= 0) { // Distance was not set
                loc = model.getLocation(element);
                if (loc != null) {
                    distance = LocationUtils.distance(loc.getLatitude(), loc.getLongitude(), location.getLatitude(), location.getLongitude());
                }
            }
            return distance;
        }

    }

    /**
     * Builds a circle trigger zone of radius 100 for a museum, tagged with the trigger-zone
     * metadata of the model's scheme.
     */
    private JsonTriggerZone createMuseumTriggerZone(IModel model, ILocation center) {
        JsonObject json = new JsonObject();
        JsonRoot.addObjectMetadata(json, "mtgobject" + '.' + "trigger_zones", model.getScheme());
        json.addProperty("type", "circle");
        json.addProperty("circle_latitude", center.getAltitude());
        json.addProperty("circle_latitude", center.getLatitude());
        json.addProperty("circle_longitude", center.getLongitude());
        json.addProperty("circle_radius", 100.0f);

        return new JsonTriggerZone(json, model);
    }

    /**
     * Watches free-walking playbacks that run outside this group's own pool, logs them as played
     * and reports them to group listeners. It tracks at most one current binder at a time.
     */
    private class LocalPlaybackClient extends PlaybackClient<APlayback> implements IPlaybackBinder.OnPlaybackStateChangeListener {
        private ISinglePlaybackBinder mCurrentBinder;

        LocalPlaybackClient(Context context) {
            super(context, /*mediaId*/ null, null, null, PlaybackDescriptor.PlaybackMode.FREE_WALKING, null, LOG_TAG, /*notifyOnPlaybackStateChanged*/false);
        }

        @Override
        protected void onNewPlayback(PlaybackDescriptor descriptor, IPlaybackBinder playbackBinder) {
            String objectUuid = descriptor.mUuid;
            // Descriptors that fail the check are ignored completely, so the current binder stays
            // unchanged.
            if (!shouldHandle(descriptor)) return;
            // The previous binder stops reporting to this client before the new one takes its
            // place.
            if (null != mCurrentBinder) {
                mCurrentBinder.unregisterOnPlaybackChangeStateListener(this);
                mCurrentBinder = null;
            }
            mCurrentBinder = (ISinglePlaybackBinder) playbackBinder;
            playbackBinder.registerOnPlaybackChangeStateListener(this);

            // The binder is tested as the playback class itself, with video checked before single,
            // matching the logging in onNewPlaybackCreated.
            if (playbackBinder instanceof VideoPlayback) {
                FreeWalkingLogEvent event = FreeWalkingLogEvent.createVideoPlayedEvent(objectUuid, System.currentTimeMillis());
                mPlaybackLog.addEvent(event);
                notifyChildVideoPlayed(objectUuid);
            } else if (playbackBinder instanceof SinglePlayback) {
                FreeWalkingLogEvent event = FreeWalkingLogEvent.createAudioPlayedEvent(objectUuid, System.currentTimeMillis());
                mPlaybackLog.addEvent(event);
                notifyChildAudioPlayed(objectUuid);
            }
            notifyOnNewSinglePlayback(descriptor, (ISinglePlaybackBinder) playbackBinder);
        }

        @Override
        protected void onNewPlaybackError(PlaybackDescriptor descriptor, PlaybackError error) {
            if (!shouldHandle(descriptor)) return;
            notifyOnNewSinglePlaybackError(descriptor, error);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackDescriptor descriptor, IPlaybackBinder binder, PlaybackState previousState, PlaybackState newState, Bundle extra) {
            // Only DESTROYED is handled; other transitions are ignored.
            switch (newState) {

                case DESTROYED: {
                    binder.unregisterOnPlaybackChangeStateListener(this);
                    // A late DESTROYED from an earlier binder does not clear the one tracked now.
                    if (mCurrentBinder == binder) mCurrentBinder = null;
                }
                break;
            }
        }

        /**
         * Only a single-mode current playback counts; a video of the same object returns false.
         */
        public boolean isPlaying(String uuid) {
            return mCurrentBinder != null && mCurrentBinder.getObjectUuid().equals(uuid) && mCurrentBinder.getDescriptor().mPlaybackMode == PlaybackDescriptor.PlaybackMode.SINGLE;
        }

        private boolean shouldHandle(PlaybackDescriptor descriptor) {
            // FreeWalkingDescriptor is the class this group uses for its own children, which
            // onNewPlaybackCreated already logs; only other free-walking single or video playbacks
            // get through.
            if (descriptor instanceof FreeWalkingDescriptor) return false;
            if (!descriptor.mFreeWalking) return false;
            if (descriptor.mPlaybackMode != PlaybackDescriptor.PlaybackMode.SINGLE && descriptor.mPlaybackMode != PlaybackDescriptor.PlaybackMode.VIDEO)
                return false;
            return true;
        }
    }


    /**
     * Keeps the trigger stack in step when a child playback is destroyed from outside a stack
     * teardown.
     */
    private class DestroyListener implements APlayback.PlaybackListener {

        @Override
        public void onPlaybackStateChanged(APlayback player, PlaybackState previousState, PlaybackState newState) {
            if (newState == PlaybackState.DESTROYED) {
                Log.d(mLogTag, "IPlayback destroyed, remove from the stack, descriptor=" + player.getDescriptor());
                // Unregisters itself first, so each playback reports its destruction once.
                player.unregisterPlaybackListenerInternal(this);
                // During destroyStack, or once the group is destroyed, the stack is being cleared
                // elsewhere and is left alone.
                if (mDestroyingStack || isDestroyed()) {
                    Log.d(mLogTag, "The stack is being replaced, nothing to do");
                } else {
                    removeDescriptorFromTheStack(player.getDescriptor());
                    // Manually started children do not trigger a state notification here;
                    // zone-started ones do, with their recomputed state.
                    if(player.getTrigger().getType() != Trigger.Type.EXTERNAL_TRIGGER)
                        notifyChildChangeListeners(player.getObjectUuid(), getChildObjectState(player.getObjectUuid()));
                }
            }
        }
    }
}
