/*
 * Fills the splash layout with the app version and shows database migration progress reported by
 * DownloadService. A local broadcast receiver is registered in onResume and removed in onStop;
 * each migration broadcast carries current and total counts that become the message text.
 * onDestroy passes the fragment to OpasApplication.watchRef.
 */
package travel.opas.client.ui.splash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.download.service.DownloadService;
import travel.opas.client.util.Log;

public class SplashFragment extends Fragment {
    private static final String LOG_TAG = SplashFragment.class.getSimpleName();
    private TextView mMessageView;

    private final BroadcastReceiver onDownloadServiceState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Got the download service state notification");
            // The filter already limits delivery to this action; the check keeps other actions
            // from reaching onMigrationUpdate.
            if (intent.getAction().equals(DownloadService.ACTION_DATABASE_MIGRATION)) {
                // A missing extra arrives as -1 and is shown as it is.
                int contentTotal = intent.getIntExtra(DownloadService.EXTRA_DATABASE_MIGRATION_TOTAL, -1);
                int contentCurrent = intent.getIntExtra(DownloadService.EXTRA_DATABASE_MIGRATION_CURRENT, -1);
                onMigrationUpdate(contentCurrent, contentTotal);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreateView() called");
        View root = inflater.inflate(R.layout.activity_splash, container, false);
        TextView versionView = (TextView) root.findViewById(R.id.version);
        mMessageView = (TextView) root.findViewById(R.id.splash_message);
        // If the layout has no version view this step is skipped; a package lookup failure is
        // logged and the view keeps its layout text.
        if (versionView != null) {
            try {
                versionView.setText(getAppVersion());
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(LOG_TAG, e);
            }
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress is received only between onResume and onStop, so counts broadcast outside that
        // window are not shown.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onDownloadServiceState, new IntentFilter(DownloadService.ACTION_DATABASE_MIGRATION));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onDownloadServiceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OpasApplication.watchRef(getActivity(), this);
    }

    private String getAppVersion() throws PackageManager.NameNotFoundException {
        Log.v(LOG_TAG, "getAppVersion() called");
        String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        // The versionName is placed into the version_format resource string.
        return String.format(getString(R.string.version_format), version);
    }

    protected void onMigrationUpdate(int current, int total) {
        // A broadcast can arrive before the view exists or after detach; either null check skips
        // the update.
        if (mMessageView != null && getActivity() != null) {
            mMessageView.setText(getActivity().getString(R.string.splash_convert, current, total));
        }
    }
}
