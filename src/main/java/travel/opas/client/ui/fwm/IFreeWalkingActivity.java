/*
 * Contract between the free-walking map fragment and its host. The host starts searches and TA
 * requests, controls playback, exposes search data and location, and relays listeners for the
 * search and TA canisters and for playback creation.
 */
package travel.opas.client.ui.fwm;

import android.location.Location;
import android.view.View;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.ICanisterListener;

import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.fwm.IFreeWalkingPlaybackBinder;

public interface IFreeWalkingActivity {

    void requestSearch();

    void requestTA(String taUuid, String language);

    boolean isPlaybackMode();

    void preparePlayback(IPlaybackGroupBinder.IPlaybackPrepareListener prepareListener);

    void startPlayback();

    void stopPlayback();

    /**
     * The map fragment treats null as playback not yet created and waits through
     * addPlaybackCreationListener.
     */
    IFreeWalkingPlaybackBinder getPlaybackBinder();

    void addTACanisterListener(ICanisterListener taCanisterListener);
    void removeTACanisterListener(ICanisterListener taCanisterListener);

    void addSearchCanisterListener(ICanisterListener searchCanisterListener);
    void removeSearchCanisterListener(ICanisterListener searchCanisterListener);

    boolean onHomeButtonPressed();

    /**
     * Read together with getSearchLocation when the camera is fitted to the first results.
     */
    IDataRoot getSearchCanisterData();

    Location getSearchLocation();

    void addPlaybackCreationListener(IPlaybackCreationListener playbackCreationListener);

    void removePlaybackCreationListener(IPlaybackCreationListener playbackCreationListener);

    void onPlaybackCreated(IFreeWalkingPlaybackBinder binder);

    View getMainToolbarView();

    IAuthResultListener getAuthResultsListener();

    /**
     * The map fragment calls this on every camera position change.
     */
    void setMapCenter(Location location);

    /**
     * Listener for the playback creation
     */
    interface IPlaybackCreationListener {
        void onPlaybackCreated(IFreeWalkingPlaybackBinder binder);
    }

    String getRequestedTA();

    void forgetTA();
}
