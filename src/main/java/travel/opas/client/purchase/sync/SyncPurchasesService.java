/*
 * Runs at most one purchase sync at a time as a started service and reports on it through local
 * broadcasts. ACTION_SYNC with a non-empty language array starts a SyncPurchasesAsyncTask on the
 * thread pool. ACTION_CANCEL asks the running task to stop, and ACTION_SEND_STATUS rebroadcasts
 * whether one is running. mSyncTask is the only state: it is set when a task starts and cleared
 * when it reports back, and while set it drops further sync requests and keeps the service sticky.
 * On completion the service broadcasts an error or success, then the idle state, and stops itself.
 */
package travel.opas.client.purchase.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import travel.opas.client.util.Log;

/**
 * Service which is responsible for synchronization of purchased items with the Core2 server.
 * The Google Play Billing API v3 is used to get all purchases that are associated with the user.
 * TANKER is used to get MTG objects by their product IDs.
 *
 * Results are reported with intents that are sent via the LocalBroadcastManager:
 * {@link SyncPurchasesService#ACTION_STATE}: current state of the service;
 * {@link SyncPurchasesService#ACTION_ERROR}: an error occurred, error code is in {@link SyncPurchasesService#EXTRA_ERROR_CODE} extra;
 * {@link SyncPurchasesService#ACTION_SYNC_COMPLETE}: synchronization completed successfully.
 *
 * @see androidx.localbroadcastmanager.content.LocalBroadcastManager
 */
public class SyncPurchasesService extends Service implements SyncPurchasesAsyncTask.SyncPurchasesAsyncTaskListener {
    private static final String LOG_TAG = SyncPurchasesService.class.getSimpleName();

    /**
     * Passed through the task to every purchase query.
     */
    public static final String APP_SIGNATURE_BASE64 =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmXN7NjL9JCIuekMKNDmmvDtKHUJfTv5niJleHjOuZDQ8ib9As/IPB/mQ/H79usCytKMilhgxaHy6t90spVPTcgbfWe4HODTSC5I5rhiPs1DVzs2KzzlUeokwYoWRU2tai0odf1qimbuVsAjg3+a2PHndUcnG61cphLK8bG9uyKwgCBz+Y4kHmgi8lR+g5OAnFQtLPZN6pqP/ehrpogoBKoF9VCpQK6Pro1HjbK2ma97KyAHINZF9Rs6bTyTbpcLV19sFXmtZvnitorLus6i7CLJHiH7z/iCO3ap5CG+7mcb+wKHzr5c1p82TWeR0ZvVgnc97U3JU3kEL+DVM/HNDAQIDAQAB";
    /**
     * Kept private; other code starts a sync through sendSyncIntent.
     */
    private static final String ACTION_SYNC = "travel.opas.client.purchase.SYNC_SERVICE_ACTION_SYNC";
    private static final String ACTION_CANCEL = "travel.opas.client.purchase.SYNC_SERVICE_ACTION_CANCEL";
    public static final String EXTRA_LANGUAGES = "travel.opas.client.purchase.SYNC_SERVICE_EXTRA_LANGUAGES";
    public static final String ACTION_STATE = "travel.opas.client.purchase.SYNC_SERVICE_ACTION_STATE";
    /**
     * The state extra is an int: 1 while a sync is running, 0 otherwise.
     */
    public static final String EXTRA_STATE = "travel.opas.client.purchase.SYNC_SERVICE_EXTRA_STATE";
    public static final String ACTION_ERROR = "travel.opas.client.purchase.SYNC_SERVICE_ACTION_ERROR";
    public static final String EXTRA_ERROR_CODE = "travel.opas.client.purchase.SYNC_SERVICE_EXTRA_ERROR_CODE";
    public static final String ACTION_SEND_STATUS = "travel.opas.client.purchase.SYNC_SERVICE_ACTION_SEND_STATUS";
    public static final String ACTION_SYNC_COMPLETE = "travel.opas.client.purchase.SYNC_SERVICE_ACTION_SYNC_COMPLETE";

    private SyncPurchasesAsyncTask mSyncTask;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Send an intent to synchronize purchases.
     * The result of synchronization is reported with intents that are sent via the LocalBroadcastManager.
     * @param context Context.
     * @param languages Array of languages that is used to get MTG objects from the server.
     * @see androidx.localbroadcastmanager.content.LocalBroadcastManager
     */
    public static void sendSyncIntent(Context context, String[] languages) {
        Intent intent = new Intent(ACTION_SYNC);
        intent.putExtra(SyncPurchasesService.EXTRA_LANGUAGES, languages);
        intent.setClass(context, SyncPurchasesService.class);
        try {
            // Any exception from starting the service is swallowed, so a failed start gives the
            // caller no error and no broadcast.
            context.startService(intent);
        } catch (Exception e) {
            //ignore
        }
    }

    public SyncPurchasesService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any onStartCommand runs, so the broadcast helpers can rely on it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if(intent != null) {
            action = intent.getAction();
        }

        // A null intent, which the system passes when it restarts a sticky service, ends in the
        // last branch and is only logged.
        if(action != null) {
            if(action.equals(ACTION_SEND_STATUS)) {
                sendCurrentStateNotification(mSyncTask != null);
            } else if(action.equals(ACTION_SYNC)) {
                // Only one task at a time: a sync request that arrives during a run is dropped,
                // not queued.
                if(mSyncTask != null) {
                    Log.w(LOG_TAG, "A sync intent is consumed since the syncing is in progress");
                } else {
                    String[] languages = intent.getStringArrayExtra(EXTRA_LANGUAGES);
                    if(languages != null && languages.length > 0) {
                        Log.d(LOG_TAG, "Initiate syncing");
                        // The in-progress state is broadcast before the task starts, so listeners
                        // see 1 before any result arrives.
                        sendCurrentStateNotification(true);

                        mSyncTask = new SyncPurchasesAsyncTask(this, languages, APP_SIGNATURE_BASE64, this);
                        startTask(mSyncTask);
                    } else {
                        Log.e(LOG_TAG, "Incorrect intent, no languages value " + intent);
                    }
                }
            } else if(action.equals(ACTION_CANCEL)) {
                if(mSyncTask != null) {
                    Log.d(LOG_TAG, "Cancel sync task");
                    // Cancels without interrupting the thread; the task stops at its next
                    // isCancelled check and finishes through onCancelled with code 1.
                    mSyncTask.cancel(false);
                } else {
                    Log.w(LOG_TAG, "A cancel intent is consumed since the syncing is not in progress");
                }
            } else {
                Log.e(LOG_TAG, "Unknown intent " + intent);
            }
        } else {
            Log.e(LOG_TAG, "Unknown intent " + intent);
        }

        // Sticky while a task runs, so the system restarts the service if it is killed mid-sync.
        return mSyncTask != null ? START_STICKY : START_NOT_STICKY;
    }

    private void startTask(SyncPurchasesAsyncTask task) {
        // The thread pool executor lets the sync run alongside other AsyncTasks instead of queuing
        // behind them on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSyncPurchasesAsyncTaskFinished(int resultCode) {
        // Called on the main thread from onPostExecute or onCancelled, the same thread as
        // onStartCommand, so mSyncTask is only touched from one thread.
        Log.d(LOG_TAG, "Sync task complete, code=" + resultCode);

        if(resultCode != 0) {
            sendErrorNotification(resultCode);
        } else {
            sendSyncCompleteNotification();
        }

        // Cleared before the idle broadcast, so a status request sent in response already finds no
        // task.
        mSyncTask = null;
        sendCurrentStateNotification(false);

        // stopSelf without a start id stops the service however many start requests it received.
        stopSelf();
    }

    private void sendCurrentStateNotification(boolean inProgress) {
        Intent intent = new Intent(ACTION_STATE);
        intent.putExtra(SyncPurchasesService.EXTRA_STATE, inProgress ? 1 : 0);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void sendErrorNotification(int errorCode) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(SyncPurchasesService.EXTRA_ERROR_CODE, errorCode);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void sendSyncCompleteNotification() {
        Intent intent = new Intent(ACTION_SYNC_COMPLETE);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // On destroy a running task is cancelled without interrupt, so its background work
        // continues until its next isCancelled check.
        if(mSyncTask != null && !mSyncTask.isCancelled()) {
            mSyncTask.cancel(false);
        }
    }
}
