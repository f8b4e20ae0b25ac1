/*
 * Hosts an Android sync adapter that runs a set of sync tasks for downloads, reviews, bookmarks
 * and user stories. One SyncAdapter is shared across the process: it is created under a lock in
 * onCreate and handed to the framework through onBind. onPerformSync reads the requested task tags
 * from the extras, or uses all of them, and for each tag creates, registers, runs and then
 * destroys a task. Cancellation raises a flag and cancels whatever tasks are registered at that
 * moment. addTaskTag builds the tag list for a sync request, and shouldScheduleSync asks fresh
 * task instances whether any of them needs to sync.
 */
package travel.opas.client.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.tellevik.framework.model.Models;

import travel.opas.client.app.OpasApplication;
import travel.opas.client.sync.bookmark.BookmarkSyncTask;
import travel.opas.client.sync.download.DownloadSyncTask;
import travel.opas.client.sync.review.ReviewSyncTask;
import travel.opas.client.sync.userstory.UserStorySyncTask;
import travel.opas.client.util.Log;

public class ClientSyncService extends Service {
    private static final String LOG_TAG = ClientSyncService.class.getSimpleName();

    /**
     * The value is a comma-separated list of task tags, for example "TAG_REVIEWS,TAG_BOOKMARKS".
     */
    public static final String EXTRA_TASK_TAGS = ClientSyncService.class.getSimpleName() + "#EXTRA_TASK_TAGS";

    public static final String ACTION_SYNC_SERVICE_STARTED  = ClientSyncService.class.getName() + ".ACTION_SYNC_SERVICE_STARTED";
    public static final String ACTION_SYNC_SERVICE_FINISHED = ClientSyncService.class.getName() + ".ACTION_SYNC_SERVICE_FINISHED";

    /**
     * A single adapter serves every instance of the service; it is created and read under
     * sSyncAdapterLock.
     */
    private static SyncAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    private final static String TASK_TAG_DOWNLOAD = "TAG_DOWNLOADS";
    private final static String TASK_TAG_REVIEW = "TAG_REVIEWS";
    private final static String TASK_TAG_BOOKMARKS = "TAG_BOOKMARKS";
    private final static String TASK_TAG_USER_STORY = "TAG_USER_STORY";

    /**
     * This is the default task order when a sync request names no tags, and also the order
     * shouldScheduleSync probes.
     */
    private final static String[] mAllTaskTags = {
            TASK_TAG_DOWNLOAD,
            TASK_TAG_REVIEW,
            TASK_TAG_BOOKMARKS,
            TASK_TAG_USER_STORY
    };

    //region NESTED CLASSES
    public class SyncAdapter extends AbstractThreadedSyncAdapter {
        /**
         * Holds the tasks that are currently running, so that cancel callbacks arriving on another
         * thread can reach them. Access is guarded by mTaskLockObject.
         */
        private Object mTaskLockObject = new Object();
        private LinkedList<ISyncTask> mTasks = new LinkedList<ISyncTask>();

        /**
         * Set by the cancel callbacks and cleared at the start of each onPerformSync.
         */
        private AtomicBoolean mStopped = new AtomicBoolean();

        /**
         * Creation and registration happen under the lock, so a concurrent notifyCanceled either
         * sees the task or runs before it exists. init runs outside the lock with the handler of
         * the service instance that built this adapter. Returns null for an unknown tag.
         */
        private ISyncTask acquireTask(Context context, String taskTag) {
            ISyncTask result = null;

            synchronized (mTaskLockObject) {
                result = createTask(taskTag);
                if (result != null) {
                    mTasks.add(result);
                }
            }// synchronized

            if (result != null) {
                result.init(context, mInternalHandler);
            }

            return result;
        } // acquireTask

        /**
         * Removes the task from the pool and destroys it. A task missing from the pool is logged
         * and still destroyed.
         */
        private void releaseTask(ISyncTask task) {
            synchronized (mTaskLockObject) {
                if (task != null) {
                    if (!mTasks.remove(task)) {
                        Log.w(LOG_TAG, "Task instance was not found in the tasks pool, tag=%s", task.getTag());
                    }
                    task.destroy();
                }
            } // synchronized
        } // releaseTask

        /**
         * Cancels only the tasks registered at this moment. A task acquired afterwards is caught
         * by the mStopped checks in onPerformSync instead.
         */
        private void notifyCanceled() {
            synchronized (mTaskLockObject) {
                for (ISyncTask task : mTasks) {
                    task.cancel();
                }
            }
        }

        public SyncAdapter(Context context) {
            // The second argument turns on auto-initialization and the third disables parallel
            // syncs, so the framework runs one sync at a time through this adapter.
            super(context, true, false);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            mStopped.set(false);
            Log.d(LOG_TAG, "On perform sync called");
            String[] taskTags = getAllTaskTags();
            if (extras != null && extras.containsKey(EXTRA_TASK_TAGS)) {
                // StringUtils.split treats adjacent commas as one separator, so
                // "TAG_REVIEWS,,TAG_BOOKMARKS" yields two tags.
                taskTags = StringUtils.split(extras.getString(EXTRA_TASK_TAGS), ",");
            }
            for (String taskTag : taskTags) {
                ISyncTask task = null;
                try {
                    task = acquireTask(getContext(), taskTag);
                    // Checked after acquiring, so a task created just before cancellation is
                    // skipped but still released in the finally block.
                    if (!mStopped.get()) {
                        if (task != null) {
                            task.performSync(getContext(), account, extras, authority, provider, syncResult);
                        } else {
                            Log.e(LOG_TAG, "Task %s not found", taskTag);
                        }
                    } else {
                        Log.d(LOG_TAG, "On perform sync call canceled");
                        break;
                    }
                    // A cancel that arrives while performSync is running stops the remaining tags
                    // once the current task returns.
                    if (mStopped.get()) {
                        Log.d(LOG_TAG, "On perform sync call canceled");
                        break;
                    }
                } catch (Throwable t) {
                    // A failing task is logged and the loop moves on to the next tag, so one
                    // task's error does not stop the rest.
                    Log.e(LOG_TAG, t);
                } finally {
                    // Runs on normal completion, on break and on exception, so every acquired task
                    // leaves the pool and is destroyed.
                    if (task != null) {
                        releaseTask(task);
                    }
                }
            } // for taskTag
            Log.d(LOG_TAG, "On perform sync call complete:manageSync");

            // Called after the loop whether it finished or was cancelled.
            OpasApplication.manageSync(getApplicationContext(), false, account);

            Log.d(LOG_TAG, "On perform sync call complete");
        }

        @Override
        public void onSyncCanceled(Thread thread) {
            Log.d(LOG_TAG, "On onSyncCanceled called");
            mStopped.set(true);
            notifyCanceled();
        }

        @Override
        public void onSyncCanceled() {
            Log.d(LOG_TAG, "On onSyncCanceled called");
            mStopped.set(true);
            notifyCanceled();
        }
    }// SyncAdapter

    //endregion
    private String[] getAllTaskTags() {
        return mAllTaskTags;
    }

    /**
     * Created on the thread that constructs the service, and bound to that thread's looper. It
     * reaches the tasks through init.
     */
    private Handler mInternalHandler = new Handler();

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "On create called");
        // The lock keeps concurrent onCreate calls from building two adapters. Models are
        // initialized before the adapter exists, so they are ready when a task runs.
        synchronized (sSyncAdapterLock) {
            // initializing the models (in case they have not been initialized until now)
            Models.mInstance.ensureInitialized();
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onCreate before onBind, so the shared adapter exists by the time this
        // runs.
        return sSyncAdapter.getSyncAdapterBinder();
    }

    /**
     * Appends a tag to any list already in the bundle. For example, "TAG_REVIEWS" plus
     * "TAG_BOOKMARKS" gives "TAG_REVIEWS,TAG_BOOKMARKS". Duplicate tags are kept.
     */
    public static void addTaskTag(Bundle bundle, String tag) {

        String[] taskTags = null;
        String key = EXTRA_TASK_TAGS;
        if (bundle.containsKey(key)) {
            taskTags = StringUtils.split(bundle.getString(key), ",");
            if (taskTags != null) {
                taskTags = ArrayUtils.add(taskTags, tag);
            }
        } else {
            taskTags = new String[] {tag};
        }

        bundle.putString(key, StringUtils.join(taskTags, ","));
    }

    /**
     * Returns a new instance on every call. An unknown tag is logged and gives null, which
     * onPerformSync reports as not found.
     */
    private static ISyncTask createTask(String tag) {
        switch (tag) {
            case TASK_TAG_DOWNLOAD:
                return new DownloadSyncTask();
            case TASK_TAG_REVIEW:
                return new ReviewSyncTask();
            case TASK_TAG_BOOKMARKS:
                return new BookmarkSyncTask();
            case TASK_TAG_USER_STORY:
                return new UserStorySyncTask();
            default:
                Log.w(LOG_TAG, "Requested to create task for unknown tag %s", tag);
                return null;
        }
    } // createTask

    /**
     * Determines whether or not a sync should be scheduled
     */
    public static boolean shouldScheduleSync(Context context, Account account) {
        long logOnStart = System.currentTimeMillis();
        Log.i(LOG_TAG, "shouldScheduleSync >>");

        boolean shouldSchedule = false;

        String[] taskTags = mAllTaskTags;
        // Stops at the first task that needs syncing. The probed instances are never initialized,
        // registered or destroyed; only isSyncable is called on them.
        for (String taskTag : taskTags) {
            ISyncTask task = createTask(taskTag);
            if (task != null && task.isSyncable(context, account)) {
                Log.d(LOG_TAG, "Task %s requires sync", taskTag);

                shouldSchedule = true;
                break;
            }
        }

        Log.i(LOG_TAG, "shouldScheduleSync (" + shouldSchedule + ") << took " + (System.currentTimeMillis() - logOnStart) + "ms");
        
        return shouldSchedule;
    } // shouldScheduleSync
}
