/*
 * Runs an Android service that downloads, checks for updates, cancels and deletes content
 * packages. The static helpers put an EXTRA_COMMAND code and its arguments into an intent and
 * start the service, and onStartCommand dispatches on that code. Each request sits in one of two
 * concurrent queues: the active pool, or the waiting pool while it waits for the user to confirm a
 * large download. Estimate, download, import, delete and init tasks run one at a time on a
 * single-thread executor. Every task gets the condition variable that init closes and InitTask
 * opens again. Task results come back through listener fields that act only in STATE_READY, and
 * progress goes out as local broadcasts and to bound listeners.
 */
package travel.opas.client.download.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import travel.opas.client.app.OpasApplication;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.model.v1_2.download.ModelDownloadProvider1_2;
import travel.opas.client.model.v1_2.download.ModelDownloader1_2;
import travel.opas.client.sync.download.DownloadSyncTask;
import travel.opas.client.util.Log;

public class DownloadService extends Service {

    /**
     * Tag used for every log line of the service and its nested classes.
     */
    private static final String LOG_TAG = DownloadService.class.getSimpleName();

    /**
     * Actions of the local broadcasts this service sends; the fully qualified class name keeps
     * them distinct from other senders.
     */
    public static final String ACTION_SERVICE_STATE = DownloadService.class.getName() + ".ACTION_SERVICE_STATE";
    public static final String ACTION_DOWNLOAD_START = DownloadService.class.getName() + ".ACTION_DOWNLOAD_START";
    public static final String ACTION_DOWNLOAD_FINISH = DownloadService.class.getName() + ".ACTION_DOWNLOAD_FINISH";
    public static final String ACTION_DELETION_START = DownloadService.class.getName() + ".ACTION_DELETION_START";
    public static final String ACTION_DELETION_FINISH = DownloadService.class.getName() + ".ACTION_DELETION_FINISH";
    public static final String ACTION_DATABASE_MIGRATION = DownloadService.class.getName() + ".ACTION_DATABASE_MIGRATION";

    /**
     * Extra keys shared by the command intents and the outgoing broadcasts.
     * EXTRA_DELETE_URI_PREFIX is followed by an index, so the second URI of a list is stored under
     * the prefix plus "1".
     */
    public static final String EXTRA_COMMAND = DownloadService.class.getSimpleName() + ".EXTRA_COMMAND";
    public static final String EXTRA_URI = DownloadService.class.getSimpleName() + ".EXTRA_URI";
    public static final String EXTRA_TITLE = DownloadService.class.getSimpleName() + ".EXTRA_TITLE";
    public static final String EXTRA_DELETE_COUNT = DownloadService.class.getSimpleName() + ".EXTRA_DELETE_COUNT";
    public static final String EXTRA_DELETE_URI_PREFIX = DownloadService.class.getSimpleName() + ".EXTRA_DELETE_URI_";
    public static final String EXTRA_ERROR = DownloadService.class.getSimpleName() + ".EXTRA_ERROR";
    public static final String EXTRA_CANCELED = DownloadService.class.getSimpleName() + ".EXTRA_CANCELED";
    public static final String EXTRA_STATE = DownloadService.class.getSimpleName() + ".EXTRA_STATE";
    public static final String EXTRA_DATABASE_MIGRATION_TOTAL = DownloadService.class.getSimpleName() + ".EXTRA_DATABASE_MIGRATION_TOTAL";
    public static final String EXTRA_DATABASE_MIGRATION_CURRENT = DownloadService.class.getSimpleName() + ".EXTRA_DATABASE_MIGRATION_CURRENT";

    //// Commands ////
    private static final int COMMAND_INIT = 0;
    /**
     * Command codes read by onStartCommand. A missing EXTRA_COMMAND reads as -1 and falls to the
     * unknown-command branch.
     */
    private static final int COMMAND_SEND_STATE = 1;
    private static final int COMMAND_CHECK_UPDATE = 2;
    private static final int COMMAND_DOWNLOAD = 3;
    private static final int COMMAND_CANCEL_DOWNLOAD = 4;
    private static final int COMMAND_DELETE = 5;
    private static final int COMMAND_DELETE_ALL = 6;
    ////

    //// Service states ////
    public static int STATE_OFF = 0;
    /**
     * States move from OFF to INITIALIZING in init and to READY in InitTask.onPostExecute;
     * onDestroy sets OFF again.
     */
    public static int STATE_INITIALIZING = 1;
    public static int STATE_READY = 2;
    ////

    private int mState = STATE_OFF;

    /**
     * Requests being checked, estimated, downloaded or imported. Concurrent queues allow the
     * iterate-and-remove loops in onDestroy.
     */
    private final ConcurrentLinkedQueue<IDownloadRequest> mDownloadPool = new ConcurrentLinkedQueue<>();
    /**
     * Requests parked until the user confirms a large download; they have no running task, so
     * whoever cancels them must also remove them.
     */
    private final ConcurrentLinkedQueue<IDownloadRequest> mWaitingPool = new ConcurrentLinkedQueue<>();

    /**
     * Downloaders are tried in list order and the first whose canHandle accepts the URI is used.
     */
    private LinkedList<IModelDownloader> mDownloaders = new LinkedList<>();

    private DownloadNotificationManager mDownloadNotificationManager;

    /**
     * Starts open; init closes it before queuing InitTask, and InitTask opens it when it finishes
     * or is cancelled. Every task is handed this variable.
     */
    private final ConditionVariable mServiceInitVariable = new ConditionVariable(true);

    /**
     * One thread, so InitTask and any task queued after it run one after another in submission
     * order. Update checks use AsyncTask.THREAD_POOL_EXECUTOR instead.
     */
    private ExecutorService mDownloadExecutor;

    /**
     * Set by init and cleared when the task ends; onStartCommand uses it to resend the last
     * migration progress.
     */
    private InitTask mInitTask;

    /**
     * Each helper catches and drops any failure of startService, so callers get no error if the
     * service cannot be started.
     */
    public static void startInit(Context ctx) {
        Log.d(LOG_TAG, "Initiate the service initialization");

        Intent intent = new Intent(ctx, DownloadService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_INIT);
        try {
            ctx.startService(intent);
        } catch (Throwable ignored) {
        }
    }

    public static void sendState(Context ctx) {
        Log.d(LOG_TAG, "Initiate the service state sending");

        // COMMAND_SEND_STATE makes the service broadcast its state and, while it initializes, the
        // last migration progress.
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_SEND_STATE);
        try {
            ctx.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Initiate the downloading  of the uri with appropriate log message
     *
     * @param ctx   app context
     * @param uri   package url
     * @param title package title
     */
    public static void startDownload(Context ctx, Uri uri, String title) {
        Log.d(LOG_TAG, "Initiate a package downloading");

        // The URI travels as a string and onStartCommand parses it back with Uri.parse.
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_DOWNLOAD);
        intent.putExtra(EXTRA_URI, uri.toString());
        intent.putExtra(EXTRA_TITLE, title);
        try {
            ctx.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Initiate the update checking of a package with appropriate log message
     *
     * @param ctx app context
     * @param uri package url
     */

    public static void startUpdateChecking(Context ctx, Uri uri) {
        Log.d(LOG_TAG, "Initiate a package update check");

        // Update checks are not deduplicated, unlike downloads, so repeated calls create separate
        // requests.
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_CHECK_UPDATE);
        intent.putExtra(EXTRA_URI, uri.toString());
        try {
            ctx.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Initiate the canceling of downloading an item
     *
     * @param ctx app context
     * @param uri package uri
     */
    public static void cancelDownload(Context ctx, Uri uri) {
        // Only the URI path is used to match the request, case-insensitively.
        Log.d(LOG_TAG, "Initiate a package update checking, uri=%s", uri.toString());

        Intent intent = new Intent(ctx, DownloadService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_CANCEL_DOWNLOAD);
        intent.putExtra(EXTRA_URI, uri.toString());
        try {
            ctx.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Initiate packages deletion with appropriate log message
     *
     * @param ctx  app context
     * @param uris package uri list
     */

    public static void delete(Context ctx, String[] uris) {
        Log.d(LOG_TAG, "Initiate packages deletion, number=", Integer.toString(uris.length));

        // The list is flattened into a count plus one indexed extra per URI. For two URIs the
        // count is 2 and the URIs go under the prefix plus "0" and plus "1".
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_DELETE);
        intent.putExtra(EXTRA_DELETE_COUNT, uris.length);
        for (int i = 0; i < uris.length; i++) {
            intent.putExtra(EXTRA_DELETE_URI_PREFIX + Integer.toString(i), uris[i]);
        }
        try {
            ctx.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Initiate all packages deletion with appropriate log message
     *
     * @param ctx app context
     */

    public static void deleteAll(Context ctx) {
        Log.d(LOG_TAG, "Initiate all packages deletion");

        // No URI extras are added; onStartCommand turns this command into deletePackages with a
        // null array, which means all packages.
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_DELETE_ALL);

        try {
            ctx.startService(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance, so every request uses the same notification manager,
        // downloader list and executor.
        mDownloadNotificationManager = new DownloadNotificationManager(this);

        mDownloaders.add(new ModelDownloader1_2());

        mDownloadExecutor = Executors.newFixedThreadPool(1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent reaches here when the system restarts a sticky service with no pending
        // start; it is ignored and START_STICKY is returned.
        if (intent != null) {
            int command = intent.getIntExtra(EXTRA_COMMAND, -1);
            switch (command) {
                case COMMAND_INIT:
                    Log.d(LOG_TAG, "Service started with the INIT intent");
                    // Notifications are cleared and init runs only when the service is off; a
                    // repeated INIT in another state does nothing.
                    if (mState == STATE_OFF) {
                        mDownloadNotificationManager.clearAll();
                        init(startId);
                    }
                    break;
                case COMMAND_SEND_STATE:
                    Log.d(LOG_TAG, "Send service state");
                    // The state and any migration progress are resent so a receiver registered
                    // late can catch up. When the service is off it has no work and stops for this
                    // startId.
                    sendServiceState();
                    if (mState == STATE_INITIALIZING && mInitTask != null) {
                        mInitTask.sendLastDatabaseMigrationBroadCast();
                    }
                    if (mState == STATE_OFF) {
                        stopSelf(startId);
                    }
                    break;
                case COMMAND_CHECK_UPDATE: {
                    Uri uri = Uri.parse(intent.getStringExtra(EXTRA_URI));
                    Log.d(LOG_TAG, "Service started with the COMMAND_CHECK_UPDATE intent, uri=%s", uri.toString());
                    enqueueUpdateCheckRequest(startId, uri);
                    break;
                }
                case COMMAND_DOWNLOAD: {
                    Uri uri = Uri.parse(intent.getStringExtra(EXTRA_URI));
                    String title = intent.getStringExtra(EXTRA_TITLE);
                    Log.d(LOG_TAG, "Service started with the COMMAND_DOWNLOAD intent, title=%s uri=%s", title, uri.toString());
                    enqueueDownloadRequest(startId, uri, title);
                    break;
                }
                case COMMAND_CANCEL_DOWNLOAD:
                    Uri uri = Uri.parse(intent.getStringExtra(EXTRA_URI));
                    Log.d(LOG_TAG, "Service started with the COMMAND_CANCEL_DOWNLOAD intent, uri=%s", uri.toString());
                    cancelDownloadRequest(startId, uri);
                    break;
                case COMMAND_DELETE: {
                    Log.d(LOG_TAG, "Service started with the COMMAND_DELETE intent");
                    // A missing count reads as 0 and yields an empty array, which deletes nothing,
                    // unlike DELETE_ALL, which passes null.
                    int count = intent.getIntExtra(EXTRA_DELETE_COUNT, 0);
                    Uri[] args = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        args[i] = Uri.parse(intent.getStringExtra(EXTRA_DELETE_URI_PREFIX + Integer.toString(i)));
                    }
                    deletePackages(startId, args);
                    break;
                }
                case COMMAND_DELETE_ALL: {
                    Log.d(LOG_TAG, "Service started with the COMMAND_DELETE_ALL intent");
                    deletePackages(startId, null);
                    break;
                }
                default:
                    Log.e(LOG_TAG, "Service started with unknown command, commandId=" + command);
                    // Only an unknown command returns START_NOT_STICKY; every known command and
                    // the null-intent case return START_STICKY.
                    return Service.START_NOT_STICKY;
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "A client is bound");
        // Binding also triggers initialization. It passes -1 so InitTask does not call stopSelf.
        if (mState == STATE_OFF) {
            init(-1);
        }
        return new DownloadServiceBinder();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "The service is destroyed");
        // The state is set to OFF before anything else, so task callbacks that arrive later are
        // ignored by the READY checks in the listeners.
        mState = STATE_OFF;
        sendServiceState();

        // Every pending request is cancelled and removed, so each sends a finish broadcast and
        // ends in DESTROYED.
        for (IDownloadRequest request : mDownloadPool) {
            request.cancel();
            removeRequest(request);
        }
        for (IDownloadRequest request : mWaitingPool) {
            request.cancel();
            removeRequest(request);
        }

        OpasApplication.watchRef(this, this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All listeners are dropped at once when the last client unbinds.
        mServiceListeners.clear();
        return super.onUnbind(intent);
    }

    /**
     * Executes a service initialization
     */
    private void init(int startId) {
        Log.d(LOG_TAG, "Init called");
        if (mState == STATE_OFF) {
            // The variable is closed before the task is queued, so any task created from here on
            // receives it closed until InitTask opens it.
            mServiceInitVariable.close();

            mState = STATE_INITIALIZING;
            // Listeners and broadcast receivers learn of STATE_INITIALIZING before the background
            // work starts.
            notifyListenersOnNewServiceState(mState);
            sendServiceState();

            mInitTask = new InitTask(startId);
            // InitTask goes on the same single-thread executor, so estimate, download and delete
            // tasks queued later run only after it.
            mInitTask.executeOnExecutor(mDownloadExecutor);
        } else {
            Log.w(LOG_TAG, "Calling init when the service in the state " + mState);
            stopSelf(startId);
        }
    }

    private IModelDownloader findDownloader(Uri uri) {
        //  Find a downloader for the uri
        for (IModelDownloader downloader : mDownloaders) {
            // Returns the first downloader that accepts the URI, or null if none does.
            if (downloader.canHandle(uri)) {
                return downloader;
            }
        }
        return null;
    }

    /**
     * Performs a new update checking of a package
     *
     * @param startId Start id for self stop
     * @param uri     package url
     */
    private void enqueueUpdateCheckRequest(int startId, Uri uri) {
        // Without a matching downloader the command is dropped and only logged.
        IModelDownloader downloader = findDownloader(uri);
        if (downloader != null) {
            // Init is started before the task is created, so the task receives the condition
            // variable already closed.
            if (mState == STATE_OFF) {
                init(-1);
            }
            // The Handler is bound to the looper of the calling thread, which is the main thread
            // when called from onStartCommand.
            IDownloadRequest request = new DownloadRequest(uri, downloader, new Handler());
            // The start id is stored as a string tag on the request.
            request.setTag(Integer.toString(startId));
            mDownloadPool.add(request);

            notifyListenersOnNewRequest(request);

            // Update checks run on the shared AsyncTask thread pool, so they can run alongside the
            // single-thread executor work.
            request.setState(IDownloadRequest.State.CHECKING_UPDATE);
            CheckUpdateTask updateTask = new CheckUpdateTask(this, request, mCheckUpdateTaskListener, mServiceInitVariable);
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.e(LOG_TAG, "Downloader not found for the uri=" + uri);
        }
    }

    /**
     * Handles the result of an update check in STATE_READY only. The request leaves the pool
     * directly, without removeRequest, so no download-finish broadcast is sent. When a new version
     * exists, DownloadSyncTask broadcasts a one-element list holding the request URI.
     */
    private CheckUpdateTask.ICheckUpdateTaskListener mCheckUpdateTaskListener = new CheckUpdateTask.ICheckUpdateTaskListener() {
        @Override
        public void onTaskComplete(IDownloadRequest request, int result, boolean hasNewVersion) {
            if (mState == STATE_READY) {
                mDownloadPool.remove(request);
                request.setState(IDownloadRequest.State.DESTROYED);

                if (hasNewVersion) {
                    ArrayList<Uri> resultUri = new ArrayList<>(1);
                    resultUri.add(request.getUri());
                    DownloadSyncTask.sendFinishedBroadcast(DownloadService.this, resultUri);
                }
            }
        }
    };

    /**
     * Performs a new download  request. If the downloader is not found reports error to the log
     *
     * @param startId Start id for self stop
     * @param uri     package url
     * @param title   package title
     * @return the new request, or null if none was created
     */
    private IDownloadRequest enqueueDownloadRequest(int startId, Uri uri, String title) {
        // Duplicate downloads are rejected by path; a second call for the same package while it is
        // active or waiting returns null.
        IDownloadRequest request = findRequest(uri);
        if (request == null) {
            IModelDownloader downloader = findDownloader(uri);
            if (downloader != null) {
                if (mState == STATE_OFF) {
                    init(-1);
                }

                request = new DownloadRequest(uri, title, downloader, new Handler());
                request.setTag(Integer.toString(startId));
                mDownloadPool.add(request);
                // The notification, start broadcast and listener callback all happen before
                // estimation begins.
                mDownloadNotificationManager.onNewRequest(request);

                sendDownloadStartBroadcast(request);
                notifyListenersOnNewRequest(request);

                request.setState(IDownloadRequest.State.ESTIMATING);
                EstimateTask estimateTask = new EstimateTask(this, request, mEstimateTaskListener, mServiceInitVariable);
                estimateTask.executeOnExecutor(mDownloadExecutor);
            } else {
                Log.e(LOG_TAG, "Downloader not found for the uri=" + uri);
            }
        } else {
            Log.w(LOG_TAG, "The download request with the uri is already in the pool, uri=%s", uri.getPath());
            request = null;
        }
        return request;
    }

    /**
     * Maps estimate results in STATE_READY: 0 continues, 1 removes the request without setting an
     * error, and 2, 3 and 4 set error codes 0, 1 and 2. Any other value throws a RuntimeException.
     * Outside READY the result is ignored and the request stays pooled.
     */
    private EstimateTask.IEstimateTaskListener mEstimateTaskListener = new EstimateTask.IEstimateTaskListener() {
        @Override
        public void onTaskComplete(IDownloadRequest request, int result) {
            if (mState == STATE_READY) {
                switch (result) {
                    case 0:
                        processRequestAfterEstimations(request);
                        break;
                    case 1:
                        removeRequest(request);
                        break;
                    case 2:
                        request.setErrorCode(0);
                        request.setState(IDownloadRequest.State.ERROR);
                        removeRequest(request);
                        break;
                    case 3:
                        request.setErrorCode(1);
                        request.setState(IDownloadRequest.State.ERROR);
                        removeRequest(request);
                        break;
                    case 4:
                        request.setErrorCode(2);
                        request.setState(IDownloadRequest.State.ERROR);
                        removeRequest(request);
                        break;
                    default:
                        throw new RuntimeException("Unknown estimate task result=" + result);
                }

            }
        }
    };

    /**
     * Decides whether a request that has been estimated starts at once or waits for user
     * confirmation, based on the estimated size.
     */
    private void processRequestAfterEstimations(IDownloadRequest request) {
        Log.d(LOG_TAG, "Proceed with the request, uri=" + request.getUri());
        long size = request.getEstimatedSize();

        // Downloads of 100 MiB or more need the user's confirmation
        if (size >= 104857600L) {
            Log.d(LOG_TAG, "Download confirmation is required, size=" + Long.toString(size));
            // The request moves to the waiting pool before the prompt, so findRequest still finds
            // it and cancel and delete remove it directly.
            mDownloadPool.remove(request);
            mWaitingPool.add(request);
            request.setUserResponseCode(IDownloadRequest.UserResponseCode.CONFIRM_LARGE_DOWNLOAD);
            request.setState(IDownloadRequest.State.WAITING_USER_RESPONSE);
            // Only a positive answer is handled here. It puts the request back into the active
            // pool before the download task is created.
            request.initiateUserResponse(new IDownloadRequest.IDownloadRequestUserResponseCallback() {
                @Override
                public void positive() {
                    mDownloadPool.add(request);
                    mWaitingPool.remove(request);
                    startDownloading(request);
                }
            }, mDownloadNotificationManager);
        } else {
            Log.d(LOG_TAG, "Download confirmation is not required, size=" + Long.toString(size));
            startDownloading(request);
        }
    }

    private void startDownloading(IDownloadRequest request) {
        Log.d(LOG_TAG, "Start downloading after estimations, uri=" + request.getUri());
        // The download task runs on the single-thread executor, so it waits behind any earlier
        // estimate or delete task.
        DownloadTask downloadTask = new DownloadTask(this, DownloadTask.Mode.DOWNLOAD, request, mDownloadTaskListener, mServiceInitVariable);
        downloadTask.executeOnExecutor(mDownloadExecutor);
    }

    /**
     * In STATE_READY, result 0 of a DOWNLOAD pass chains an IMPORT pass on the same executor with
     * this same listener, and result 0 of an IMPORT marks the request FINISHED. Result 1 removes
     * the request without an error, and results 2 to 5 set error codes 0 to 3. Any other value
     * throws.
     */
    private DownloadTask.IDownloadTaskListener mDownloadTaskListener = new DownloadTask.IDownloadTaskListener() {
        @Override
        public void onTaskComplete(DownloadTask.Mode mode, IDownloadRequest request, int result) {
            if (mState == STATE_READY) {
                switch (result) {
                    case 0:
                        if (mode == DownloadTask.Mode.DOWNLOAD) {
                            request.setState(IDownloadRequest.State.IMPORTING);
                            new DownloadTask(DownloadService.this, DownloadTask.Mode.IMPORT, request, mDownloadTaskListener, mServiceInitVariable).
                                    executeOnExecutor(mDownloadExecutor);
                        } else {
                            request.setState(IDownloadRequest.State.FINISHED);
                            removeRequest(request);
                        }
                        break;
                    case 1:
                        removeRequest(request);
                        break;
                    case 2:
                        request.setErrorCode(0);
                        request.setState(IDownloadRequest.State.ERROR);
                        removeRequest(request);
                        break;
                    case 3:
                        request.setErrorCode(1);
                        request.setState(IDownloadRequest.State.ERROR);
                        removeRequest(request);
                        break;
                    case 4:
                        request.setErrorCode(2);
                        request.setState(IDownloadRequest.State.ERROR);
                        removeRequest(request);
                        break;
                    case 5:
                        request.setErrorCode(3);
                        request.setState(IDownloadRequest.State.ERROR);
                        removeRequest(request);
                        break;
                    default:
                        throw new RuntimeException("Unknown download task result=" + result);
                }
            }
        }
    };

    /**
     * Finds the download request in the pool and returns it
     *
     * @param uri package uri
     * @return null if the download request is not found
     */
    private IDownloadRequest findRequest(Uri uri) {
        // Only the paths are compared, ignoring case, so scheme, host and query do not matter:
        // paths "/pkg/X" and "/pkg/x" match. The active pool is searched before the waiting pool.
        for (IDownloadRequest request : mDownloadPool) {
            if (request.getUri().getPath().equalsIgnoreCase(uri.getPath())) {
                return request;
            }
        }
        for (IDownloadRequest request : mWaitingPool) {
            if (request.getUri().getPath().equalsIgnoreCase(uri.getPath())) {
                return request;
            }
        }
        return null;
    }

    /**
     * Cancels the downloading with a given uri
     *
     * @param startId Start id for self stop
     * @param uri     package uri
     */
    private boolean cancelDownloadRequest(int startId, Uri uri) {
        IDownloadRequest request = null;
        boolean fromWaitingPool = false;
        // Unlike findRequest the loop does not stop at a match, so the last matching request in
        // the pool is cancelled.
        for (IDownloadRequest current : mDownloadPool) {
            if (current.getUri().getPath().equalsIgnoreCase(uri.getPath())) {
                request = current;
            }
        }
        if (request == null) {
            for (IDownloadRequest current : mWaitingPool) {
                if (current.getUri().getPath().equalsIgnoreCase(uri.getPath())) {
                    request = current;
                    fromWaitingPool = true;
                }
            }
        }
        if (request != null) {
            Log.d(LOG_TAG, "Call cancel on the request, uri=" + uri.getPath());
            request.cancel();
            // A waiting request has no task to report its end, so it is removed here. An active
            // request is removed later by its task listener.
            if (fromWaitingPool) {
                removeRequest(request);
            }
            // The boolean result is not used by onStartCommand.
            return true;
        } else {
            Log.w(LOG_TAG, "Download canceling failed, the request not found, uri=" + uri.getPath());
        }
        return false;
    }

    /**
     * Removes request from the pools and sends the download finish broadcast
     *
     * @param request reqest
     */
    private void removeRequest(IDownloadRequest request) {
        Log.d(LOG_TAG, "Remove the request from the pools, uri=%s", request.getUri());
        // The request is removed from both pools because the caller may not know which pool holds
        // it.
        mDownloadPool.remove(request);
        mWaitingPool.remove(request);

        // The broadcast is sent before the DESTROYED state is set, so its canceled and error flags
        // reflect the state the request ended in.
        sendDownloadFinishBroadcast(request);

        request.setState(IDownloadRequest.State.DESTROYED);
        OpasApplication.watchRef(this, request);
    }

    /**
     * Cancels matching requests and queues a DeleteTask; a null array means delete everything.
     */
    private void deletePackages(int startId, Uri[] uris) {
        // Init runs first so the delete task, queued after InitTask, receives the closed condition
        // variable.
        if (mState == STATE_OFF) {
            init(-1);
        }

        sendDeleteStartBroadcast(uris);

        // With a null array (delete all), active requests are not cancelled here; only listed URIs
        // are matched against the pools.
        if (uris != null) {
            for (Uri uri : uris) {
                IDownloadRequest request = findRequest(uri);
                if (request != null) {
                    request.cancel();
                    // A waiting request has no running task to remove it.
                    if (mWaitingPool.contains(request)) {
                        removeRequest(request);
                    }
                }
            }
        }

        DeleteTask deleteTask = new DeleteTask(this, startId, uris, mDeleteTaskListener, mServiceInitVariable);
        deleteTask.executeOnExecutor(mDownloadExecutor);
    }

    /**
     * In STATE_READY, notifications for the deleted URIs are updated and a finish broadcast goes
     * out with the error flag set when errorCode is not 0.
     */
    private DeleteTask.IDeleteTaskListener mDeleteTaskListener = new DeleteTask.IDeleteTaskListener() {
        @Override
        public void onTaskComplete(int startId, Uri[] uris, int errorCode) {
            if (mState == STATE_READY) {
                mDownloadNotificationManager.onDelete(uris);
                sendDeleteFinishBroadcast(uris, errorCode != 0);
            }
        }
    };

    /**
     * Sends a broadcast with the current service state
     */
    private void sendServiceState() {
        Log.d(LOG_TAG, "Send service state intent %s", Integer.toString(mState));
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(DownloadService.this);
        // The state goes out as an int under EXTRA_STATE with the ACTION_SERVICE_STATE action.
        Intent intent = new Intent(ACTION_SERVICE_STATE);
        intent.putExtra(EXTRA_STATE, mState);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast with the download start result
     *
     * @param request download request
     */
    private void sendDownloadStartBroadcast(IDownloadRequest request) {
        Log.d(LOG_TAG, "Send download start broadcast for the request=" + request);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(DownloadService.this);
        Intent intent = new Intent(ACTION_DOWNLOAD_START);
        // Here EXTRA_URI holds a Parcelable Uri, while command intents carry it as a string, so
        // receivers must read it as a Parcelable.
        intent.putExtra(EXTRA_URI, request.getUri());
        intent.putExtra(EXTRA_TITLE, request.getTitle());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast with the download finish result
     *
     * @param request download request
     */
    private void sendDownloadFinishBroadcast(IDownloadRequest request) {
        Log.d(LOG_TAG, "Send download finish broadcast for the request=" + request);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(DownloadService.this);
        Intent intent = new Intent(ACTION_DOWNLOAD_FINISH);
        intent.putExtra(EXTRA_URI, request.getUri());
        intent.putExtra(EXTRA_TITLE, request.getTitle());
        // The two flags come from the request state; a request that finished normally reports both
        // as false.
        intent.putExtra(EXTRA_CANCELED, request.getState() == IDownloadRequest.State.CANCELED);
        intent.putExtra(EXTRA_ERROR, request.getState() == IDownloadRequest.State.ERROR);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast about the deletion start
     *
     * @param uris package uri list
     */
    private void sendDeleteStartBroadcast(Uri[] uris) {
        Log.d(LOG_TAG, "Send delete start broadcast");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(DownloadService.this);
        Intent intent = new Intent(ACTION_DELETION_START);
        // A delete-all broadcast carries neither a count nor any URI extras.
        if (uris != null) {
            intent.putExtra(EXTRA_DELETE_COUNT, uris.length);
            for (int i = 0; i < uris.length; i++) {
                intent.putExtra(EXTRA_DELETE_URI_PREFIX + Integer.toString(i), uris[i]);
            }
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast about the deletion finish
     *
     * @param uris         package uri list
     * @param error        whether the deletion failed
     */
    private void sendDeleteFinishBroadcast(Uri[] uris, boolean error) {
        Log.d(LOG_TAG, "Send delete fibish broadcast, error=" + Boolean.toString(error));
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(DownloadService.this);
        Intent intent = new Intent(ACTION_DELETION_FINISH);
        if (uris != null) {
            intent.putExtra(EXTRA_DELETE_COUNT, uris.length);
            for (int i = 0; i < uris.length; i++) {
                intent.putExtra(EXTRA_DELETE_URI_PREFIX + Integer.toString(i), uris[i]);
            }
        }
        // The error flag is added in every case, including delete-all.
        intent.putExtra(EXTRA_ERROR, error);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callbacks for bound clients, delivered through the binder's addListener.
     */
    interface IDownloadServiceListener {
        void onNewRequest(IDownloadRequest request);

        void onNewServiceState(int newState);
    }

    /**
     * Filled through the binder and cleared in onUnbind.
     */
    final LinkedList<IDownloadServiceListener> mServiceListeners = new LinkedList<>();

    /**
     * The binder only delegates to the service, so bound clients can look up requests and register
     * listeners.
     */
    class DownloadServiceBinder extends Binder {
        IDownloadRequest findRequest(Uri uri) {
            return DownloadService.this.findRequest(uri);
        }

        public void addListener(IDownloadServiceListener listener) {
            DownloadService.this.addListener(listener);
        }

        public void removeListener(IDownloadServiceListener listener) {
            DownloadService.this.removeListener(listener);
        }
    }

    /**
     * The new listener gets the current state at once, so it does not wait for the next change.
     */
    private void addListener(IDownloadServiceListener listener) {
        mServiceListeners.add(listener);
        listener.onNewServiceState(mState);
    }

    private void removeListener(IDownloadServiceListener listener) {
        mServiceListeners.remove(listener);
    }

    private void notifyListenersOnNewServiceState(int newState) {
        for (IDownloadServiceListener serviceListener : mServiceListeners) {
            serviceListener.onNewServiceState(newState);
        }
    }

    private void notifyListenersOnNewRequest(IDownloadRequest request) {
        for (IDownloadServiceListener serviceListener : mServiceListeners) {
            serviceListener.onNewRequest(request);
        }
    }

    /**
     * Registers for migration progress, initializes the download content provider in the
     * background, then moves the service to READY and opens the condition variable.
     */
    private class InitTask extends AsyncTask<Void, Void, Void> {
        private final int mStartId;
        /**
         * Stay -1 until the first migration broadcast arrives; nothing is resent while the total
         * is not positive.
         */
        private int mTotal = -1;
        private int mCurrent = -1;

        private final BroadcastReceiver mOnDownloadMigration = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Migration progress from the provider is stored and forwarded under this
                // service's own action and extra keys.
                mTotal = intent.getIntExtra(ModelDownloadProvider1_2.EXTRA_DATABASE_MIGRATION_TOTAL, -1);
                mCurrent = intent.getIntExtra(ModelDownloadProvider1_2.EXTRA_DATABASE_MIGRATION_CURRENT, -1);
                sendLastDatabaseMigrationBroadCast();
            }
        };

        InitTask(int startId) {
            mStartId = startId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The receiver is registered before the background work starts, so no progress
            // broadcast sent during provider init is missed.
            LocalBroadcastManager.getInstance(DownloadService.this).registerReceiver(mOnDownloadMigration, new IntentFilter(ModelDownloadProvider1_2.ACTION_DATABASE_MIGRATION));
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i(LOG_TAG, "Start background initialization.");
            OpasApplication.manageSync(getApplicationContext(), true, null);
            DownloadContentProviderClient provider = new DownloadContentProviderClient(DownloadService.this);
            // A RemoteException is only logged; initialization still completes and the service
            // still becomes READY.
            try {
                provider.init();
            } catch (RemoteException e) {
                Log.e(LOG_TAG, e);
            } finally {
                // The provider client is released whether or not init threw.
                provider.release();
            }
            Log.i(LOG_TAG, "Background initialization completed");
            return null;
        }

        @Override
        protected void onCancelled() {
            // Cancellation opens the condition variable but does not change the state, so the
            // service stays INITIALIZING.
            LocalBroadcastManager.getInstance(DownloadService.this).unregisterReceiver(mOnDownloadMigration);
            mInitTask = null;
            mServiceInitVariable.open();
        }

        @Override
        protected void onPostExecute(Void result) {
            LocalBroadcastManager.getInstance(DownloadService.this).unregisterReceiver(mOnDownloadMigration);
            // The state moves to READY only if still INITIALIZING; if onDestroy has already set
            // OFF, it stays OFF.
            if (mState == STATE_INITIALIZING) {
                Log.d(LOG_TAG, "Service is ready for work");
                mState = STATE_READY;
                notifyListenersOnNewServiceState(mState);
                sendServiceState();
            }
            // Opened after the state change, so any task that resumes already sees STATE_READY.
            mServiceInitVariable.open();
            // -1 comes from binding or from an enqueued request, where the service must keep
            // running, so stopSelf is skipped.
            if (mStartId != -1) {
                stopSelf(mStartId);
            }
            mInitTask = null;
        }

        void sendLastDatabaseMigrationBroadCast() {
            // Sends only once a positive total has arrived, so nothing is broadcast before
            // migration progress exists.
            if (mTotal > 0) {
                Log.d(LOG_TAG, "Send database migration intent current=%d, total=%d", mCurrent, mTotal);
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(DownloadService.this);
                Intent intent = new Intent(ACTION_DATABASE_MIGRATION);
                intent.putExtra(EXTRA_DATABASE_MIGRATION_CURRENT, mCurrent);
                intent.putExtra(EXTRA_DATABASE_MIGRATION_TOTAL, mTotal);
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }
}
