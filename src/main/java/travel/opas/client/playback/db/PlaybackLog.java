/*
 * Keeps the playback events of one item, identified by uuid, language and hash, in memory and
 * writes them through PlaybackLogManager on a background HandlerThread. load replaces the
 * in-memory list with the stored records. addEvent appends to both the list and a buffer, and
 * flush hands a copy of the buffer to the worker as message 0. clear empties memory and sends
 * message 1 to wipe storage, optionally with a listener that is called back on the caller's thread
 * when done. destroy flushes and then sends message 2 to stop the worker; hasEvent and getEvents
 * read only the in-memory list.
 */
package travel.opas.client.playback.db;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.util.Log;

public class PlaybackLog {
    private static final String LOG_TAG = PlaybackLog.class.getSimpleName();
    private final Context mContext;
    private final String mUuid;
    private final String mLanguage;
    private final String mHash;
    private LinkedList<APlaybackLogEvent> mEvents = new LinkedList<>();
    /**
     * Holds events that have been added but not yet handed to the worker; flush empties it.
     */
    private LinkedList<APlaybackLogEvent> mBuffer = new LinkedList<>();
    private LogHandler mLogHandler;

    public PlaybackLog(Context context, String uuid, String language, String hash) {
        mContext = context;
        mUuid = uuid;
        mLanguage = language;
        mHash = hash;
    }


    public void load(int owner) {
        LinkedList<APlaybackLogEvent> records = loadRecords(owner);
        // If loading fails, the current list is kept and nothing is dumped.
        if (records != null) {
            mEvents = records;
            dump(records);
        }
    }


    /**
     * Load records, resets the storage on failure.
     */
    private LinkedList<APlaybackLogEvent> loadRecords(int owner) {
        LinkedList<APlaybackLogEvent> result;
        try {
            result = PlaybackLogManager.getInstance(mContext).loadRecords(mUuid, mLanguage, mHash, owner);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Loading records failed", ex);
            // A failed load resets the manager's storage and returns null, which load treats as
            // nothing to replace.
            PlaybackLogManager.getInstance(mContext).reset();
            if (StatisticHelper.isCrashlyticsAvailable()) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            result = null;
        }
        return result;
    }

    /**
     * Create if need or get Log db handler
     */
    private void ensureLogHandler() {
        if (mLogHandler == null) {
            // The worker thread starts lazily on the first write or clear. It starts again if the
            // log is used after destroy has dropped the handler.
            HandlerThread workerThread = new HandlerThread(LOG_TAG);
            workerThread.start();
            mLogHandler = new LogHandler(mContext, workerThread.getLooper(), mUuid, mLanguage, mHash);
        }
    }

    /**
     * DO NOT MODIFY THE COLLECTION
     */
    public List<APlaybackLogEvent> getEvents() {
        // Returns the live list, not a copy, so any change made by the caller also changes what
        // hasEvent and getEvents see.
        return mEvents;
    }

    public boolean isEmpty() {
        return (mEvents == null || mEvents.isEmpty());
    }

    public boolean hasEvent(int type) {
        if (mEvents != null) {
            for (APlaybackLogEvent ev : mEvents) {
                if (ev.mType == type) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<APlaybackLogEvent> getEvents(int type) {
        List<APlaybackLogEvent> res = new LinkedList<APlaybackLogEvent>();
        if (mEvents != null) {
            for (APlaybackLogEvent ev : mEvents) {
                if (ev.mType == type) {
                    res.add(ev);
                }
            }
        }
        return res;
    }

    /**
     * Matching calls ev.compare(event), so the stored event's flags decide which custom fields
     * count; for FreeWalkingLogEvent only the first field counts.
     */
    public List<APlaybackLogEvent> getEvents(APlaybackLogEvent event) {
        List<APlaybackLogEvent> res = new LinkedList<>();
        if (mEvents != null) {
            for (APlaybackLogEvent ev : mEvents) {
                if (ev.compare(event)) {
                    res.add(ev);
                }
            }
        }
        return res;
    }


    public boolean hasEvent(APlaybackLogEvent event) {
        if (mEvents != null) {
            for (APlaybackLogEvent ev : mEvents) {
                if (ev.compare(event)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addEvent(APlaybackLogEvent event) {
        Log.d(LOG_TAG, "Add a new event " + event );
        mEvents.add(event);
        mBuffer.add(event);
        // The buffer always holds at least the event just added, so every call flushes immediately
        // and sends one worker message per event.
        if (mBuffer.size() >= 1) {
            this.flush();
        }
    }

    public void flush() {
        Log.d(LOG_TAG, "flush() called");
        if (!mBuffer.isEmpty()) {
            this.ensureLogHandler();
            // The worker gets its own ArrayList copy, so clearing the buffer right after does not
            // change what it writes.
            mLogHandler.sendMessage(Message.obtain(mLogHandler, 0, new ArrayList<>(mBuffer)));
            mBuffer.clear();
        } else {
            Log.d(LOG_TAG,"nothing to flush");
        }
    }

    public void clear() {
        Log.d(LOG_TAG, "clear() called");
        this.ensureLogHandler();
        mEvents.clear();
        mBuffer.clear();
        // Memory is cleared at once. The stored records are removed later on the worker, after any
        // write messages queued before this one.
        mLogHandler.sendEmptyMessage(1);
    }

    public void clear(ActionCompleteListener listener) {
        Log.d(LOG_TAG, "clear() called");
        this.ensureLogHandler();
        mEvents.clear();
        mBuffer.clear();
        // The elapsed-realtime value is the key that ties the worker's reply to this listener. Two
        // calls in the same millisecond share a key, and the later listener replaces the earlier
        // one.
        Long key = SystemClock.elapsedRealtime();
        Message msg = new Message();
        msg.what = 1;
        msg.obj = key;
        // The listener is registered before the message is sent, so the worker can find it when
        // message 1 completes. It stays in the map until removeListener is called.
        mLogHandler.addListener(key, listener);
        mLogHandler.sendMessage(msg);
    }

    public void removeListener(ActionCompleteListener listener) {
        if (mLogHandler != null) {
            mLogHandler.removeListener(listener);
        }
    }

    public void destroy() {
        Log.d(LOG_TAG, "destroy() called");
        // Flushing first queues any buffered events ahead of the quit message, so the worker
        // handles their writes before its looper stops.
        this.flush();
        if (mLogHandler != null) {
            mLogHandler.sendEmptyMessage(2);
            mLogHandler = null;
        }
    }


    @SuppressWarnings("Convert2streamapi")
    private void dump(List<APlaybackLogEvent> capturedEvents) {
        Log.i(LOG_TAG, "number of events=" + capturedEvents.size());
        int no = 0;
        for (APlaybackLogEvent ev : capturedEvents) {
            Log.i(LOG_TAG, ++no + ": " + ev.toString());
        }
    }

    private static class LogHandler extends Handler {

        private final Context mContext;
        private final String mUuid;
        private final String mLanguage;
        private final String mHash;
        /**
         * Bound to the Looper of the thread that calls ensureLogHandler; that thread must have a
         * Looper, and completion callbacks run on it.
         */
        private Handler mCallerHandler = new Handler();
        private Map<Object, ActionCompleteListener> mListeners = new HashMap<>();

        public LogHandler(Context context, Looper looper, String uuid, String language, String hash) {
            super(looper);
            mContext = context;
            mUuid = uuid;
            mHash = hash;
            mLanguage = language;
        }

        public void addListener(Object key, ActionCompleteListener listener) {
            mListeners.put(key, listener);
        }

        public void removeListener(ActionCompleteListener listener) {
            // remove through the iterator to avoid concurrent modification
            for (Iterator<ActionCompleteListener> it = mListeners.values().iterator(); it.hasNext(); ) {
                if (it.next() == listener) it.remove();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case (0):
                    try {
                        //noinspection unchecked
                        PlaybackLogManager.getInstance(mContext).addRecords(mUuid, mLanguage, mHash, (List<APlaybackLogEvent>) msg.obj);
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "Adding records failed", ex);
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    break;
                case (1):
                    try {
                        PlaybackLogManager.getInstance(mContext).clearRecords(mUuid, mLanguage);
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "Removing records failed", ex);
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    break;
                case (2):
                    Log.d(LOG_TAG, "Quit the handler");
                    // Quitting ends the worker thread, and this handler cannot be used afterwards,
                    // which is why destroy drops the reference.
                    this.getLooper().quit();
                    break;
                default:
                    Log.d(LOG_TAG, "Unknown message code " + msg.what);
            }

            final Object msgObj = msg.obj;
            // Only a message whose obj is a key registered by clear(listener) finds a listener
            // here.
            final ActionCompleteListener listener = mListeners.get(msgObj);
            if (listener != null) {
                mCallerHandler.post(() -> {
                    // look the listener up again in the caller's thread, it may have been removed meanwhile
                    ActionCompleteListener runnableListener = mListeners.get(msgObj);
                    if (runnableListener != null) runnableListener.onActionComplete();
                });
            }
        }
    }

    public interface ActionCompleteListener {
        public void onActionComplete();
    }

}
