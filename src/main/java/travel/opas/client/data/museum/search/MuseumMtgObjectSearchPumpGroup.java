/*
 * Chains three list canisters into one search. A museum search fetches at most one match. A
 * playlist search runs as a fallback when the museum search fails. A parents request loads the
 * ancestors of the first object found. request starts only the museum search, and
 * onSingleCanisterUpdatedInternal starts the other two as results arrive, adding each to loading
 * tracking. onAllCanistersUpdated then picks the museum result or the playlist fallback, attaches
 * the loaded parents to the object's single content, and notifies listeners. The literal canister
 * tags link each canister to its pump and to the routing in the callbacks.
 */
package travel.opas.client.data.museum.search;

import android.os.Bundle;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.pump.APumpGroup;
import org.tellevik.framework.model.Models;

import travel.opas.client.data.mtg.object.MTGObjectParentsTankerPump;

public class MuseumMtgObjectSearchPumpGroup extends APumpGroup<IDataRoot, MTGObjectExError> {

    private final static String LOG_TAG = MuseumMtgObjectSearchPumpGroup.class.getSimpleName();
    private final MuseumSearchPump mSearchPump;
    /**
     * Built like the museum search pump but with no museum uuid or canisters. It receives the same
     * query, parameters, mode and language through the setters, and differs only in its parent
     * uuid.
     */
    private final MuseumSearchPump mPlaylistSearchPump;
    private final ListDataRootCanister mSearchCanister;
    private final ListDataRootCanister mPlaylistSearchCanister;
    /**
     * Only ever set to true in the shown code. It gates both starting the parents request and
     * attaching parents to the result.
     */
    private boolean mUseParentsCanister;
    private final ListDataRootCanister mParentsCanister;
    /**
     * Its uuid and languages are filled in from the first search result just before the parents
     * canister is requested.
     */
    private MTGObjectParentsTankerPump mParentsPump;

    /**
     * Collects the constructor arguments; any field left unset is passed to the constructor as
     * null.
     */
    public static class Builder {

        private String canisterTag;
        private String parentTag;
        private String museumUuid;
        private String language;
        private ListDataRootCanister collectionsCanister;
        private ListDataRootCanister exhibitsCanister;

        public Builder withCanisterTag(String tag) {
            this.canisterTag = tag;
            return this;
        }

        public Builder withParentTag(String parentTag) {
            this.parentTag = parentTag;
            return this;
        }

        public Builder withMuseumUuid(String museumUuid) {
            this.museumUuid = museumUuid;
            return this;
        }

        public Builder withLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder withCollectionsCanister(ListDataRootCanister collectionsCanister) {
            this.collectionsCanister = collectionsCanister;
            return this;
        }

        public Builder withExhibitsCanister(ListDataRootCanister exhibitsCanister) {
            this.exhibitsCanister = exhibitsCanister;
            return this;
        }

        public MuseumMtgObjectSearchPumpGroup build() {
            return new MuseumMtgObjectSearchPumpGroup(canisterTag, parentTag, museumUuid, language, collectionsCanister, exhibitsCanister);
        }
    }

    public MuseumMtgObjectSearchPumpGroup(String tag, String parentTag,
                                           String museumUuid, String language,
                                           ListDataRootCanister collectionsCanister,
                                           ListDataRootCanister exhibitsCanister) {
        super(tag, parentTag);

        // This tag must match the string checked in onSingleCanisterUpdatedInternal and passed to
        // startLoadingTracking, or the routing and the tracking miss this canister.
        mSearchCanister = new ListDataRootCanister("museum_search_canister_tag", LOG_TAG, null, -1);
        mSearchPump = new MuseumSearchPump(
                "museum_search_canister_tag", LOG_TAG, museumUuid, language, collectionsCanister, exhibitsCanister);
        // A limit of 1 fetches only the first match, and later code reads only list element 0.
        mSearchPump.setLimit(1);
        mSearchCanister.applyPump(mSearchPump);

        mPlaylistSearchCanister = new ListDataRootCanister("playlist_search_canister_tag", LOG_TAG, null, -1);
        // The parent uuid starts as null, and a null playlist parent disables the fallback.
        // setPlaylistParentUuid must therefore be called before the fallback can run.
        mPlaylistSearchPump = new MuseumSearchPump(
                "playlist_search_canister_tag", LOG_TAG, null, language, null, null);
        mPlaylistSearchPump.setTankerDomainsMask(15);
        mPlaylistSearchPump.setLimit(1);
        mPlaylistSearchCanister.applyPump(mPlaylistSearchPump);

        mUseParentsCanister = true;
        mParentsCanister = new ListDataRootCanister("mtgobject_parents_canister_tag", LOG_TAG, null, -1);
        mParentsPump = new MTGObjectParentsTankerPump("mtgobject_parents_canister_tag", LOG_TAG, null);
        mParentsCanister.applyPump(mParentsPump);

        List<ICanister> canisterList = new LinkedList<>();
        canisterList.add(mSearchCanister);
        canisterList.add(mPlaylistSearchCanister);
        // The parents canister is in the group's list from the start, but it is only requested
        // once a search result supplies a uuid.
        canisterList.add(mParentsCanister);

        setCanisterList(canisterList, null);
    }

    public void setMuseumUuid(String uuid) {
        mSearchPump.setParentUuid(uuid);
    }

    public void setPlaylistParentUuid(String uuid) {
        mPlaylistSearchPump.setParentUuid(uuid);
    }

    public void setLanguage(String language) {
        mSearchPump.setLanguage(language);
        mPlaylistSearchPump.setLanguage(language);
    }

    @Override
    public void request(Bundle options) {
        super.request(options);
        // Only the museum search tag is tracked at first. The playlist and parents tags are added
        // later, only if their requests are actually started.
        startLoadingTracking(new String[]{"museum_search_canister_tag"}, null);
        // All three canisters are invalidated before the new request, so the hasData and hasError
        // checks in the callbacks see this request's state.
        mSearchCanister.invalidate(null);
        mParentsCanister.invalidate(null);
        mPlaylistSearchCanister.invalidate(null);
        mSearchCanister.request(options);
    }

    @Override
    public void invalidate(Bundle options) {
        super.invalidate(options);
        mSearchCanister.invalidate(null);
        mParentsCanister.invalidate(null);
    }

    @Override
    protected void onSingleCanisterUpdated(ICanister canister, Bundle bundle) {

    }

    @Override
    protected void onSingleCanisterUpdatedInternal(ICanister canister, Bundle bundle) {
        // Routing example: the museum search ends with an error and no data, the playlist parent
        // is "A" and the museum parent is "B", so the playlist search is tracked and requested. If
        // the playlist parent were null or equal to the museum parent, nothing more starts here,
        // and the error surfaces in onAllCanistersUpdated.
        debugLog(LOG_TAG, "On single canister internal update, canister=%s", canister.getTag());
        boolean loadParentObject = false;
        // If the museum search failed, fall back to the playlist search
        // when the playlist parent differs from the museum
        if (canister.getTag().equals("museum_search_canister_tag")) {
            if (canister.hasError() && !canister.hasData()) {
                if (mPlaylistSearchPump.getParentUuid() != null &&
                        !mPlaylistSearchPump.getParentUuid().equals(mSearchPump.getParentUuid())) {

                    addLoadingTrackingCanisterTag("playlist_search_canister_tag");
                    mPlaylistSearchPump.request(null);
                }
            } else {
                // Reached when the museum search has no error, or has data despite an error.
                // Either way, the parents of its first element are loaded.
                loadParentObject |= mUseParentsCanister;
            }
        } else if (canister.getTag().equals("playlist_search_canister_tag")) {
            if (mUseParentsCanister) {
                // The playlist result triggers a parents load only when it is clean and has data.
                loadParentObject |= !canister.hasError() && canister.hasData();
            }
        }

        if (loadParentObject) {
            // All canisters of this group are list data root canisters.
            IDataRoot dataRoot = ((DataRootCanister) canister).getData();
            // An empty or non-list result starts no parents request, and the group completes with
            // the search result alone.
            if (dataRoot.isList() && dataRoot.getListSize() > 0) {
                JsonElement jsonElem = dataRoot.getListElement(JsonElement.class, 0);
                Model1_2 model1_2 = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
                mParentsPump.setUuid(model1_2.getMTGObjectUuid(jsonElem));
                // The museum search pump's parent language is used even when the result came from
                // the playlist search.
                mParentsPump.setLanguages(new String[] {mSearchPump.getParentLanguage()});
                // The tag is added to tracking before the request, so the group also waits for the
                // parents canister.
                addLoadingTrackingCanisterTag("mtgobject_parents_canister_tag");
                mParentsCanister.request(null);
            }
        }

        super.onSingleCanisterUpdatedInternal(canister, bundle);
    }

    @Override
    protected void onAllCanistersRestored(List<ICanister> list) {

    }

    @Override
    protected void onAllCanistersUpdated(Bundle args) {
        // Any error on the museum search switches to the fallback. Playlist data is used only if
        // it has at least one element; otherwise the museum error is reported and no update is
        // sent.
        super.onAllCanistersUpdated(args);
        IDataRoot data = null;

        if (mSearchCanister.hasError()) {
            if (mPlaylistSearchCanister.hasData() &&
                    mPlaylistSearchCanister.getData().getListSize() > 0) {

                data = mPlaylistSearchCanister.getData();
            } else {
                notifyOnError(mSearchCanister.getError(), null);
            }
        } else {
            data = mSearchCanister.getData();
        }

        if (data != null) {
            // An empty list still reaches notifyOnUpdate, just without parents attached.
            if (data.isList() && data.getListSize() > 0) {
                Model1_2 model1_2 = Models.ensureModel(data.getModel(), Model1_2.class);
                JsonElement jsonElem = data.getListElement(JsonElement.class, 0);
                if (mUseParentsCanister && mParentsCanister.hasData()) {
                    IDataRoot parentsDataRoot = mParentsCanister.getData();

                    IMTGObject mtgObject = model1_2.getMTGObject(jsonElem);
                    IContent[] contents = mtgObject.getContents();
                    // Parents are attached only when the object has exactly one content. For
                    // example, an object with two contents is passed on with no parents set.
                    if (parentsDataRoot != null && contents != null && contents.length == 1) {

                        Model1_2 parentsModel1_2 = Models.ensureModel(parentsDataRoot.getModel(), Model1_2.class);
                        List<IMTGObject> parentList = new ArrayList<>(parentsDataRoot.getListSize());
                        // Each parent element is converted with the model of the parents data
                        // root, not the search result's model.
                        for (JsonElement parent : parentsDataRoot.getDataAsList(JsonElement.class)) {
                            parentList.add(parentsModel1_2.getMTGObject(parent));
                        }

                        contents[0].setParents(parentList);
                    }
                }
            }
            notifyOnUpdate(data, null);
        }
    }

    public void setQuery(String query) {
        // Both pumps get the same query, so the fallback searches for the same thing as the museum
        // search.
        mSearchPump.setQuery(query);
        mPlaylistSearchPump.setQuery(query);
    }

    public void setSearchParameters(List<IMuseumSearchable.SearchParameter> searchParameters) {
        mSearchPump.setSearchParameters(searchParameters);
        mPlaylistSearchPump.setSearchParameters(searchParameters);
    }

    public void setSearchMode(IMuseumSearchable.SearchMode searchMode) {
        mSearchPump.setSearchMode(searchMode);
        mPlaylistSearchPump.setSearchMode(searchMode);
    }
}
