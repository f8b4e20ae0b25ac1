/*
 * Error screen for search, built in one of three modes: 1 is no connection, 2 is an unexpected
 * error and 3 is a connection timeout. mtgObjectErrorToUIMode turns a data error into a mode, and
 * getInstance stores that mode in the fragment arguments. onCreate reads the mode back, and
 * onCreateView inflates the matching layout and wires its buttons. Refresh clicks reach the
 * listener given to setListener, while the other buttons open the system settings or the feedback
 * screen. onDestroyView and onDestroy release the button references and the listener.
 */
package travel.opas.client.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.uservoice.UserVoiceHelper;
import travel.opas.client.util.Log;

public class SearchErrorFragment extends Fragment {
    /**
     * This is the argument key under which the mode travels to onCreate.
     */
    private static final String BUNDLE_FIELD_MODE = "travel.opas.client.ui.explore.ExploreErrorFragment.BUNDLE_FIELD_MODE";
    private static final String LOG_TAG = SearchErrorFragment.class.getSimpleName();

    /**
     * Holds 1, 2 or 3; onCreate and onCreateView throw on a missing or other value.
     */
    private int mMode;
    private TextView mOpenWirelessSettingsButton;
    private TextView mRefreshButton;
    private TextView mSendFeedbackButton;
    /**
     * This is a plain field, so it is not kept when the system rebuilds the fragment and must be
     * set again. Until then, refresh clicks do nothing.
     */
    private SearchErrorFragmentListener mListener;

    /**
     * The mode is stored in arguments rather than a field so a fragment rebuilt by the system
     * still gets it.
     */
    public static SearchErrorFragment getInstance(final int mode) {
        final SearchErrorFragment result = new SearchErrorFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_FIELD_MODE, mode);
        result.setArguments(bundle);

        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        // A missing mode fails at creation, since no layout can be chosen without it.
        if (args != null && args.containsKey(BUNDLE_FIELD_MODE)) {
            mMode = args.getInt(BUNDLE_FIELD_MODE);
        }
        else {
            throw new RuntimeException("mode is not defined");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreateView called");
        View v;
        // Each mode wires only the buttons its layout holds. Only mode 1 has the settings button,
        // only mode 2 has feedback, and all three have refresh.
        switch (mMode) {
            case 1: // no connection
                v = inflater.inflate(R.layout.fragment_explore_error_no_connection, null);
                mOpenWirelessSettingsButton = v.findViewById(R.id.open_wireless_settings_button);
                mOpenWirelessSettingsButton.setOnClickListener(new OpenWirelessSettingsListener());
                mRefreshButton = v.findViewById(R.id.refresh_button);
                mRefreshButton.setOnClickListener(new RefreshClickListener());
                break;
            case 2: // unexpected error
                v = inflater.inflate(R.layout.fragment_explore_error_unexpected, null);
                mRefreshButton = v.findViewById(R.id.refresh_button);
                mRefreshButton.setOnClickListener(new RefreshClickListener());
                mSendFeedbackButton = v.findViewById(R.id.send_feedback_button);
                mSendFeedbackButton.setOnClickListener(new SendFeedbackClickListener());
                break;
            case 3: // connection timeout
                v = inflater.inflate(R.layout.fragment_explore_error_connection_timeout, null);
                mRefreshButton = v.findViewById(R.id.refresh_button);
                mRefreshButton.setOnClickListener(new RefreshClickListener());
                break;
            default:
                throw new RuntimeException("Unexpected mode value=" + mMode);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        Log.v(LOG_TAG, "onDestroyView() called");
        super.onDestroyView();

        // Clearing click listeners and references lets the old views be collected while the
        // fragment itself may live on, for example on the back stack.
        if (mRefreshButton != null) {
            mRefreshButton.setOnClickListener(null);
            mRefreshButton = null;
        }

        if (mOpenWirelessSettingsButton != null) {
            mOpenWirelessSettingsButton.setOnClickListener(null);
            mOpenWirelessSettingsButton = null;
        }

        if (mSendFeedbackButton != null) {
            mSendFeedbackButton.setOnClickListener(null);
            mSendFeedbackButton = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy called");
        // Dropping the listener keeps refresh callbacks from reaching a host that is going away.
        mListener = null;
        super.onDestroy();

        OpasApplication.watchRef(getActivity(), this);
    }

    public void setListener(SearchErrorFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Only source 7 is examined further. Tanker codes 1 and 2 give mode 1, code 6 gives mode 3,
     * and any other code or source gives mode 2. For example, source 7 with code 6 gives 3, and
     * source 7 with code 4 gives 2.
     */
    public static int mtgObjectErrorToUIMode(MTGObjectExError error ) {
        int result;

        // source 7 carries a tanker client error
        if (error.getErrorSource() == 7) {
            switch (error.getTankerError().getErrorCode()) {
                case 1:
                case 2:
                    result = 1; // no connection
                    break;
                case 6:
                    result = 3; // connection timeout
                    break;
                default:
                    result = 2; // unexpected error
            }
        }
        else {
            result = 2; // unexpected error
        }

        return result;
    }

    /**
     * Refresh is ignored when no listener is set.
     */
    private void notifyOnRefresh() {
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    private class OpenWirelessSettingsListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            showWirelessSettings();
        }
    }

    private void showWirelessSettings() {
        final Activity activity = getActivity();
        // getActivity is null once the fragment is detached, so a late click starts nothing.
        if (activity != null) {
            // This opens the general system settings screen, where the user can reach the network
            // options.
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    private class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            notifyOnRefresh();
        }
    }

    private class SendFeedbackClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            showSendFeedback();
        }
    }

    private void showSendFeedback() {
        final FragmentActivity activity = getActivity();
        // The feedback screen is started only while the fragment is attached to an activity.
        if (activity != null) {
            UserVoiceHelper.startUserVoice(activity, null);
        }
    }

    /**
     * The host implements this to retry the failed search when the user presses refresh.
     */
    public interface SearchErrorFragmentListener {
        void onRefresh();
    }
}
