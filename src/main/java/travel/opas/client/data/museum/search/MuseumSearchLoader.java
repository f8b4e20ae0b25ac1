/*
 * Searches the children of one museum object for items that match a query on the requested search
 * parameters, and returns a page of matches for an AndroidX loader. loadInBackground tries two
 * in-memory canisters first, collections and then exhibits, read as one list in that order. It
 * falls back to paging through tanker requests only when the canisters are missing, not full or
 * yield no match. Both paths read the same input (uuid, query, offset, limit) and report paging as
 * a start offset, a count of positions scanned and previous/next uris. The loader caches its last
 * result and delivers it again when restarted.
 */
package travel.opas.client.data.museum.search;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.Log;

/**
 * In results returned by this loader if paging information is present uri fields ( prev and next ) have
 * some fake values instead of actual paging uris.
 * Any uri fields which have some values are actually "paged" but uris not actual uris.
 * It is done this way to keep as much information about paging as possible since fake page uris allows us 
 * to see was it last page or not.
 */
public class MuseumSearchLoader extends AsyncTaskLoader<MuseumSearchLoader.MuseumLoaderResult> {
    private static final String LOG_TAG = MuseumSearchLoader.class.getSimpleName();

    /**
     * Simple wrapper to get common result either it be error or actual data wrapped in IDataRoot object.
     */
    public static class MuseumLoaderResult {
        /**
         * Only one of mData and mError is set, depending on which constructor ran; the other stays
         * null.
         */
        private IDataRoot mData;
        private MTGObjectExError mError;
        private MuseumSearchLoaderInData mInData;

        public MuseumLoaderResult(IDataRoot data, MuseumSearchLoaderInData inData) {
            mData = data;
            mInData = inData;
        }

        public MuseumLoaderResult(MTGObjectExError error, MuseumSearchLoaderInData inData) {
            mError = error;
            mInData = inData;
        }

        public IDataRoot getData() {
            return mData;
        }

        public MTGObjectExError getError() {
            return mError;
        }
    }

    /**
     * Holds one search request. The limit counts matches returned, while the offset counts list
     * positions, matched or not, in the canister list or in the tanker's child list.
     */
    public static class MuseumSearchLoaderInData {
        private String mUuid;
        private String mLanguage;
        private String mQuery;
        private List<IMuseumSearchable.SearchParameter> mSearchParameters = new LinkedList<IMuseumSearchable.SearchParameter>();
        private IMuseumSearchable.SearchMode mSearchMode;
        private final String[] mTankerDomains;
        private int mOffset;
        private int mLimit;

        public MuseumSearchLoaderInData(String uuid, String language, String query,
                                        List<IMuseumSearchable.SearchParameter> searchParameters,
                                        IMuseumSearchable.SearchMode searchMode, int limit, int offset, String[] tankerDomains) {
            super();
            mUuid = uuid;
            mLanguage = language;
            mQuery = query;
            mSearchParameters = searchParameters;
            mSearchMode = searchMode;
            mLimit = limit;
            mOffset = offset;
            mTankerDomains = tankerDomains;
        }

        public String getUuid() {
            return mUuid;
        }

        public String getLanguage() {
            return mLanguage;
        }

        public String getQuery() {
            return mQuery;
        }

        public List<IMuseumSearchable.SearchParameter> getSearchParameters() {
            return mSearchParameters;
        }

        public IMuseumSearchable.SearchMode getSearchMode() {
            return mSearchMode;
        }

        public int getLimit() {
            return mLimit;
        }

        public int getOffset() {
            return mOffset;
        }

        public String[] getTankerDomains() {
            return mTankerDomains;
        }

    }

    /**
     * Last result, kept so onStartLoading can deliver it again without reloading; onReset clears
     * it.
     */
    private MuseumLoaderResult mResult;
    /**
     * Number of children asked for in each tanker request, and the step the tanker offset advances
     * by between pages.
     */
    private int mPageSize;
    private MuseumSearchLoaderInData mInData;
    private Set<String> mIncludePaths;
    private HashSet<String> mExcludePaths;
    /**
     * Both canisters may be null; the canister path runs only when both are non-null and full.
     */
    private ListDataRootCanister mCollectionsCanister;
    private ListDataRootCanister mExhibitsCanister;

    public MuseumSearchLoader(Context context, MuseumSearchLoaderInData inData, int pageSize,
                              ListDataRootCanister collectionsCanister, ListDataRootCanister exhibitsCanister,
                              Set<String> includePaths, HashSet<String> excludePaths) {
        super(context);
        mInData = inData;
        mPageSize = pageSize;
        mCollectionsCanister = collectionsCanister;
        mExhibitsCanister = exhibitsCanister;
        mIncludePaths = includePaths;
        mExcludePaths = excludePaths;
    }

    @Override
    public void deliverResult(MuseumLoaderResult data) {
        // Cached even while stopped, so the next onStartLoading can hand it over.
        mResult = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }

        // Reloads when content changed or nothing is cached yet; otherwise the cached result
        // delivered above is enough.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (mResult != null) {
            mResult = null;
        }
    }

    @Override
    public MuseumLoaderResult loadInBackground() {
        Log.i(LOG_TAG, "Calling load in Background");
        MuseumLoaderResult result = null;

        MuseumSearchLoaderInData inData = mInData;
        // A null here covers both unusable canisters and canisters with no match; either way the
        // search goes to the tankers.
        JsonRoot results = queryCanisters(inData);
        if(results == null){
            Pair<JsonRoot,MTGObjectExError> tankerResult = queryTankers(inData);
            // Exactly one side of the pair is non-null, so the result carries either data or an
            // error.
            if(tankerResult.first != null){
                result = new MuseumLoaderResult(tankerResult.first, inData);
            } else {
                result = new MuseumLoaderResult(tankerResult.second, inData);
            }
        } else {
            result = new MuseumLoaderResult(results, inData);
            Log.i(LOG_TAG, "Data loaded from canisters");
        }
        return result;
    }
    
    /**
     * Pages through the children of inData's uuid, mPageSize at a time, keeping matching elements
     * until the limit is reached or no next page remains. It returns either a root with data or an
     * error, never both.
     */
    private Pair<JsonRoot, MTGObjectExError> queryTankers(MuseumSearchLoaderInData inData){
        boolean moreData = true;
        TankerError error = null;
        int tankerOffset = inData.getOffset();
        int elementsCount = 0;
        // lastPageSize counts elements examined on the latest page and lastPageListSize is that
        // page's size; they differ only when the limit stopped the scan partway through the page.
        int lastPageSize = 0;
        int lastPageListSize = 0;
        JsonArray data = new JsonArray();
        Bundle bundle = new Bundle();
        Model1_2 model = null;
        IDataRoot.IMetadata metadata = null;

        //call model and generate object root
        while (moreData) {
            final RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(this.getContext());
            builder.tankerDomains(inData.getTankerDomains());
            builder.appendGetMtgObjectChildren(
                    Action.GET, inData.getUuid(), new String[] {inData.getLanguage()},
                    false, true, true, false, false, mPageSize, tankerOffset,
                    null, false, null, "get_mtg_children", bundle,
                    mIncludePaths, mExcludePaths);
            Callback callback = new Callback();
            final Request request = builder.build(this.getContext());
            Tankers.mInstance.initiateRequest(request, callback, false, null);
    
            // The response is read as soon as initiateRequest returns, so the callback must
            // already have stored it by then.
            Response response = callback.mResponse;
            if (response.isOk()) {
                IDataRoot root = response.getFirst().getValue();
                if(model == null){
                    //model is taken from the first response
                    model = Models.ensureModel(root.getModel(), Model1_2.class);
                }
                if(root.isList()){
                    // Reset per page, so after the loop it describes only the final page fetched.
                    lastPageSize = 0;
                    lastPageListSize = root.getListSize();
                    for(JsonElement element : root.getDataAsList(JsonElement.class)){
                        IMuseumSearchable.SearchParameter matchedParameter = MuseumSearchHelper.match(model.getMTGObject(element), inData.getLanguage(), inData.getQuery(), inData.getSearchParameters(), inData.getSearchMode());
                        if(matchedParameter != null){
                            ++elementsCount;
                            data.add(element);
                        }
                        ++lastPageSize;
                        // Stops examining the page once enough matches are collected. The element
                        // that reached the limit is already counted in lastPageSize.
                        if(data.size() >= inData.getLimit()){
                            break;
                        }
                    }
                }
                String nextPage = root.getMetadata().getNextPageUri();
                // Example: limit 10, page size 20, offset 0. Page one gives 4 matches and has a
                // next uri, so the offset becomes 20. The tenth match is element 12 of page two,
                // so the loop stops with lastPageSize 12 of 20.
                if(nextPage != null && data.size() < inData.getLimit()){
                    tankerOffset += mPageSize;
                } else {
                    //no more data
                    metadata = root.getMetadata();
                    moreData = false;
                }
            } else {
                // An error ends paging at once; matches from earlier pages are still returned if
                // any metadata was captured, otherwise the error is returned.
                error = response.getError();
                Log.e(LOG_TAG, "Got error from tanker %s", response.getError().getErrorMessage());
                moreData = false;
            }
        }
        Pair<JsonRoot, MTGObjectExError> result;
        Log.v(LOG_TAG, "Query tankers returned %d results", elementsCount);
        // The paging offset and next uri come from the last fetched page, with a fake next uri when
        // the limit left elements of that page unexamined. A previous uri is kept
        // only when the caller asked for a non-zero offset.
        if(data.size() > 0 && metadata != null){
            //return root with data
            JsonRoot root = new JsonRoot(data, model);
            root.addPagingMetadata(String.valueOf(metadata.getPagingOffset()),
                    lastPageSize, inData.getOffset() > 0 ? metadata.getPreviosPageUri() : null,
                    metadata.getNextPageUri() != null ? metadata.getNextPageUri() : (lastPageSize < lastPageListSize ? "fake_next_page_uri" : null));
            result = new Pair<JsonRoot, MTGObjectExError>(root, null);
        } else {
            // Reached with an error, or when no page succeeded so no metadata was kept; a
            // non-empty data set here can only mean the metadata is missing.
            if(error != null || data.size() != 0 || metadata == null){
                result = new Pair<JsonRoot, MTGObjectExError>(null, new MTGObjectExError(error));
            } else {
                // No error and no matches: an empty list with paging but no next uri, so the
                // caller sees the search ended.
                JsonRoot root = new JsonRoot(data,model);
                root.addPagingMetadata(String.valueOf(metadata.getPagingOffset()),
                        lastPageSize, inData.getOffset() > 0 ? metadata.getPreviosPageUri() : null, null);
                result = new Pair<JsonRoot, MTGObjectExError>(root, null);
            }
            
        }
        
        return result;
    }
    
    /**
     * Returns null unless both canisters are full. Offsets run across collections and then
     * exhibits, and the object whose uuid is being searched is skipped. The combined paging size
     * is the number of positions scanned in both lists.
     */
    private JsonRoot queryCanisters(MuseumSearchLoaderInData inData){
        JsonRoot result = null;
        if(mCollectionsCanister != null && mExhibitsCanister != null
                && mCollectionsCanister.isFull() && mExhibitsCanister.isFull()){
            int queryOffset = inData.getOffset();
            int queryLimit = inData.getLimit();
            //first query collections
            int startIndex = 0;
            
            int lastPageFirstElementIndex = 0;
            int collectionSize = mCollectionsCanister.getData().getListSize();
            // Example: 5 collections and offset 8 skip collections and scan exhibits from index 3;
            // offset 2 scans collections from index 2 and then exhibits from index 0.
            if(collectionSize > queryOffset){
                //query collection
                result = queryCanister(mCollectionsCanister, inData, queryOffset, queryLimit);
            } else {
                //don't query collection
                startIndex = queryOffset - collectionSize;    
            }
            
            if(result == null || result.getListSize() < queryLimit){
                //restart query or continue with limit substracted 
                int limit = result != null ? queryLimit - result.getListSize() : queryLimit;
                JsonRoot exhibitsResult = queryCanister(mExhibitsCanister, inData, startIndex, limit);
                if(exhibitsResult != null){
                    if(result != null){
                        // The collections' scanned-position count becomes the base that the
                        // exhibits' count is added to.
                        lastPageFirstElementIndex = result.getMetadata().getLastPageSize();
                        JsonArray data = result.getData(JsonArray.class);
                        data.addAll(exhibitsResult.getData(JsonArray.class));
                        result = new JsonRoot(data, result.getModel());
                    } else {
                        result = exhibitsResult;
                        // With no collection matches, every collection position from the offset on
                        // was scanned; if collections were skipped, this is 0.
                        lastPageFirstElementIndex = Math.max(collectionSize - queryOffset, 0);
                    }
                    //update paging information
                    IDataRoot.IMetadata metadata = exhibitsResult.getMetadata();
                    String prevPageUri = null;
                    if(metadata.getPreviosPageUri() != null){
                        prevPageUri = metadata.getPreviosPageUri();
                    } else {
                        // The exhibits scan began at index 0, so a non-zero offset can only have
                        // fallen inside the collections, which therefore hold earlier positions.
                        if(collectionSize > 0){
                            if(inData.getOffset() > 0){
                                prevPageUri = "fake_previous_page_uri";
                            }
                        }
                    }
                    result.addPagingMetadata(String.valueOf(inData.getOffset()), 
                            lastPageFirstElementIndex + metadata.getLastPageSize(), prevPageUri, metadata.getNextPageUri());
                }
            } else if(result.getMetadata().getNextPageUri() == null && mExhibitsCanister.getData().getListSize() > 0){
                IDataRoot.IMetadata metadata = result.getMetadata();
                result.addPagingMetadata(String.valueOf(inData.getOffset()),
                        metadata.getLastPageSize(), metadata.getPreviosPageUri(), "fake_next_page_uri");
            }
        }
        return result;
    }

    /**
     * Null when the canister is missing, not full, has no match or is shorter than the offset.
     */
    private JsonRoot queryCanister(ListDataRootCanister canister, MuseumSearchLoaderInData inData, int offset, int limit) {
        JsonRoot result = null;
        if(canister != null && canister.isFull()){
            result = readCanister(canister, inData, offset, limit);
        }
        return result;
    }
    
    private JsonRoot readCanister(ListDataRootCanister canister, MuseumSearchLoaderInData inData, int offset,
            int limit) {
        JsonRoot result = null;
        IDataRoot dataRoot = canister.getData();
        if(dataRoot.getListSize() > offset){
            //query canister
            JsonArray data = new JsonArray();
            Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
            int index = 0;
            int size = dataRoot.getListSize();
            for(JsonElement item : dataRoot.getDataAsList(JsonElement.class)){
                // Positions before offset still advance index, so index stays an absolute position
                // in the list.
                if(index >= offset){
                    IMTGObject object = model.getMTGObject(item);
                    if(!object.getUuid().equals(inData.getUuid())){
                        IMuseumSearchable.SearchParameter matchedParameter = MuseumSearchHelper.match(object, inData.getLanguage(), inData.getQuery(), inData.getSearchParameters(), inData.getSearchMode());
                        if(matchedParameter != null){
                            data.add(item);
                            if(data.size() >= limit){
                                // The matching item is counted here because the break skips the
                                // increment below. Example: size 10, offset 2, limit 2, matches at
                                // 3 and 5 leave index 6, a size field of 4 and a fake next uri,
                                // since 6 < 10.
                                ++index;  
                                break;
                            }
                        }
                    }
                }
                ++index;
            }
            
            if(data.size() > 0){
                JsonRoot root = new JsonRoot(data, model);
                String nextPageUri = null;
                if(index < size){
                    nextPageUri = "fake_next_page_uri";
                }
                String prevPageUri = null;
                if(offset > 0){
                    prevPageUri = "fake_previous_page_uri";
                }
                // The size field carries the positions scanned from offset, not the number of
                // matches.
                root.addPagingMetadata(String.valueOf(offset), index - offset, prevPageUri, nextPageUri);
                result = root;
            }
        }
        return result;
    }
    
    /**
     * Stores the tanker response so queryTankers can read it after initiateRequest.
     */
    private static class Callback extends RequestCallback {
        
        public Response mResponse;

        @Override
        protected void onRequestComplete(Response response) {
            mResponse = response;
        }
    }
}
