/*
 * Contract a museum host activity offers its fragments: the current museum UUID and language,
 * pagers and canisters, requests that load data, navigation to museum screens, now-playing
 * tracking, and an add/remove listener pair for each canister. AMuseumFragment and
 * AMuseumProgressFragment require their host to implement it and fetch the action bar through it.
 * Playlist parent and playlist members are keyed by a path group string.
 */
package travel.opas.client.ui.museum.base;

import java.util.List;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.location.LocationProviderRequest;

import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.data.museum.search.IMuseumSearchable;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.ui.actionbar.ActionBarView;

public interface IMuseumActivity {

    /**
     * Receives the new descriptor when playback changes. A listener can forward it to
     * MuseumPlaylistAdapter.setNowPlayingDescriptor to move the playlist marker.
     */
    public interface NowPlayingListener {
        void onNowPlayingChange(final PlaybackDescriptor nowPlayingDescriptor);
    }

    String getMuseumUUID();

    void setMuseumUUID(final String uuid);

    String getMuseumLanguage();

    void setMuseumLanguage(final String language);

    IPager getExhibitListPager();

    IPager getCollectionListPager();

    IPager getMuseumSearchPager();

    ICanister getMuseumCanister();

    ICanister getMuseumSearchCanister();

    /**
     * The path group picks which playlist parent is returned. The same string must be passed to
     * the matching request and listener methods.
     */
    ICanister getPlayListParentCanister(final String pathgroup);

    ICanister getPlaylistCanister(final String pathgroup);

    IPager getPlayListPager(final String pathgroup);

    void requestMuseum(final boolean forceRefresh);

    /**
     * Carries the query, search parameters, mode, counts of loaded and limit, and a resetPaging
     * flag.
     */
    void requestSearch(final String query, final List<IMuseumSearchable.SearchParameter> params, final IMuseumSearchable.SearchMode searchMode,
            final int loaded, final int limit, final boolean resetPaging);

    /**
     * Unlike requestSearch, the suggest request takes no resetPaging flag and can be cancelled with
     * cancelSearchSuggestRequest.
     */
    void requestSearchSuggest(final String query, final List<IMuseumSearchable.SearchParameter> params, final IMuseumSearchable.SearchMode searchMode,
            final int loaded, final int limit);

    void requestPlayListParent(final String pathGroup, final boolean forceRefresh);

    void requestPlayList(final String pathGroup, final boolean forceRefresh);

    /**
     * Both numpad and QR lookups take the playlist parent UUID together with the decoded input
     * string.
     */
    void requestNumpad(final String playlistParentUuid, final String decodedString, final boolean forceRefresh);

    void requestQrResult(final String playlistParentUuid, final String decodedString, final boolean forceRefresh);

    void requestLocation(final LocationProviderRequest locationRequest);

    /**
     * The base fragments read the action bar from here. The progress fragment also re-reads it
     * each time its options menu is created.
     */
    ActionBarView getActionBarView();

    void showMuseum();

    void showItem(final IMTGObject mtgObject, final String forcePlayActivationType);

    void showPlayList(final String playlistUUID, final String assetUUID, final String forcePlayActivationType, final boolean backToPlayer);

    void showNumpad(final String museumUUID, final String language);

    void showMuseumSearch(final String query);

    void showMuseumPlan(final String museumUUID);

    void showQrReader(final String museumUUID, final String language);

    /**
     * MuseumPlaylistAdapter treats a null descriptor as nothing playing.
     */
    PlaybackDescriptor getNowPlayingDescriptor();

    /**
     * Registration is paired with unregisterNowPlayingListener, which must receive the same
     * listener instance.
     */
    void registerNowPlayingListener(final NowPlayingListener listener);

    void unregisterNowPlayingListener(final NowPlayingListener listener);

    /**
     * Each add method has a remove counterpart that takes the same listener. The base fragments'
     * addCanisterListeners and removeCanisterListeners hooks run at activity creation and at view
     * destruction.
     */
    void addMuseumCanisterListener(final ICanisterListener listener);

    void removeMuseumCanisterListener(final ICanisterListener listener);

    void addSearchCanisterListener(final ICanisterListener listener);

    void removeSearchCanisterListener(final ICanisterListener listener);

    void addSearchSuggestCanisterListener(final ICanisterListener listener);

    void removeSearchSuggestCanisterListener(final ICanisterListener listener);

    void cancelSearchSuggestRequest();

    /**
     * The playlist parent and playlist listener pairs also take the path group, which must match
     * between add and remove.
     */
    void addPlayListParentCanisterListener(final ICanisterListener listener, final String pathgroup);

    void removePlayListParentCanisterListener(final ICanisterListener listener, final String pathgroup);

    void addPlaylistCanisterListener(final ICanisterListener listener, final String pathgroup);

    void removePlaylistCanisterListener(final ICanisterListener listener, final String pathgroup);

    void addExhibitsCanisterListener(final ICanisterListener listener);

    void removeExhibitsCanisterListener(final ICanisterListener listener);

    void addCollectionsCanisterListener(final ICanisterListener listener);

    void removeCollectionsCanisterListener(final ICanisterListener listener);

    void addNumpadCanisterListener(final ICanisterListener listener);

    void removeNumpadCanisterListener(final ICanisterListener listener);

    void addQrResultCanisterListener(final ICanisterListener listener);

    void removeQrResultCanisterListener(final ICanisterListener listener);

    void onHomeAction();

    IAuthResultListener getAuthResultListener();

    void onMuseumOpen(final IMTGObject museum, final String language);

    void onCollectionOpen(final String title, final String uuid, final String language, final boolean isDownloaded);

    void onExhibitOpen(final String title, final String uuid, final String language, final String parentUuid, final boolean isDownloaded);

}
