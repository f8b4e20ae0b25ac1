/*
 * Runs a setup step that sends one request to the server and uses the returned error to decide
 * whether the client API is deprecated. Starting the step starts the request and sets two handler
 * timers. After 3 s the step completes if loading has already finished; after 5 s it cancels the
 * job and completes anyway. A response stops both timers and then either completes the step or
 * shows DeprecatedApiDialog. That dialog's buttons either open the store listing and finish, or
 * just complete. Destroying the step stops the timers and the job.
 */
package travel.opas.client.ui.feature.setup.deprecated_api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.tellevik.core2.v1_2.PredefinedPaths1_2;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.ui.feature.AUIFeatureTankerCoroutine;
import org.tellevik.framework.ui.feature.IUiFeature;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class UiFeatureDeprecatedApi extends AUIFeatureTankerCoroutine {
    private static final String LOG_TAG = UiFeatureDeprecatedApi.class.getSimpleName();

    // handler for some delayed actions
    private final Handler mHandler = new Handler();

    // min wait interval - procede only if loading complete
    private Runnable mMinIntervalCallback = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TAG, "min interval expired");
            // This matters when loading finished before the timer fired. For example, if the
            // feature restarts with loading already complete, no request is made and the step
            // completes at 3 s. If loading is still running, this does nothing and the step waits
            // for the response or the 5 s timer.
            if (isLoadingComplete()) {
                Log.d(LOG_TAG, "and loader finished");
                mHandler.removeCallbacks(mMaxIntervalCallback);
                notifyOnSuccessCompletePostponed();
            }
        }
    };

    // max wait interval - procede anyway
    private Runnable mMaxIntervalCallback = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TAG, "max interval expired");
            cancelJob();
            notifyOnSuccessCompletePostponed();
        }
    };

    public UiFeatureDeprecatedApi() {
        super(LOG_TAG, 1, false);
    }

    @Override
    public IUiFeature.UI_MODE getUiMode() {
        return IUiFeature.UI_MODE.DEFAULT_WAIT;
    }

    @Override
    public void onUiFeatureStart() {
        // A request is started only if none has completed yet; the timers are set either way.
        if (!isLoadingComplete()) {
            super.onUiFeatureStart();
        }

        mHandler.postDelayed(mMinIntervalCallback, 3000);
        mHandler.postDelayed(mMaxIntervalCallback, 5000);
    }

    @Override
    protected Request getRequest() {
        Activity activity = mUiFeatureManager.getActivity();
        return new RequestBuilderModel1_2(activity)
                .appendSearchIp(Action.GET,
                        PreferencesHelper.getInstance(getContext()).getLanguages(),
                        null,
                        null,
                        PredefinedPaths1_2.SET_MTGOBJECT_UUID,
                        null)
                .build(getContext());
    }

    @Override
    public void onCoroutineComplete(Response response) {
        final Response.Entity firstEntity = response.getFirst();
        // An empty response is treated as fatal rather than as success.
        if (firstEntity == null) {
            throw new RuntimeException("Request entiity not found");
        }
        final TankerError error = firstEntity.getError();

        // Posting at the front of the queue runs the decision on the handler's thread, ahead of
        // any message already waiting there.
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                handleError(error);
            }
        });
    }

    public void handleError(TankerError error) {
        // Both timers are removed first so that neither can complete the step a second time after
        // this decision.
        mHandler.removeCallbacks(mMinIntervalCallback);
        mHandler.removeCallbacks(mMaxIntervalCallback);

        if (error != null) {
            // error code 3 means the API version is deprecated
            if (error.getErrorCode() == 3) {
                Log.d(LOG_TAG, "Background task complete, show the deprecated dialog");
                displayDialog();
            } else {
                Log.d(LOG_TAG, "Background task complete with error=" + error);
                // Errors other than the deprecation code do not block setup; the step completes as
                // if the check had passed.
                notifyOnSuccessComplete();
            }
        } else {
            notifyOnSuccessComplete();
        }
    }

    private void displayDialog() {

        DialogFragment dialog = DeprecatedApiDialog.newInstance();
        FragmentManager fm = mUiFeatureManager.getActivity().getSupportFragmentManager();
        // The dialog hands this tag back to IDialogListener through getTag().
        dialog.show(fm, "DEPRECATED_API_DIALOG");
    }

    @Override
    public void doPositiveClick(String tag) {
        // navigate to play store...
        Activity activity = mUiFeatureManager.getActivity();
        String appPackageName = mUiFeatureManager.getActivity().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market: URI opens this app's own store listing, built from the running package name.
        intent.setData(Uri.parse("market://details?id=" + appPackageName));
        activity.startActivity(intent);
        notifyToFinish();
    }

    @Override
    public void doNegativeClick(String tag) {
        notifyOnSuccessComplete();
    }

    @Override
    public void onUiFeatureDestroy() {
        super.onUiFeatureDestroy();
        Log.d(LOG_TAG, "onUiFeatureDestroy called");
        mHandler.removeCallbacks(mMinIntervalCallback);
        mHandler.removeCallbacks(mMaxIntervalCallback);
        cancelJob();
    }
}
