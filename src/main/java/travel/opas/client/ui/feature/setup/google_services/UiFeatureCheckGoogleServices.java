/*
 * Checks at startup whether Google Play Services can be used. If not, it shows either the
 * platform's repair dialog or a plain notice, and completes the step only when that dialog is
 * dismissed. If the services are usable, the step completes at once. Either way it records in
 * CrashlyticsKeys whether the Play Store installed the app. The failure paths also record service
 * and store availability there.
 */
package travel.opas.client.ui.feature.setup.google_services;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.tellevik.framework.ui.feature.AUiFeature;
import org.tellevik.framework.ui.feature.IUiFeature;

import java.util.List;

import travel.opas.client.R;
import travel.opas.client.statistic.fabric.CrashlyticsKeys;
import travel.opas.client.util.Log;

/**
 * Cheks whether Google Play Services are available
 */
public class UiFeatureCheckGoogleServices extends AUiFeature {
    private static final String LOG_TAG = UiFeatureCheckGoogleServices.class.getSimpleName();
    /**
     * Compared with the installer package name to tell whether the Play Store installed this app.
     */
    private static String GOOGLE_PLAY_STORE_PACKAGE_NAME = "com.android.vending";

    public UiFeatureCheckGoogleServices() {
        super(7);
    }

    @Override
    public IUiFeature.UI_MODE getUiMode() {
        return IUiFeature.UI_MODE.DEFAULT_WAIT;
    }

    @Override
    public void onUiFeatureStart() {
        // Once the step is complete, restarting it does nothing, so neither the check nor the
        // dialog is repeated.
        if (!isComplete()) {
            final int checkResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mUiFeatureManager.getActivity());

            if (checkResult != ConnectionResult.SUCCESS) {
                Log.w(LOG_TAG, "Google Play Services are not available, error: " + GooglePlayServicesUtil.getErrorString(checkResult));
                showGoogleServicesErrorDialog(isGooglePlayMarketAvailable(), checkResult);
            } else {
                Log.i(LOG_TAG, "Google Play Services are available");
                notifyOnSuccessCompletePostponed();
            }

            // set google apps installer for fabric
            final Context context = getContext();
            final PackageManager packageManager = context.getPackageManager();
            // The platform returns a null installer name when the installer is unknown. Calling
            // equals on the constant keeps that null from throwing, and it counts as not installed
            // from the store.
            final boolean fromGooglePlayStore = GOOGLE_PLAY_STORE_PACKAGE_NAME.equals(packageManager.getInstallerPackageName(context.getPackageName()));
            CrashlyticsKeys.setInstalledFromGooglePlayMarket(fromGooglePlayStore);
        }
    }

    private void showGoogleServicesErrorDialog(boolean isGooglePlayMarketAvailable, int fixGooglePlayServicesErrorCode) {
        final Dialog dialog;
        // The platform's error dialog is used only when the store is present and the user can fix
        // the error. Any other failure falls through to the plain notice.
        if (isGooglePlayMarketAvailable && GooglePlayServicesUtil.isUserRecoverableError(fixGooglePlayServicesErrorCode)) {
            dialog = GooglePlayServicesUtil.getErrorDialog(fixGooglePlayServicesErrorCode, mUiFeatureManager.getActivity(), 0, (new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.w(LOG_TAG, "Google Play Services error dialog has been canceled");
                    CrashlyticsKeys.setGoogleServicesAvailable(false);
                }
            }));
        } else {
            Log.w(LOG_TAG, "Google Play Market not installed");
            CrashlyticsKeys.setGoogleServicesAvailable(false);
            CrashlyticsKeys.setGooglePlayMarketAvailable(isGooglePlayMarketAvailable);

            dialog = new AlertDialog.Builder(mUiFeatureManager.getActivity())
                    .setTitle(R.string.dialog_google_services_not_available_title)
                    .setMessage(R.string.dialog_google_services_not_available_message)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        }

        // The dismiss listener is set on whichever dialog was built. Canceling a dialog also
        // dismisses it, so every way of closing it completes the step.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notifyOnSuccessCompletePostponed();
            }
        });
        dialog.show();
    }

    private boolean isGooglePlayMarketAvailable() {
        final PackageManager packageManager = mUiFeatureManager.getActivity().getPackageManager();
        // A flags value of 0 asks only for basic package info; an empty list leaves the result
        // false.
        final List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);

        boolean vendingFound = false;
        for (PackageInfo packageInfo : packageInfoList) {
            if (packageInfo.packageName.equals("com.android.vending")) {
                vendingFound = true;
                break;
            }
        }

        return vendingFound;
    }
}
