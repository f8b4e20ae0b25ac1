/*
 * Contract that the host activity of outdoor quest fragments must implement; the base fragments
 * check for it on attach and cast the activity to it. It gives them the quest object and active
 * segment, the playback binder and playback client callbacks, start, stop and restart controls,
 * and registration of listeners for bookmark and review data. addPlaybackConnectionOneTimeListener
 * takes an IPlaybackConnectionListener, whose onPlaybackConnected reports the playback connection.
 */
package travel.opas.client.ui.quest.outdoor;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IQuestSegment;
import org.tellevik.framework.data.ICanisterListener;

import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.playback.quest.outdoor.OutdoorQuestPlaybackClient;

public interface IOutdoorQuestActivity {

    void onPlaybackClientConnected(final OutdoorQuestPlaybackClient client);

    void onPlaybackCreationError(final PlaybackError error);

    boolean isInternalLaunch();

    IMTGObject getQuestObject();

    IQuestSegment getActiveSegment();

    void processLaunchPinSelect();

    void addBookmarkCanisterListener(final ICanisterListener listener);

    void removeBookmarkCanisterListener(final ICanisterListener listener);

    void addMyReviewCanisterListener(final ICanisterListener listener);

    void removeMyReviewCanisterListener(final ICanisterListener listener);

    IOutdoorQuestBinder getPlaybackBinder();

    void stopQuest();

    void startQuest();

    void restartWithLanguage(final String code);

    void restartActivity();

    IAuthResultListener getAuthResultsListener();

    void addPlaybackConnectionOneTimeListener(final IPlaybackConnectionListener listener);

    interface IPlaybackConnectionListener {
        void onPlaybackConnected();
    }
}
