/*
 * Detects the Xposed framework in two ways: by looking for its installer among the installed
 * applications, and by scanning the current thread's stack for its bridge class. The combined
 * result is saved through PreferencesHelper. The check runs in onUiFeatureStart only while the
 * feature is not complete, and it then reports postponed success whether or not Xposed was found,
 * so setup always continues.
 */
package travel.opas.client.ui.feature.setup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

import org.tellevik.framework.ui.feature.AUiFeature;
import org.tellevik.framework.ui.feature.IUiFeature;

import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Checks whether the Xposed framework is installed or active and stores the result in the preferences.
 */

public class UIFeatureCheckXposedFramework extends AUiFeature {

    private static final String LOG_TAG = UIFeatureCheckXposedFramework.class.getSimpleName();

    public UIFeatureCheckXposedFramework() {
        super(8);
    }

    @Override
    public IUiFeature.UI_MODE getUiMode() {
        return IUiFeature.UI_MODE.DEFAULT_WAIT;
    }

    @Override
    public void onUiFeatureStart() {
        if (!isComplete()) {
            // The package check runs first, and the stack check runs only if no installer package
            // matched, because || short-circuits.
            boolean hasXposed = isXposedPackageDetected(getContext()) || isXposedCallDetected();
            PreferencesHelper.getInstance(getContext()).setHasExposedFramework(hasXposed);
            notifyOnSuccessCompletePostponed();
        }
    }

    /**
     * Checks whether there is installed Xposed framework.
     */
    private boolean isXposedPackageDetected(Context context) {
        List<ApplicationInfo> packages;
        PackageManager pm;
        String xposedPackageName = "de.robv.android.xposed.installer";

        pm = context.getPackageManager();
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            // The package name must match exactly and case-sensitively, and the first match ends
            // the scan.
            if (packageInfo.packageName.equals(xposedPackageName)) {
                Log.w(LOG_TAG, "Exposed package found on the device");

                return true;
            }
        }
        return false;
    }

    private boolean isXposedCallDetected() {
        // The stack is that of the calling thread at this moment, so the bridge class is found
        // only when it sits in the current call chain.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (StackTraceElement ste : stackTraceElements) {
            if (ste.getClassName().equals("de.robv.android.xposed.XposedBridge")) {
                Log.w(LOG_TAG, "Exposed is active on the device");
                return true;
            }
        }
        return false;
    }

}
