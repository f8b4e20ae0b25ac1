/*
 * Shows a full-screen error page whose layout and buttons depend on a mode number stored in the
 * argument bundle by getInstance. onCreate reads the mode back and throws if it is missing.
 * onCreateView inflates one layout per mode and attaches click listeners; each listener either
 * opens a system or app screen, or calls the host through the listener registered with
 * setListener. The three location modes also check location permission and service state in
 * onResume and can request the permission; once location becomes usable, they ask the host to
 * refresh. While no listener is set, host notifications are dropped, and onDestroy clears the
 * listener again.
 */
package travel.opas.client.ui.explore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Map;

import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.LanguagesActivity;
import travel.opas.client.ui.base.dialog.LocationPermissionDialogFragmentNoAction;
import travel.opas.client.uservoice.UserVoiceHelper;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;

/**
 * Fragment to display full screen error description to interact with User.
 */
public class ExploreErrorFragment extends Fragment {

    // field which specify mode
    private static final String BUNDLE_FIELD_MODE = "travel.opas.client.ui.explore.ExploreErrorFragment.BUNDLE_FIELD_MODE";

    // supported modes
    public static final int MODE_NO_CONNECTION = 1;
    public static final int MODE_UNEXPECTED_ERROR = 2;
    public static final int MODE_LOCATION_NOT_AVAILABLE = 3;
    public static final int MODE_LOCATION_TIMEOUT = 4;
    public static final int MODE_NO_DATA = 5;
    public static final int MODE_NO_DATA_WITH_FILTER = 6;
    public static final int MODE_CONNECTION_TIMEOUT = 7;
    public static final int MODE_LOCATION_NO_PERMISSION = 8;

    private static final String LOG_TAG = ExploreErrorFragment.class.getSimpleName();

    /**
     * Read from the arguments in onCreate. It picks the layout in onCreateView and decides in
     * notifyOnRefresh whether the host restarts location loading.
     */
    private int mMode;

    /**
     * Each button field is set only by the modes whose layout contains that button and stays null
     * otherwise, so every later use must either be mode-specific or check for null.
     */
    private TextView mOpenLocationSettingsButton;
    private TextView mGrantLocationAccessButton;
    private TextView mChangeRegionButton;

    private TextView mOpenWirelessSettingsButton;

    private TextView mRefreshButton;

    private TextView mClearFilterButton;

    private TextView mSendFeedbackButton;

    private TextView mChangeLanguagesButton;

    /**
     * This listener notifies fragment's listener about interaction with error buttons:
     * <ul>
     * <li>Refresh button</li>
     * <li>Change location button</li>
     * </ul>
     */
    interface ExploreErrorFragmentListener {
        /**
         * Refresh pressed
         *
         * @param resetFilter True if filters should be resetted.
         */
        void onRefresh(boolean resetFilter, boolean restartLocationLoading);

        /**
         * Change location pressed
         */
        void onChangeLocation();
    }

    /**
     * Host callback, null until setListener is called and reset to null in onDestroy; the notify
     * methods do nothing while it is null.
     */
    private ExploreErrorFragmentListener mListener;

    /**
     * Whether has been refresh request sent
     */
    private boolean mRefreshRequestSent;
    /**
     * Created without a Looper argument, so it posts to the thread that constructed the fragment;
     * it is used only to delay the refresh after a permission grant.
     */
    private Handler mHandler = new Handler();
    /**
     * Custom title tile resource ID. If specified, used as title to override default
     * Be able to set custom title only before onCreateView fragment life cycle method called.
     */
    private int mCustomTitle = -1;

    /**
     * Return {@link travel.opas.client.ui.explore.ExploreErrorFragment} instance
     *
     * @param mode one of   {@link travel.opas.client.ui.explore.ExploreErrorFragment#MODE_NO_CONNECTION},
     *              {@link travel.opas.client.ui.explore.ExploreErrorFragment#MODE_UNEXPECTED_ERROR},
     *              {@link travel.opas.client.ui.explore.ExploreErrorFragment#MODE_LOCATION_NOT_AVAILABLE},
     *              {@link travel.opas.client.ui.explore.ExploreErrorFragment#MODE_NO_DATA},
     *              {@link travel.opas.client.ui.explore.ExploreErrorFragment#MODE_NO_DATA_WITH_FILTER},
     *              {@link travel.opas.client.ui.explore.ExploreErrorFragment#MODE_CONNECTION_TIMEOUT}
     *              {@link travel.opas.client.ui.explore.ExploreErrorFragment#MODE_LOCATION_TIMEOUT}
     *              {@link travel.opas.client.ui.explore.ExploreErrorFragment#MODE_LOCATION_NO_PERMISSION}
     *               of operation
     * @return ExploreErrorFragment
     */
    public static ExploreErrorFragment getInstance(int mode) {
        ExploreErrorFragment fragment = new ExploreErrorFragment();
        // The mode goes into the arguments bundle rather than a field, so the framework hands it
        // back when it recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(BUNDLE_FIELD_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Specify custom title string resource. Override default title.
     *
     * @param resourceId resource identifier of title tile string.
     */
    public void setCustomTitle(int resourceId) {
        // Read only by the MODE_NO_DATA_WITH_FILTER case of onCreateView. It is not put into the
        // arguments, so a recreated fragment shows the layout's default title.
        mCustomTitle = resourceId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Reached when the fragment was built without getInstance, because no mode argument
        // exists; onCreate checks only that a mode is present, not that it is valid.
        if (bundle == null || !bundle.containsKey(BUNDLE_FIELD_MODE))
            throw new RuntimeException("mode is not defined");
        mMode = bundle.getInt(BUNDLE_FIELD_MODE);
    }

    /**
     * Three-way choice. If location is already usable, it only refreshes the host. If the
     * rationale flag is set or the preferences record no earlier request, it asks the system for
     * the permission. Otherwise it shows a dialog meant to send the user to settings.
     */
    private void grantAccessToLocation() {
        Log.i(LOG_TAG, "grantAccessToLocation()");
        if (LocationUtils.isLocationServiceAvailable(getContext())) {
            Log.i(LOG_TAG, "Location service is already available. Refresh.");
            notifyOnRefresh(false);
        } else if (shouldShowRequestPermissionRationale(PermissionsUtils.locationPermission()) || PreferencesHelper.getInstance(getContext()).isFirstLocationPermissionRequest()) {
            Log.w(LOG_TAG, "grantAccessToLocation: " + "Request location permission.");
            StatisticHelper.onLocationPermissionRequest(getActivity());
            // 4848 is the request code that onRequestPermissionsResult matches on.
            requestPermissions(new String[]{PermissionsUtils.locationPermission()}, 4848);
        } else {
            // show dialog with redirection to settings
            Log.w(LOG_TAG, "grantAccessToLocation: " + "Show rationale settings dialog.");
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // The tag lookup keeps repeated taps from stacking a second copy of the settings
            // dialog.
            if (fragmentManager.findFragmentByTag("location_permission_dialog") == null) {
                LocationPermissionDialogFragmentNoAction dialogFragment = LocationPermissionDialogFragmentNoAction.getInstance();
                dialogFragment.show(fragmentManager, "location_permission_dialog");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(LOG_TAG, "onRequestPermissionsResult");
        // Handles only this fragment's request code with a non-empty result; an empty array, which
        // Android delivers when the request is interrupted, goes to super instead.
        if (requestCode == 4848 && grantResults.length > 0) {
            // The grant state is read again from the system rather than from grantResults. It is
            // stored as the can-request flag, and the first-request flag is cleared, so later taps
            // take the rationale or settings branch of grantAccessToLocation.
            boolean canRequestPermission = PermissionsUtils.isLocationPermissionGranted(getContext());
            PreferencesHelper helper = PreferencesHelper.getInstance(getContext());
            helper.setCanRequestLocationPermission(canRequestPermission);
            helper.setFirstLocationPermissionRequest(false);
            if (!canRequestPermission) {
                Log.w(LOG_TAG, "Location permission was not granted.");
                StatisticHelper.onLocationPermissionDenied(getActivity());
            } else {
                Log.i(LOG_TAG, "Location permission was granted.");
                StatisticHelper.onLocationPermissionGranted(getActivity());
                if (LocationUtils.isLocationServiceAvailable(getContext())) {
                    Log.i(LOG_TAG, "Location service is available now. Refresh.");
                    // The refresh is posted 200 ms later on mHandler instead of being called
                    // directly; if the fragment is destroyed meanwhile, the cleared listener makes
                    // it a no-op.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyOnRefresh(false);
                        }
                    }, 200L);
                } else {
                    // mGrantLocationAccessButton is set here because only the location modes,
                    // which all bind it, can reach request 4848.
                    Log.i(LOG_TAG, "Location service is not available now.");
                    //This is normal for devices that have location permission but can't get location for some reasons.
                    mGrantLocationAccessButton.setVisibility(View.GONE);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // dump location setting
    private void dumpLocationSettings(String mode) {
        // Builds one diagnostic log line and changes no state, e.g. "Around Me Error:
        // MODE_LOCATION_TIMEOUT; location settings: service not available; permission not granted;
        // can be granted via settings;".
        StringBuilder sb = new StringBuilder("Around Me Error: ").append(mode).append("; location settings:");
        if (LocationUtils.isDeviceLocationServiceAvailable(getContext())) {
            sb.append(" service available;");
        } else {
            sb.append(" service not available;");
        }
        if (PermissionsUtils.isLocationPermissionGranted(getContext())) {
            sb.append(" permission granted;");
        } else {
            sb.append(" permission not granted;");
            // Same test grantAccessToLocation uses; when it fails, that method shows the settings
            // dialog instead of a prompt, which is what the extra note records.
            if (shouldShowRequestPermissionRationale(PermissionsUtils.locationPermission()) || PreferencesHelper.getInstance(getContext()).isFirstLocationPermissionRequest()) {
                //Do nothing
            } else {
                sb.append(" can be granted via settings;");
            }
        }
        Log.i(LOG_TAG, sb.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onRefresh(mode:" + mMode + "), " + "hash:" + hashCode());
        // Runs each time the screen returns to the foreground, e.g. from a settings screen this
        // fragment opened. Timeout mode only updates the grant button. The not-available and
        // no-permission modes refresh the host by themselves once location is usable. All other
        // modes do nothing here.
        if (mMode == MODE_LOCATION_TIMEOUT) {
            updateLocationInfo();
        } else if (mMode == MODE_LOCATION_NOT_AVAILABLE || mMode == MODE_LOCATION_NO_PERMISSION) {
            // When location is usable now, the host is asked to reload; otherwise only the grant
            // button visibility is re-evaluated.
            if (LocationUtils.isLocationServiceAvailable(getContext()) && !mRefreshRequestSent) {
                Log.i(LOG_TAG, "Location service/permission are available now. Refresh.");
                mRefreshRequestSent = false;
                notifyOnRefresh(false);
            } else {
                updateLocationInfo();
            }
        }
    }

    private void updateLocationInfo() {
        // Shows the grant button only while the permission is missing, and binds its click handler
        // at that moment. It needs mGrantLocationAccessButton to be found first, which is why each
        // location case calls it right after findViewById.
        if (PermissionsUtils.isLocationPermissionGranted(getContext())) {
            //This is normal for devices that has location permission but can't get location for some reasons.
            mGrantLocationAccessButton.setVisibility(View.GONE);
        } else {
            mGrantLocationAccessButton.setVisibility(View.VISIBLE);
            mGrantLocationAccessButton.setOnClickListener(new GrantAccessToLocation());
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        // Inflates without a parent, so root layout attributes that depend on a parent are not
        // applied; the lint warning about this is suppressed above. Each case binds only the
        // buttons its own layout contains.
        switch (mMode) {
            case MODE_NO_CONNECTION: {
                root = inflater.inflate(R.layout.fragment_explore_error_no_connection, null);
                mOpenWirelessSettingsButton = (TextView) root.findViewById(R.id.open_wireless_settings_button);
                mOpenWirelessSettingsButton.setOnClickListener(new OpenWirelessSettingsListener());
                mRefreshButton = (TextView) root.findViewById(R.id.refresh_button);
                mRefreshButton.setOnClickListener(new RefreshClickListener());
            }
            break;

            case MODE_UNEXPECTED_ERROR: {
                root = inflater.inflate(R.layout.fragment_explore_error_unexpected, null);
                mRefreshButton = (TextView) root.findViewById(R.id.refresh_button);
                mRefreshButton.setOnClickListener(new RefreshClickListener());
                mSendFeedbackButton = (TextView) root.findViewById(R.id.send_feedback_button);
                mSendFeedbackButton.setOnClickListener(new SendFeedbackClickListener());
            }
            break;

            case MODE_LOCATION_NOT_AVAILABLE: {
                // Logs the location state once, when the view is built, before the layout is
                // inflated.
                dumpLocationSettings("MODE_LOCATION_NOT_AVAILABLE");
                root = inflater.inflate(R.layout.fragment_explore_error_location_na, null);
                mOpenLocationSettingsButton = (TextView) root.findViewById(R.id.open_location_settings_button);
                mOpenLocationSettingsButton.setOnClickListener(new OpenLocationSettingsListener());
                mGrantLocationAccessButton = (TextView) root.findViewById(R.id.grant_location_access_button);
                updateLocationInfo();
                mChangeRegionButton = (TextView) root.findViewById(R.id.change_region_button);
                mChangeRegionButton.setOnClickListener(new ChangeRegionListener());
                mRefreshButton = (TextView) root.findViewById(R.id.refresh_button);
                mRefreshButton.setOnClickListener(new RefreshClickListener());
            }
            break;

            case MODE_LOCATION_TIMEOUT: {
                dumpLocationSettings("MODE_LOCATION_TIMEOUT");
                root = inflater.inflate(R.layout.fragment_explore_error_location_timeout, null);
                mOpenLocationSettingsButton = (TextView) root.findViewById(R.id.open_location_settings_button);
                mOpenLocationSettingsButton.setOnClickListener(new OpenLocationSettingsListener());
                mGrantLocationAccessButton = (TextView) root.findViewById(R.id.grant_location_access_button);
                updateLocationInfo();
                mChangeRegionButton = (TextView) root.findViewById(R.id.change_region_button);
                mChangeRegionButton.setOnClickListener(new ChangeRegionListener());
                mRefreshButton = (TextView) root.findViewById(R.id.refresh_button);
                mRefreshButton.setOnClickListener(new RefreshClickListener());
            }
            break;

            case MODE_NO_DATA: {
                root = inflater.inflate(R.layout.fragment_explore_error_no_data, null);
                // Fills the description with the user's selected languages before the buttons are
                // bound.
                setNoDataMessage(root);
                mChangeRegionButton = (TextView) root.findViewById(R.id.change_region_button);
                mChangeRegionButton.setOnClickListener(new ChangeRegionListener());
                mChangeLanguagesButton = (TextView) root.findViewById(R.id.change_languages_button);
                mChangeLanguagesButton.setOnClickListener(new ChangeLanguagesClickListener());
                mRefreshButton = (TextView) root.findViewById(R.id.refresh_button);
                mRefreshButton.setOnClickListener(new RefreshClickListener());
            }
            break;

            case MODE_NO_DATA_WITH_FILTER: {
                root = inflater.inflate(R.layout.fragment_explore_error_no_data_with_filter, null);
                // -1 means no custom title was set, and the layout's own title text stays.
                if (mCustomTitle != -1) {
                    TextView title = (TextView) root.findViewById(R.id.no_data_with_filter_title_textview);
                    title.setText(mCustomTitle);
                }

                // This mode has a single action, clearing the filter, which refreshes with
                // resetFilter true.
                mClearFilterButton = (TextView) root.findViewById(R.id.clear_filter_button);
                mClearFilterButton.setOnClickListener(new ClearFilterClickListener());
            }
            break;

            case MODE_CONNECTION_TIMEOUT: {
                root = inflater.inflate(R.layout.fragment_explore_error_connection_timeout, null);
                mRefreshButton = (TextView) root.findViewById(R.id.refresh_button);
                mRefreshButton.setOnClickListener(new RefreshClickListener());
            }
            break;

            case MODE_LOCATION_NO_PERMISSION: {
                dumpLocationSettings("MODE_LOCATION_NO_PERMISSION");
                root = inflater.inflate(R.layout.fragment_explore_error_location_no_permission, null);
                mGrantLocationAccessButton = (TextView) root.findViewById(R.id.grant_location_access_button);
                updateLocationInfo();
                mChangeRegionButton = (TextView) root.findViewById(R.id.change_region_button);
                mChangeRegionButton.setOnClickListener(new ChangeRegionListener());
                // On the very first permission request, the system prompt is raised straight away
                // while the view is created, without waiting for a tap on the grant button.
                if (PreferencesHelper.getInstance(getContext()).isFirstLocationPermissionRequest()) {
                    grantAccessToLocation();
                }
            }
            break;
            default:
                // Any mode outside 1..8 fails here.
                throw new RuntimeException("Unexpected mode value=" + mMode);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        Log.v(LOG_TAG, "onDestroyView() called");
        super.onDestroyView();
        // The fragment can outlive its view, so views and their listeners are released here. Each
        // field is checked for null because a mode sets only some of them.
        if (mOpenLocationSettingsButton != null) {
            mOpenLocationSettingsButton.setOnClickListener(null);
            mOpenLocationSettingsButton = null;
        }
        if (mGrantLocationAccessButton != null) {
            mGrantLocationAccessButton.setOnClickListener(null);
            mGrantLocationAccessButton = null;
        }

        if (mChangeRegionButton != null) {
            mChangeRegionButton.setOnClickListener(null);
            mChangeRegionButton = null;
        }

        if (mRefreshButton != null) {
            mRefreshButton.setOnClickListener(null);
            mRefreshButton = null;
        }

        if (mOpenWirelessSettingsButton != null) {
            mOpenWirelessSettingsButton.setOnClickListener(null);
            mOpenWirelessSettingsButton = null;
        }

        if (mClearFilterButton != null) {
            mClearFilterButton.setOnClickListener(null);
            mClearFilterButton = null;
        }

        if (mSendFeedbackButton != null) {
            mSendFeedbackButton.setOnClickListener(null);
            mSendFeedbackButton = null;
        }

        if (mChangeLanguagesButton != null) {
            mChangeLanguagesButton.setOnClickListener(null);
            mChangeLanguagesButton = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy called");
        // Clearing the listener also turns any refresh still pending on mHandler into a no-op.
        mListener = null;
        super.onDestroy();
        OpasApplication.watchRef(getActivity(), this);
    }

    /**
     * Listener should be specified to interact with error button
     *
     * @param listener to be notified with user behavior.
     */
    public void setListener(ExploreErrorFragmentListener listener) {
        mListener = listener;
    }

    private void notifyOnChangeLocation() {
        if (mListener != null) {
            mListener.onChangeLocation();
        }
    }

    private void notifyOnRefresh(boolean clearFilter) {
        if (mListener != null) {
            // The second argument is false for the three location modes and true for all others.
            // E.g. Refresh in MODE_NO_CONNECTION sends onRefresh(false, true), while
            // MODE_LOCATION_TIMEOUT sends onRefresh(false, false).
            mListener.onRefresh(clearFilter, mMode != MODE_LOCATION_NOT_AVAILABLE && mMode != MODE_LOCATION_NO_PERMISSION && mMode != MODE_LOCATION_TIMEOUT);
        }
    }

    private void showLocationSettings() {
        Activity activity = getActivity();
        // Does nothing when the fragment is not attached to an activity.
        if (activity != null) {
            activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    private void showWirelessSettings() {
        Activity activity = getActivity();
        if (activity != null) {
            // Uses the general system settings action.
            activity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        }
    }

    private void showLanguagesSettings() {
        startActivity(LanguagesActivity.getLaunchIntentToChangeLanguages(getActivity()));
    }

    private void showSendFeedback() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            UserVoiceHelper.startUserVoice(activity, null);
        }
    }

    private void setNoDataMessage(View root) {
        // Lists at most the first three selected language names, joined by ", ", then appends the
        // "more" string formatted with the remaining count. E.g. five codes give "A, B, C" plus
        // that string with 2, and two codes give "A, B" with no suffix.
        final int SPLICE_LANGUAGES_NUM = 3;
        StringBuilder languagesString = new StringBuilder();
        String[] languageCodes = PreferencesHelper.getInstance(getActivity()).getLanguages();
        Map<String, String> mapping = PreferencesHelper.getInstance(getActivity()).getLanguageCodeToNameMapping();
        for (int i = 0; i < SPLICE_LANGUAGES_NUM && i < languageCodes.length; i++) {
            if (languagesString.length() > 0)
                languagesString.append(", ");
            languagesString.append(mapping.get(languageCodes[i]));
        }
        if (languageCodes.length > SPLICE_LANGUAGES_NUM)
            languagesString.append(String.format(getResources().getString(R.string.explore_error_selected_languages_more), languageCodes.length - SPLICE_LANGUAGES_NUM));

        TextView message = (TextView) root.findViewById(R.id.error_no_data_message);
        // The joined names are inserted into the no-data description resource as its format
        // argument.
        message.setText(getResources().getString(R.string.explore_error_no_data_description, languagesString.toString()));
    }

    /**
     * Each inner listener forwards a click to one private helper of the fragment; being inner
     * classes, they reference it, and onDestroyView detaches them from the buttons.
     */
    private class OpenLocationSettingsListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showLocationSettings();
        }
    }

    private class GrantAccessToLocation implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            grantAccessToLocation();
        }
    }

    private class ChangeRegionListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            notifyOnChangeLocation();
        }
    }

    private class RefreshClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            notifyOnRefresh(false);
        }
    }

    private class OpenWirelessSettingsListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            showWirelessSettings();
        }
    }

    private class SendFeedbackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            showSendFeedback();
        }
    }

    private class ChangeLanguagesClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showLanguagesSettings();
        }
    }

    private class ClearFilterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The only path that asks the host to reset filters.
            notifyOnRefresh(true);
        }

    }
}
