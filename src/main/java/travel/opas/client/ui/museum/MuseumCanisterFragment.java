/*
 * Builds and wires the data holders for one museum: the museum object, its collections, its
 * exhibits, a playlist with its parent object, search, search suggestions, QR result lookup and
 * numpad lookup. The museum uuid and language come from the arguments or, after recreation, from
 * the saved state. Listeners chain the loads. A loaded museum requests the collections, empty
 * collections request the exhibits, and a loaded playlist parent requests the playlist. When the
 * update or download state of the museum or playlist parent changes as tracked below, the
 * dependent lists are invalidated, their paging is reset, and they are reloaded.
 */
package travel.opas.client.ui.museum;

import android.os.Bundle;
import android.util.Pair;

import com.google.gson.JsonElement;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.ui.CanisterFragment;
import org.tellevik.framework.model.Models;

import travel.opas.client.data.mtg.object.MTGObjectChildrenExtendedPumpGroup;
import travel.opas.client.data.mtg.object.MTGObjectExtendedPumpGroup;
import travel.opas.client.data.museum.search.IMuseumSearchable;
import travel.opas.client.data.museum.search.MuseumMtgObjectSearchPumpGroup;
import travel.opas.client.data.museum.search.MuseumQrResultData;
import travel.opas.client.data.museum.search.MuseumQrResultError;
import travel.opas.client.data.museum.search.MuseumQrResultPump;
import travel.opas.client.data.museum.search.MuseumSearchPump;

public class MuseumCanisterFragment extends CanisterFragment {
    private static final String LOG_TAG = MuseumCanisterFragment.class.getSimpleName();

    /**
     * findCanister looks canisters up by these tags; onSaveInstanceState finds the museum canister
     * through CANISTER_TAG_MUSEUM.
     */
    private static final String CANISTER_TAG_MUSEUM = "museum_canister_tag";
    private static final String CANISTER_TAG_QR_RESULT_SEARCH = "museum_qr_result_canister_tag";
    private static final String CANISTER_TAG_PLAYLIST_PARENT = "museum_playlist_parent_canister_tag";
    private static final String CANISTER_TAG_PLAYLIST = "museum_playlist_canister_tag";
    private static final String CANISTER_TAG_COLLECTIONS = "museum_collections_canister_tag";
    private static final String CANISTER_TAG_EXHIBITS = "museum_exhibits_canister_tag";
    private static final String CANISTER_TAG_SEARCH = "museum_search_canister_tag";
    private static final String CANISTER_TAG_SEARCH_SUGGESTIONS = "museum_search_suggestions_canister_tag";
    private static final String CANISTER_TAG_NUMPAD = "museum_numpad_canister_tag";

    /**
     * The arguments bundle and the saved-state bundle use the same keys, so onAddCanister reads
     * either one the same way.
     */
    private static final String ARG_MUSEUM_UUID = "museum_uuid_extra";
    private static final String ARG_LANGUAGE = "language_extra";

    private MuseumCanister mMuseumCanister;
    private MuseumCollectionsCanister mCollectionsCanister;
    private MuseumExhibitsCanister mExhibitsCanister;
    /**
     * The playlist uses the exhibits canister type but starts with no uuid; the playlist parent
     * listener copies the parent's uuid and language into it.
     */
    private MuseumExhibitsCanister mPlaylistCanister;
    /**
     * A second museum-object canister built from the same uuid; its listener drives the playlist
     * loads.
     */
    private MuseumCanister mPlaylistParentCanister;

    /**
     * Runs after each museum load. It compares the content's update and download states with those
     * seen on the previous call and reloads the dependent lists on the transitions below;
     * otherwise it starts the first collections load.
     */
    private SimpleCanisterListener mMuseumCanisterListener = new SimpleCanisterListener(false) {
        // Starts at 0, so the first callback can never count as a finished update.
        private int mLastUpdateState = 0;
        // -1 means no download state has been seen yet, so the first value is only recorded and
        // never treated as a change.
        private int mLastDownloadState = -1;

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);

            IDataRoot dataRoot = mMuseumCanister.getData();
            // Errors and empty data stop here: getMuseum needs a non-null data root, and the
            // recorded states keep their old values.
            if (canister.hasError() || dataRoot == null) {
                return;
            }

            // Content is looked up for the canister's single current language and may be null;
            // then no state is recorded and nothing is reloaded.
            IContent museumContent = mMuseumCanister.getMuseum().getContent(mMuseumCanister.getMuseumLanguage());
            boolean updateChangeActivity = false;
            if (museumContent != null) {
                int updateState = museumContent.getUpdateState();
                int downloadState = museumContent.getDownloadState();

                // An update state that moves from 1 or 2 to 0 forces a reload. For example, last 2
                // and now 0 gives true; last 0 and now 0 does not.
                if ((mLastUpdateState == 1 || mLastUpdateState == 2)
                        && updateState == 0) {
                    updateChangeActivity = true;
                }

                if (!updateChangeActivity) {
                    // A download change counts only after a previous value exists and only when
                    // the new state is 4 or 3. Last 1 and now 4 reloads; last -1 and now 4 only
                    // records 4; last 4 and now 4 does nothing.
                    if (mLastDownloadState != -1 && mLastDownloadState != downloadState) {
                        if (downloadState == 4
                                || downloadState == 3) {
                            updateChangeActivity = true;
                        }
                    }
                }

                // Storing the current states makes each transition fire only once, on the callback
                // where it first appears.
                mLastUpdateState = updateState;
                mLastDownloadState = downloadState;
            }

            if (updateChangeActivity) {
                // The lists are invalidated and their paging reset before the museum is requested
                // again. The museum's next callback sees no new transition, finds collections
                // invalidated, and requests them from the start.
                mCollectionsCanister.invalidate(null);
                mCollectionsCanister.resetPaging();

                mExhibitsCanister.invalidate(null);
                mExhibitsCanister.resetPaging();

                mMuseumCanister.request(null);

                // Reload the playlist too if it has been loaded.
                if (!mPlaylistParentCanister.isInvalidated()) {
                    // The playlist is reset as well, and re-requesting its parent lets the parent
                    // listener request the playlist again with the parent's uuid.
                    mPlaylistParentCanister.invalidate(null);

                    mPlaylistCanister.invalidate(null);
                    mPlaylistCanister.resetPaging();

                    mPlaylistParentCanister.request(null);
                }
            } else if (!canister.hasError() && mCollectionsCanister.isInvalidated()) {
                // Collections load only while they are invalidated, so repeated museum callbacks
                // do not fetch them again.
                mCollectionsCanister.request(null);
            }
        }
    };

    /**
     * Applies the same state tracking as the museum listener to the playlist parent object, with
     * its own last-seen values.
     */
    private SimpleCanisterListener mPlaylistParentCanisterListener = new SimpleCanisterListener(false) {
        private int mLastUpdateState = 0;
        private int mLastDownloadState = -1;

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);

            // This copy runs before the error check, so the playlist follows the parent's uuid and
            // language even when this load failed.
            mPlaylistCanister.setMuseumUUID(mPlaylistParentCanister.getMuseumUUID());
            mPlaylistCanister.setMuseumLanguage(mPlaylistParentCanister.getMuseumLanguage());

            IDataRoot dataRoot = mPlaylistParentCanister.getData();
            if (canister.hasError() || dataRoot == null) {
                return;
            }

            // getMuseum is safe to call here because the data root was checked for null above.
            IContent playlistParentContent = mPlaylistParentCanister.getMuseum().getContent(mPlaylistParentCanister.getMuseumLanguage());
            boolean updateChangeActivity = false;
            if (playlistParentContent != null) {
                int updateState = playlistParentContent.getUpdateState();
                int downloadState = playlistParentContent.getDownloadState();

                if ((mLastUpdateState == 1 || mLastUpdateState == 2)
                        && updateState == 0) {
                    updateChangeActivity = true;
                }

                if (!updateChangeActivity) {
                    if (mLastDownloadState != -1 && mLastDownloadState != downloadState) {
                        if (downloadState == 4
                                || downloadState == 3) {
                            updateChangeActivity = true;
                        }
                    }
                }

                mLastUpdateState = updateState;
                mLastDownloadState = downloadState;
            }

            if (updateChangeActivity) {
                // A changed parent reloads the museum lists as well as the playlist. Unlike the
                // museum listener, it resets the playlist without first checking whether the
                // parent was loaded.
                mCollectionsCanister.invalidate(null);
                mCollectionsCanister.resetPaging();

                mExhibitsCanister.invalidate(null);
                mExhibitsCanister.resetPaging();

                mMuseumCanister.request(null);

                mPlaylistCanister.invalidate(null);
                mPlaylistCanister.resetPaging();
                mPlaylistParentCanister.request(null);
            } else if (mPlaylistCanister.isInvalidated()) {
                // With no transition, the playlist loads from the first page, and only while it is
                // invalidated.
                mPlaylistCanister.resetPaging();
                mPlaylistCanister.request(null);
            }
        }
    };

    /**
     * Falls back to exhibits. When the collections load without error and hold zero items, the
     * exhibits are requested, but only while that canister is invalidated.
     */
    private SimpleCanisterListener mMuseumCollectionsCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);

            // The cast holds because this listener is registered only on mCollectionsCanister.
            MuseumCollectionsCanister collectionsCanister = (MuseumCollectionsCanister) canister;
            if (!collectionsCanister.hasError() && collectionsCanister.getData() != null) {
                if (collectionsCanister.getData().getListSize() == 0 && mExhibitsCanister.isInvalidated()) {
                    mExhibitsCanister.request(null);
                }
            }
        }
    };

    /**
     * onAddCanister throws when there are no arguments, so creating the fragment through this
     * factory supplies the required uuid and language.
     */
    public static MuseumCanisterFragment getInstance(String museumUuid, String language) {
        MuseumCanisterFragment fragment = new MuseumCanisterFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MUSEUM_UUID, museumUuid);
        bundle.putString(ARG_LANGUAGE, language);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onAddCanister(Bundle savedInstanceState) {
        // The arguments are required even on recreation, although saved values take priority over
        // them when a saved state exists.
        Bundle bundle = getArguments();
        if (bundle == null) {
            throw new IllegalStateException("arguments shall be provided");
        }

        // After recreation, the uuid and language saved from the museum canister are used, so
        // values changed at runtime survive.
        String museumUuid = savedInstanceState != null ? savedInstanceState.getString(ARG_MUSEUM_UUID) : bundle.getString(ARG_MUSEUM_UUID);
        String language = savedInstanceState != null ? savedInstanceState.getString(ARG_LANGUAGE) : bundle.getString(ARG_LANGUAGE);

        mMuseumCanister = new MuseumCanister(CANISTER_TAG_MUSEUM, museumUuid, language, null);
        mExhibitsCanister = new MuseumExhibitsCanister(CANISTER_TAG_EXHIBITS, museumUuid, language, null);
        mPlaylistParentCanister = new MuseumCanister(CANISTER_TAG_PLAYLIST_PARENT, museumUuid, language, null);
        // The playlist starts with a null uuid and gets one from the playlist parent listener
        // before its first request.
        mPlaylistCanister = new MuseumExhibitsCanister(CANISTER_TAG_PLAYLIST, null, language, null);
        mCollectionsCanister = new MuseumCollectionsCanister(museumUuid, language);

        // The search and suggestion canisters differ only in tag and page mode, 1 and 0. They, the
        // QR canister and the numpad canister all receive the collections and exhibits canisters.
        MuseumSearchCanister museumSearchCanister = new MuseumSearchCanister(CANISTER_TAG_SEARCH, LOG_TAG, museumUuid, language, 1, mCollectionsCanister, mExhibitsCanister, null);
        MuseumSearchCanister museumSearchSuggestionsCanister = new MuseumSearchCanister(CANISTER_TAG_SEARCH_SUGGESTIONS, LOG_TAG, museumUuid, language, 0, mCollectionsCanister, mExhibitsCanister, null);
        MuseumQrResultCanister museumQrResultCanister = new MuseumQrResultCanister(CANISTER_TAG_QR_RESULT_SEARCH, LOG_TAG, museumUuid, language, mCollectionsCanister, mExhibitsCanister, null);
        MuseumNumpadCanister museumNumpadCanister = new MuseumNumpadCanister(CANISTER_TAG_NUMPAD, LOG_TAG, museumUuid, language, mCollectionsCanister, mExhibitsCanister, null);


        // Listeners attach only to the museum, collections and playlist parent canisters; no code
        // here requests the search, QR or numpad canisters.
        addCanister(mMuseumCanister);
        addCanisterListener(mMuseumCanister, mMuseumCanisterListener);

        addCanister(mExhibitsCanister);

        addCanister(mCollectionsCanister);
        addCanisterListener(mCollectionsCanister, mMuseumCollectionsCanisterListener);

        addCanister(mPlaylistParentCanister);
        addCanisterListener(mPlaylistParentCanister, mPlaylistParentCanisterListener);
        addCanister(mPlaylistCanister);
        addCanister(museumSearchCanister);
        addCanister(museumSearchSuggestionsCanister);
        addCanister(museumQrResultCanister);
        addCanister(museumNumpadCanister);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The canister is looked up by tag rather than through the field, and nothing is written
        // when it is not found.
        MuseumCanister museumCanister = (MuseumCanister) findCanister(CANISTER_TAG_MUSEUM);
        if (museumCanister != null) {
            outState.putString(ARG_MUSEUM_UUID, museumCanister.getMuseumUUID());
            outState.putString(ARG_LANGUAGE, museumCanister.getMuseumLanguage());
        }
    }

    //Canisters
    public static class MuseumCanister extends Canister<IDataRoot, MTGObjectExError> {
        /**
         * Builds an extended object pump that adds purchase, download, bookmark, review, children
         * count, price and audio duration data for one uuid and one language.
         */
        public MuseumCanister(String tag, String museumUuid, String language, Bundle bundle) {
            super(tag, LOG_TAG, bundle);

            MTGObjectExtendedPumpGroup pump = new MTGObjectExtendedPumpGroup.Builder()
                            .withCanisterTag(tag)
                            .withParentTag(LOG_TAG)
                            .withPurchase()
                            .withDownloads()
                            .withBookmarks()
                            .withReviews()
                            .withChildrenCount()
                            .withPrice()
                            .withAudioDuration()
                            .withBundle(bundle)
                            .build();

            // The pump holds the uuid and a one-element language array, which the getters and
            // setters below read and replace.
            pump.setUuid(museumUuid);
            pump.setLanguages(new String[]{language});
            applyPump(pump);
        }

        public String getMuseumUUID() {
            return ((MTGObjectExtendedPumpGroup) getPump()).getUuid();
        }

        void setMuseumUUID(String uuid) {
            ((MTGObjectExtendedPumpGroup) getPump()).setUuid(uuid);
        }

        public String getMuseumLanguage() {
            // The language is always element 0; the setter keeps the array at one element.
            return ((MTGObjectExtendedPumpGroup) getPump()).getLanguages()[0];
        }

        public void setMuseumLanguage(String language) {
            ((MTGObjectExtendedPumpGroup) getPump()).setLanguages(new String[]{language});
        }

        @SuppressWarnings("unchecked")
        public IMTGObject getMuseum() {
            IDataRoot dataRoot = getData();
            Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
            JsonElement museum = dataRoot.getData(JsonElement.class);
            return model.getMTGObject(museum);
        }
    }

    /**
     * The collections list: children of type 1 with form false and list-UI include paths, in page
     * mode 1.
     */
    public static class MuseumCollectionsCanister extends ListDataRootCanister {
        public MuseumCollectionsCanister(String museumUuid, String language) {
            // Passes 20 to ListDataRootCanister. The search canisters pass -1 instead and override
            // getLimit to read the limit from their pump.
            super(CANISTER_TAG_COLLECTIONS, LOG_TAG, null, 20);

            // The boolean flags are positional: here the fifth is true, while the exhibits
            // canister sets the fourth instead.
            MTGObjectChildrenExtendedPumpGroup pump = new MTGObjectChildrenExtendedPumpGroup(
                    CANISTER_TAG_COLLECTIONS,
                    LOG_TAG,
                    false,
                    false,
                    false,
                    false,
                    true,
                    false,
                    null);
            pump.setType(1);
            pump.setForm(false);
            pump.setUuid(museumUuid);
            pump.setLanguages(new String[]{language});
            pump.setIncludePaths(MTGObjectChildrenExtendedPumpGroup.INCLUDE_PATHS_LIST_UI);
            applyPump(pump);

            setPageMode(1);
        }

        public void setMuseumUUID(String uuid) {
            ((MTGObjectChildrenExtendedPumpGroup) getPump()).setUuid(uuid);
        }

        public String getMuseumLanguage() {
            return ((MTGObjectChildrenExtendedPumpGroup) getPump()).getLanguages()[0];
        }

        public void setMuseumLanguage(String language) {
            ((MTGObjectChildrenExtendedPumpGroup) getPump()).setLanguages(new String[]{language});
        }
    }

    /**
     * Used for both the museum exhibits and the playlist: children of type 0 with form true and
     * full-UI include paths, sorted by exhibit number unless setSort replaces that.
     */
    public static class MuseumExhibitsCanister extends ListDataRootCanister {
        public MuseumExhibitsCanister(String tag, String museumUuid, String language, Bundle bundle) {
            super(tag, LOG_TAG, null, 20);

            MTGObjectChildrenExtendedPumpGroup pump = new MTGObjectChildrenExtendedPumpGroup(
                    tag,
                    LOG_TAG,
                    false,
                    false,
                    false,
                    true,
                    false,
                    false,
                    null);
            pump.setType(0);
            pump.setForm(true);
            pump.setUuid(museumUuid);
            pump.setLanguages(new String[]{language});
            pump.setIncludePaths(MTGObjectChildrenExtendedPumpGroup.INCLUDE_PATHS_FULL_UI);
            pump.setSort(MTGObjectChildrenExtendedPumpGroup.SORT_EXHIBITS_NUMBER);

            applyPump(pump);
            setPageMode(1);
        }

        public String getMuseumUUID() {
            return ((MTGObjectChildrenExtendedPumpGroup) getPump()).getUuid();
        }

        public void setMuseumUUID(String uuid) {
            ((MTGObjectChildrenExtendedPumpGroup) getPump()).setUuid(uuid);
        }

        public String getMuseumLanguage() {
            return ((MTGObjectChildrenExtendedPumpGroup) getPump()).getLanguages()[0];
        }

        public void setMuseumLanguage(String language) {
            ((MTGObjectChildrenExtendedPumpGroup) getPump()).setLanguages(new String[]{language});
        }

        /**
         * The playback order and the sort only replace settings on the pump; the canister itself
         * keeps no copy of them.
         */
        public void setPlaybackOrder(String[] pbo) {
            ((MTGObjectChildrenExtendedPumpGroup) getPump()).setPlaybackOrder(pbo);
        }

        public void setSort(Pair<String, String> order) {
            ((MTGObjectChildrenExtendedPumpGroup) getPump()).setSort(order);
        }
    }

    /**
     * A search list whose query, parameters, mode, limit and offset all live in MuseumSearchPump;
     * the getters and setters here only forward to it.
     */
    public static class MuseumSearchCanister extends ListDataRootCanister {
        public MuseumSearchCanister(String canisterTag, String parentTag, String museumUuid, String language, int pageMode, ListDataRootCanister collectionsCanister, ListDataRootCanister exhibitsCanister, Bundle bundle) {
            // -1 goes to the superclass, and getLimit below returns the pump's limit instead.
            super(canisterTag, parentTag, bundle, -1);
            applyPump(new MuseumSearchPump(canisterTag, parentTag, museumUuid, language, collectionsCanister, exhibitsCanister));
            setPageMode(pageMode);
        }

        public void setMuseumUuid(String museumUuid) {
            ((MuseumSearchPump) getPump()).setParentUuid(museumUuid);
        }

        public void setLanguage(String language) {
            ((MuseumSearchPump) getPump()).setLanguage(language);
        }

        public String getParentLanguage() {
            return ((MuseumSearchPump) getPump()).getParentLanguage();
        }

        public String getQuery() {
            return ((MuseumSearchPump) getPump()).getQuery();
        }

        public void setQuery(String query) {
            ((MuseumSearchPump) getPump()).setQuery(query);
        }

        public List<IMuseumSearchable.SearchParameter> getSearchParameters() {
            return ((MuseumSearchPump) getPump()).getSearchParameters();
        }

        public void setSearchParameters(List<IMuseumSearchable.SearchParameter> searchParameters) {
            ((MuseumSearchPump) getPump()).setSearchParameters(searchParameters);
        }

        public IMuseumSearchable.SearchMode getSearchMode() {
            return ((MuseumSearchPump) getPump()).getSearchMode();
        }

        public void setSearchMode(IMuseumSearchable.SearchMode searchMode) {
            ((MuseumSearchPump) getPump()).setSearchMode(searchMode);
        }

        @Override
        public int getLimit() {
            return ((MuseumSearchPump) getPump()).getLimit();
        }

        public void setLimit(int limit) {
            ((MuseumSearchPump) getPump()).setLimit(limit);
        }

        @Override
        public void setOffset(int offset) {
            ((MuseumSearchPump) getPump()).setOffset(offset);
        }
    }

    /**
     * Holds the result for a decoded QR string within this museum, built from the collections and
     * exhibits canisters; the setters only forward to the pump.
     */
    public static class MuseumQrResultCanister extends Canister<MuseumQrResultData, MuseumQrResultError> {
        MuseumQrResultCanister(String canisterTag, String parentTag, String museumUuid, String language, ListDataRootCanister collectionsCanister, ListDataRootCanister exhibitsCanister, Bundle bundle) {
            super(canisterTag, parentTag, bundle);
            applyPump(new MuseumQrResultPump(canisterTag, parentTag, museumUuid, language, collectionsCanister, exhibitsCanister, bundle));
        }

        void setDecodedString(String decodedString) {
            ((MuseumQrResultPump) getPump()).setDecodedString(decodedString);
        }

        void setPlaylistParentUuid(String uuid) {
            ((MuseumQrResultPump) getPump()).setPlaylistParentUuid(uuid);
        }

        void setMuseumUuid(String museumUuid) {
            ((MuseumQrResultPump) getPump()).setMuseumUuid(museumUuid);
        }

        public void setLanguage(String language) {
            ((MuseumQrResultPump) getPump()).setLanguage(language);
        }

        /**
         * Returns the pump's parent language.
         */
        public String getMuseumLanguage() {
            return ((MuseumQrResultPump) getPump()).getParentLanguage();
        }
    }

    /**
     * Looks up an object by the number typed on the numpad. It keeps its own pump reference, so
     * its setters need no cast.
     */
    public static class MuseumNumpadCanister extends Canister<IDataRoot, MTGObjectExError> {
        private final MuseumMtgObjectSearchPumpGroup pump;

        MuseumNumpadCanister(String canisterTag, String parentTag, String museumUuid, String language, ListDataRootCanister collectionsCanister, ListDataRootCanister exhibitsCanister, Bundle bundle) {
            super(canisterTag, parentTag, bundle);
            pump = new MuseumMtgObjectSearchPumpGroup.Builder().withCanisterTag(canisterTag)
                    .withParentTag(parentTag)
                    .withMuseumUuid(museumUuid)
                    .withLanguage(language)
                    .withCollectionsCanister(collectionsCanister)
                    .withExhibitsCanister(exhibitsCanister)
                    .build();
            // A one-item parameter list with MATCH_FULL limits the search to whole-value matches
            // on location number.
            List<IMuseumSearchable.SearchParameter> keys = new LinkedList<>();
            keys.add(IMuseumSearchable.SearchParameter.LOCATION_NUMBER);
            pump.setSearchParameters(keys);
            pump.setSearchMode(IMuseumSearchable.SearchMode.MATCH_FULL);
            applyPump(pump);
        }

        void setMuseumUuid(String uuid) {
            pump.setMuseumUuid(uuid);
        }

        void setPlaylistParentUuid(String uuid) {
            pump.setPlaylistParentUuid(uuid);
        }

        public void setLanguage(String language) {
            pump.setLanguage(language);
        }

        public void setQuery(String numpadQuery) {
            pump.setQuery(numpadQuery);
        }
    }
}
