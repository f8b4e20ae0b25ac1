/*
 * Runs startup initialization on a background AsyncTask, which makes sure the models and then the
 * tankers are ready, while a LocalBroadcastManager receiver listens for download service state
 * broadcasts. Success needs two flags: one set by a successful init result and one set by any
 * service state other than initializing. Either flag may be set first, and checkSuccess completes
 * the feature once both are true. A failed init result finishes the feature instead. Stopping
 * cancels and drops the task and unregisters the receiver, and mStopped makes any late result be
 * ignored.
 */
package travel.opas.client.ui.feature.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.ui.feature.AUiFeature;
import org.tellevik.framework.ui.feature.IUiFeature;

import travel.opas.client.download.service.DownloadService;
import travel.opas.client.util.Log;

/**
 * Checks models and tankers initialized in background by {@link InitAsyncTask} and waits until the download
 * service is initialized.
 * <p>
 * If it's the first start (!isStarted()), just check the initialization task process results or run it.
 */
public class UiFeatureSetupBackgroundInitialization extends AUiFeature {

    private static final String LOG_TAG = UiFeatureSetupBackgroundInitialization.class.getSimpleName();

    private final boolean mShowSplash;

    private InitAsyncTask mInitTask;

    /**
     * Set on stop and cleared on start; both result paths check it, so answers that arrive after
     * onUiFeatureStop change nothing.
     */
    private boolean mStopped;

    private boolean mDownloadServiceSuccess;
    private boolean mInitSuccess;

    public UiFeatureSetupBackgroundInitialization(boolean showSplash) {
        super(0);

        mShowSplash = showSplash;
    }

    @Override
    public IUiFeature.UI_MODE getUiMode() {
        return mShowSplash ? IUiFeature.UI_MODE.DEFAULT_WAIT : IUiFeature.UI_MODE.NO_UI;
    }

    @Override
    public void onUiFeatureStart() {

        // Setup runs on the first start, or on a restart after onUiFeatureStop has nulled the
        // task. A start while a task is still held does nothing.
        if (!isStarted() || mInitTask == null) {
            mStopped = false;
            mDownloadServiceSuccess = false;
            mInitSuccess = false;
            // An existing, uncancelled task is reused. A finished one has its stored result
            // processed at once, and a pending one is started. A running one is left alone and
            // reports through onPostExecute.
            if (mInitTask != null && !mInitTask.isCancelled()) {
                AsyncTask.Status status = mInitTask.getStatus();
                if (status == AsyncTask.Status.FINISHED) {
                    try {
                        // get() on a FINISHED task returns the stored result without waiting, and
                        // each of the three catches finishes the feature.
                        Log.d(LOG_TAG, "Init task has status FINISHED, result=" + mInitTask.get());
                        processInitResult(mInitTask.get());
                    } catch (InterruptedException ex) {
                        Log.e(LOG_TAG, ex);
                        handleInternalError(0);
                    } catch (ExecutionException ex) {
                        Log.e(LOG_TAG, ex);
                        handleInternalError(0);
                    } catch (CancellationException ex) {
                        Log.e(LOG_TAG, ex);
                        handleInternalError(0);
                    }
                } else if (status == AsyncTask.Status.PENDING) {
                    Log.d(LOG_TAG, "Start the pending init task");
                    mInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                mInitTask = new InitAsyncTask();
                Log.d(LOG_TAG, "Start a new init task");
                mInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // start checking whether the download service initialized
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(onDownloadServiceState, new IntentFilter(DownloadService.ACTION_SERVICE_STATE));
            // The receiver is registered before this request, so a state broadcast that the
            // request triggers is not missed.
            DownloadService.sendState(getContext());
        }
    }

    @Override
    public void onUiFeatureStop() {
        super.onUiFeatureStop();
        mStopped = true;
        if (mInitTask != null) {
            Log.d(LOG_TAG, "Cancel the init task");
            // cancel(false) lets a running doInBackground finish but makes AsyncTask call
            // onCancelled instead of onPostExecute. Nulling the field also makes the next start
            // create a new task.
            mInitTask.cancel(false);
            mInitTask = null;
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onDownloadServiceState);
    }

    /**
     * Only the success code counts. Any other value finishes the feature, including -1 for a
     * detached activity and a nonzero models code. A success that arrives after stop is only
     * logged.
     */
    private void processInitResult(int initResultCode) {
        // 16777216 is the successful initialization code
        if (initResultCode == 16777216) {
            if (!mStopped) {
                mInitSuccess = true;
                checkSuccess();
            } else {
                Log.w(LOG_TAG, "processInitResult called but the feature is stopped");
            }
        } else {
            // error, finish the feature
            notifyToFinish();
        }
    }

    /**
     * Called from both the init path and the receiver, so whichever condition is met last triggers
     * notifyOnSuccessComplete, and it triggers only once both flags are set.
     */
    private void checkSuccess() {
        Log.d(LOG_TAG, "Check success %s and %s", Boolean.toString(mInitSuccess), Boolean.toString(mDownloadServiceSuccess));
        if (mInitSuccess && mDownloadServiceSuccess) {
            notifyOnSuccessComplete();
        }
    }

    private void handleInternalError(int stateCode) {
        notifyToFinish();
    }

    private class InitAsyncTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            Log.d(LOG_TAG, "Init task started");
            // The activity is read on the worker thread. Without one the task returns -1, which
            // processInitResult treats as failure.
            AppCompatActivity context = mUiFeatureManager.getActivity();
            if (context == null) {
                Log.e(LOG_TAG, "Cannot check the initialization, the context is detached");
                return -1;
            } else {
                Log.d(LOG_TAG, "Ensure the models initialized");
                // Models must report 0 before the tankers are checked, and a nonzero models code
                // is returned as it is. The tankers code is returned whether it is the success
                // value or not, leaving the decision to processInitResult.
                int initModelsState = Models.mInstance.ensureInitialized();
                int state;
                if (initModelsState == 0) {
                    Log.d(LOG_TAG, "Models OK, check tankers");
                    state = Tankers.mInstance.ensureInitialized(context);
                    if (state == 16777216) {
                        Log.d(LOG_TAG, "Tankers OK");
                    } else {
                        Log.e(LOG_TAG, "Tankers initialization failed, code=" + state);
                    }
                    Log.d(LOG_TAG, "Init task completed in the background code=" + Integer.toBinaryString(state) + " cancelled=" + Boolean.toString(isCancelled()));
                    return state;
                } else {
                    Log.e(LOG_TAG, "Models initialization failed, code=" + initModelsState);
                    return initModelsState;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Comparing with the field stops a task that was replaced, or dropped by
            // onUiFeatureStop, from delivering a result.
            if (mInitTask != InitAsyncTask.this) {
                Log.w(LOG_TAG, "Old init task instance finished -> ignored");
            } else {
                Log.d(LOG_TAG, "Init task onPostExecute(), canceled=" + isCancelled());
                if (!isCancelled()) {
                    processInitResult(result);
                }
            }
        }

        @Override
        protected void onCancelled() {
            Log.d(LOG_TAG, "Init task onCancelled()");
        }
    }

    private final BroadcastReceiver onDownloadServiceState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Got the download service state notification");
            if (!mStopped) {
                if (intent.getAction().equals(DownloadService.ACTION_SERVICE_STATE)) {
                    // wait until the service leaves the initializing state
                    int state = intent.getIntExtra(DownloadService.EXTRA_STATE, DownloadService.STATE_OFF);
                    // Any state other than initializing counts as ready. That includes STATE_OFF,
                    // which is also the value used when the extra is missing.
                    if (state == DownloadService.STATE_INITIALIZING) {
                        // waiting
                        Log.d(LOG_TAG, "Download service is being initialized, waiting...");
                    } else {
                        mDownloadServiceSuccess = true;
                        checkSuccess();
                    }
                } else {
                    Log.d(LOG_TAG, "Download service action is not ACTION_SERVICE_STATE");
                }
            } else {
                Log.w(LOG_TAG, "Download service answered but the feature is stopped");
            }
        }
    };


}
