/*
 * Connects to outdoor quest playback and shows a short custom toast near the top of the activity
 * when playback reports score events. Once playback is created, it registers itself as the
 * notifications listener. On disconnect, it unregisters before the base class disconnects. The
 * context must be an Activity, because toasts are inflated from it.
 */
package travel.opas.client.ui.quest.outdoor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import travel.opas.client.R;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.playback.quest.outdoor.OutdoorQuestPlaybackClient;

public class OutdoorQuestPlaybackNotificationClient extends OutdoorQuestPlaybackClient implements IOutdoorQuestBinder.IOutdoorQuestPlaybackNotificationsListener {

    private Activity mActivity;

    public OutdoorQuestPlaybackNotificationClient(Context context, String questUuid, String languageHint, Intent startIntent, String logTag) {
        super(context, questUuid, languageHint, startIntent, logTag, true, true, false);
        // The cast throws a ClassCastException if the context is not an Activity.
        mActivity = (Activity) context;
    }

    @Override
    protected void onPlaybackCreated(IOutdoorQuestBinder binder) {
        binder.registerQuestNotificationsListener(this);
    }

    @Override
    public void disconnect() {
        // The binder is reached only while bound, so the listener is removed only in that case.
        if (isBound()) {
            getPlaybackBinder().unregisterQuestNotificationsListener(this);
        }
        super.disconnect();
    }

    @Override
    public int onOpenSegmentNotification(IOutdoorQuestBinder binder, int pointsAwarded) {
        showScoreUpdateToast(mActivity.getString(R.string.toast_outdoor_quest_segment_open_fg));
        return 1;
    }

    @Override
    public int onAnswerQuizNotification(IOutdoorQuestBinder binder, int pointsAwarded) {
        showScoreUpdateToast(mActivity.getString(R.string.toast_outdoor_quest_answer_quiz_fg));
        return 1;
    }

    @Override
    public int onQuizAnsweredNotification(IOutdoorQuestBinder binder, int pointsAwarded) {
        // A quiz answer worth 0 points shows no toast; 5 points shows the message with "5".
        if (pointsAwarded > 0) {
            showScoreUpdateToast(mActivity.getString(R.string.toast_outdoor_quest_quiz_answered_fg, Integer.toString(pointsAwarded)));
        }
        return 1;
    }

    @Override
    public int onVisitTANotification(IOutdoorQuestBinder binder, int pointsAwarded, String title) {
        showScoreUpdateToast(mActivity.getString(R.string.toast_outdoor_quest_ta_visited_fg, Integer.toString(pointsAwarded)));
        return 1;
    }

    /**
     * A hidden TA being discovered shows the same message as an ordinary visit.
     */
    @Override
    public int onHiddenTADiscoveredNotification(IOutdoorQuestBinder binder, int pointsAwarded, String title) {
        showScoreUpdateToast(mActivity.getString(R.string.toast_outdoor_quest_ta_visited_fg, Integer.toString(pointsAwarded)));
        return 1;
    }

    /**
     * Quest completion shows no toast here.
     */
    @Override
    public int onQuestCompletedNotification(IOutdoorQuestBinder binder, int pointsAwarded) {
        return 1;
    }

    /**
     * Inflates the score layout against the activity's toast container and puts the text in
     * android.R.id.title. The toast is shown briefly, centred at the top and lowered by the offset
     * from the dimension resource.
     */
    private void showScoreUpdateToast(String title) {
        View view = mActivity.getLayoutInflater().inflate(R.layout.toast_quest_score_update,
                (ViewGroup) mActivity.findViewById(R.id.toast_container));
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setText(title);
        Toast toast = new Toast(mActivity.getApplicationContext());
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, mActivity.getResources().getDimensionPixelOffset(R.dimen.outdoor_quest_toast_top_offset));
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

}
