/*
 * Opens a UserVoice report for one content item, identified by uuid, reason and title, when a menu
 * item is clicked.
 */
package travel.opas.client.ui.outdoor;

import android.content.Context;
import android.view.MenuItem;

import travel.opas.client.uservoice.UserVoiceHelper;
import travel.opas.client.util.Log;

public class ReportContentClickListener implements MenuItem.OnMenuItemClickListener {

    private final Context mContext;
    private final String mReason;
    private final String mUuid;
    private final String mTitle;

    private static final String LOG_TAG = ReportContentClickListener.class.getSimpleName();

    public ReportContentClickListener(Context context, String reason, String uuid, String title) {
        mContext = context;
        mReason = reason;
        mUuid = uuid;
        mTitle = title;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // A null context only logs a warning; either way the method returns true, so the click
        // always counts as handled.
        if (mContext != null) {
            UserVoiceHelper.startUserVoiceReport(mContext, mUuid, mReason, mTitle);
        } else {
            Log.w(LOG_TAG, "Can't send user voice report, context is null");
        }
        return true;
    }
}
