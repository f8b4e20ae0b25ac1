/*
 * Contract between an outdoor playback activity and its fragments. Fragments register for object,
 * bookmark, consent and ad-free canister data and for playback creation events, and call back to
 * start, stop or restart playback and to begin a purchase. AOutdoorPlaybackActivity implements
 * most of it, leaving requestPlaybackStart, onChildrenLoaded, isInternalLaunch and
 * restartWithLanguage to subclasses.
 */
package travel.opas.client.ui.outdoor;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.ICanisterListener;

import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackClient;
import travel.opas.client.playback.PlaybackError;

public interface IOutdoorPlaybackActivity<T extends IPlaybackGroupBinder> {

    void requestPlaybackStart();

    void removeMTGObjectCanisterListener(final ICanisterListener canisterListener);

    void addMTGObjectCanisterListener(final ICanisterListener canisterListener);

    void removePlaybackCreationListener(final IPlaybackCreationListener playbackCreationListener);

    /**
     * Called by the playback client fragment, which also drives the two creation callbacks below.
     */
    void onPlaybackClientConnected(PlaybackClient<T> playbackClient);

    void onPlaybackCreated();

    void onPlaybackCreationError(PlaybackError playbackError);

    void onChildrenLoaded();

    boolean isInternalLaunch();

    void restartActivity();

    /**
     * In AOutdoorPlaybackActivity this returns null until the playback client fragment is present.
     */
    T getPlaybackBinder();

    void startPlayback();

    void stopPlayback();

    IAuthResultListener getAuthResultsListener();

    IMTGObject getOutdoorObject();

    boolean isOutdoorObjectFreeOrPaid();

    void startOutdoorObjectPurchase();

    /**
     * In AOutdoorPlaybackActivity a listener added once the object is available is called back
     * immediately.
     */
    void addPlaybackCreationListener(final IPlaybackCreationListener playbackCreationListener);

    void addBookmarksCanisterListener(final ICanisterListener canisterListener);

    void removeBookmarksCanisterListener(final ICanisterListener canisterListener);

    void addUserConsentCanisterListener(final ICanisterListener canisterListener);

    void removeUserConsentListener(final ICanisterListener canisterListener);

    void addAdFreeNudgeDataListener(final ICanisterListener canisterListener);

    void removeAddFreeNudgeDataListener(final ICanisterListener canisterListener);

    /**
     * Receives the outcome of creating playback, either success or a PlaybackError.
     */
    interface IPlaybackCreationListener {

        void onPlaybackCreated();

        void onPlaybackCreationError(PlaybackError playbackError);
    }

    void restartWithLanguage(String language);
}
