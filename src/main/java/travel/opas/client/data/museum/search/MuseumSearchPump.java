/*
 * Searches the children of one parent MTG object for entries that match a query, and pages the
 * matches for a coroutine-based loader. execute copies the current settings into an input object:
 * parent uuid, language, query, parameters, mode, limit, offset and tanker domains. It first
 * searches two in-memory list canisters, collections then exhibits, and asks the tankers for the
 * parent's children page by page only when that yields nothing. Both paths filter each child with
 * MuseumSearchHelper.match and rebuild paging metadata whose page size counts children scanned,
 * not matches. Each run reads the fields once at its start, so setters only affect later runs.
 */
package travel.opas.client.data.museum.search;

import android.os.Bundle;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.HashSet;
import java.util.List;

import kotlin.coroutines.Continuation;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.PredefinedPaths1_2;
import org.tellevik.framework.data.IPageable;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.pump.ACoroutinePump;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.ARequestBuilder;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.tanker.v1_2.ARequestBuilderModel1_2;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.Log;

public class MuseumSearchPump extends ACoroutinePump<IDataRoot, MuseumSearchLoader.MuseumLoaderResult,
        MTGObjectExError> implements IPageable {


    private static final String LOG_TAG = "MuseumSearchPump";
    /**
     * Set of include paths that queryTankers passes with each children request.
     */
    private HashSet<String> mIncludePaths = PredefinedPaths1_2.SET_MTGOBJECT_SEARCH_UI;

    private final ListDataRootCanister mCollectionsCanister;
    private final ListDataRootCanister mExhibitsCanister;
    private String mUuid;
    private String mLanguage;
    private String mQuery;
    private List<IMuseumSearchable.SearchParameter> mSearchParameters;
    private int mOffset;
    /**
     * Bit mask of tanker sources as decoded in getTankerDomains: bit 1 server, 2 download, 4
     * memory cache, 8 file cache. The default 15 sets all four bits.
     */
    private int mTankerSourceMask = 15;
    /**
     * Maximum number of matches per page. Both search paths stop scanning once they reach it.
     */
    private int mLimit = 20;
    private IMuseumSearchable.SearchMode mSearchMode = IMuseumSearchable.SearchMode.MATCH_PARTIAL;

    public MuseumSearchPump(String canisterTag, String parentTag, String mainUuid,
                            String language, ListDataRootCanister collectionsCanister,
                            ListDataRootCanister exhibitsCanister) {
        super(canisterTag, parentTag);
        mCollectionsCanister = collectionsCanister;
        mExhibitsCanister = exhibitsCanister;
        mUuid = mainUuid;
        mLanguage = language;
    }

    public String getParentUuid() {
        return mUuid;
    }

    public void setParentUuid(String uuid) {
        this.mUuid = uuid;
    }

    public void setLanguage(String language) {
        this.mLanguage = language;
    }

    public String getParentLanguage() {
        return mLanguage;
    }

    public String getQuery() {
        return mQuery;
    }

    public void setQuery(String query) {
        mQuery = query;
    }


    public List<IMuseumSearchable.SearchParameter> getSearchParameters() {
        return mSearchParameters;
    }

    public void setSearchParameters(List<IMuseumSearchable.SearchParameter> searchParameters) {
        mSearchParameters = searchParameters;
    }

    /**
     * A null from queryCanisters means the canisters are absent or not full, or no element matched
     * from this offset. Only then are the tankers queried. Their pair yields the data when
     * present, otherwise the error object.
     */
    @Override
    protected Object execute(Bundle params,
                             Continuation<? super MuseumSearchLoader.MuseumLoaderResult> $continuation) {
        Log.i(LOG_TAG, "Calling load in Background");
        // Built once, so both search paths and the returned result share the same snapshot of
        // parameters.
        MuseumSearchLoader.MuseumSearchLoaderInData inData = new MuseumSearchLoader.MuseumSearchLoaderInData(mUuid,
                mLanguage, mQuery, mSearchParameters, mSearchMode, mLimit, mOffset, getTankerDomains());

        JsonRoot data = queryCanisters(inData);
        if (data == null) {
            Pair<JsonRoot, MTGObjectExError> search = queryTankers(inData);
            if (search.first != null) {
                return new MuseumSearchLoader.MuseumLoaderResult(search.first, inData);
            } else {
                return new MuseumSearchLoader.MuseumLoaderResult(search.second, inData);
            }
        } else {
            Log.i(LOG_TAG, "Data loaded from canisters");
            return new MuseumSearchLoader.MuseumLoaderResult(data, inData);
        }

    }

    public IMuseumSearchable.SearchMode getSearchMode() {
        return mSearchMode;
    }

    public void setSearchMode(IMuseumSearchable.SearchMode searchMode) {
        this.mSearchMode = searchMode;
    }


    public void setTankerDomainsMask(int tankerDomainsMask) {
        this.mTankerSourceMask = tankerDomainsMask;
    }

    @Override
    protected IDataRoot extractData(MuseumSearchLoader.MuseumLoaderResult result, Bundle loaderArgs) {
        return result.getData();
    }

    @Override
    protected MTGObjectExError extractError(MuseumSearchLoader.MuseumLoaderResult result) {
        // A null result is reported as having no error.
        return result != null ? result.getError() : null;
    }

    @Override
    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    @Override
    public void setOffset(int offset) {
        mOffset = offset;
    }

    @Override
    public int getFirstPageOffset() {
        // Paging starts at zero, the offset at which neither search path reports a previous page.
        return 0;
    }

    /**
     * Maps the source mask to tanker domain names. Mask 15 (all sources) and mask 12 (memory plus
     * file cache) each map to a single domain. Any other mask gets one domain per set bit, in the
     * fixed order server, memory cache, file cache, download. Example: mask 5 sets bits 1 and 4
     * and yields the server and memory-cache domains; mask 0 yields an empty array.
     */
    private String[] getTankerDomains() {
        String[] tankerDomains = null;
        if (mTankerSourceMask == 15) {
            tankerDomains = new String[]{"izi.travel"};
        } else if (mTankerSourceMask == 12) {
            tankerDomains = new String[]{"cache.izi.travel"};
        } else {
            boolean server = (mTankerSourceMask & 1) != 0;
            boolean memCache = (mTankerSourceMask & 4) != 0;
            boolean fileCache = (mTankerSourceMask & 8) != 0;
            boolean download = (mTankerSourceMask & 2) != 0;
            // The array is sized to the exact number of set bits, so the steps below fill every
            // slot.
            tankerDomains = new String[(server ? 1 : 0) + (memCache ? 1 : 0) + (fileCache ? 1 : 0) + (download ? 1 : 0)];
            int i = 0;
            if (server) {
                tankerDomains[i++] = "server.izi.travel";
            }
            if (memCache) {
                tankerDomains[i++] = "mem.cache.izi.travel";
            }
            if (fileCache) {
                tankerDomains[i++] = "file.cache.izi.travel";
            }
            if (download) {
                tankerDomains[i++] = "download.izi.travel";
            }
        }
        return tankerDomains;
    }

    /**
     * Requests the parent's children 20 at a time and keeps the matches, until the limit is
     * reached or the server reports no next page. An error response ends the loop, and only the
     * error is returned; matches gathered before it are dropped.
     */
    private Pair<JsonRoot, MTGObjectExError> queryTankers(MuseumSearchLoader.MuseumSearchLoaderInData inData) {
        Callback callback = new Callback();
        TankerError error = null;
        Model1_2 museumModel = null;
        int offset = inData.getOffset();
        // Must equal the page size requested below, because offset advances by this amount to
        // fetch the next page.
        int pageSize = 20;
        int index = 0;
        int pageListSize = 0;
        boolean searchMore = true;
        IDataRoot.IMetadata routeMetadata = null;
        JsonArray collection = new JsonArray();
        Bundle options = new Bundle();
        while (searchMore) {
            ARequestBuilder builder = new RequestBuilderModel1_2(getContext());
            builder.tankerDomains(inData.getTankerDomains());
            ((ARequestBuilderModel1_2) builder).appendGetMtgObjectChildren(Action.GET, mUuid, new String[]{inData.getLanguage()},
                    false, true, true, false, false, 20, offset, null, false
                    , null, "get_mtg_children", options, mIncludePaths, null);
            Request request = builder.build(getContext());
            // The response is read from the callback as soon as initiateRequest returns.
            Tankers.mInstance.initiateRequest(request, callback, false, null);
            Response response = callback.mResponse;
            if (response.isOk()) {
                IDataRoot data = response.getFirst().getValue();
                // The model is resolved once from the first page and reused to parse the elements
                // of every later page.
                if (museumModel == null) {
                    museumModel = Models.ensureModel(data.getModel(), Model1_2.class);
                }
                if (data.isList()) {
                    // Reset for each page, so after the loop index counts only the elements
                    // scanned on the last page fetched.
                    index = 0;
                    pageListSize = data.getListSize();
                    for (JsonElement element : data.getDataAsList(JsonElement.class)) {
                        IMTGObject mtgObject = museumModel.getMTGObject(element);
                        IMuseumSearchable.SearchedValue searchMatchSource = MuseumSearchHelper.match(mtgObject,
                                inData.getLanguage(), inData.getQuery(), inData.getSearchParameters(),
                                inData.getSearchMode());
                        if (searchMatchSource != null) {
                            collection.add(element);
                        }
                        index++;
                        // Stopping mid-page leaves index below pageListSize. The result then
                        // carries a next-page URI even when the server reports none.
                        if (collection.size() >= inData.getLimit()) {
                            break;
                        }
                    }
                }
                // Another page is fetched only while the server has more and the limit is unmet.
                // Otherwise this page's metadata becomes the basis of the result.
                if (data.getMetadata().getNextPageUri() != null && collection.size() < inData.getLimit()) {
                    offset += pageSize;
                } else {
                    routeMetadata = data.getMetadata();
                    searchMore = false;
                }
            } else {
                searchMore = false;
                error = response.getError();
                Log.e(LOG_TAG, "Got error from tanker %s", response.getError().getErrorMessage());
                break;
            }
        }
        Log.v(LOG_TAG, "Query tankers returned %d results", collection.size());
        JsonRoot data = null;
        MTGObjectExError errorObj = null;
        // Example: the limit is reached after 7 of 20 elements on the last page and the server has
        // no next page. The page size is 7, and the literal next-page string is set because 7 <
        // 20. The previous-page URI is kept only when the search did not start at offset 0.
        if (collection.size() > 0 && routeMetadata != null) {
            data = new JsonRoot(collection, museumModel);
            data.addPagingMetadata(
                    String.valueOf(routeMetadata.getPagingOffset()),
                    index,
                    inData.getOffset() > 0 ? routeMetadata.getPreviosPageUri() : null,
                    routeMetadata.getNextPageUri() != null ? routeMetadata.getNextPageUri() : (index < pageListSize ? "fake_next_page_uri" : null));
        } else if (error == null && collection.size() == 0 && routeMetadata != null) {
            // A successful scan with no matches still returns an empty list with no next page, so
            // callers see an end rather than an error.
            data = new JsonRoot(collection, museumModel);
            data.addPagingMetadata(String.valueOf(routeMetadata.getPagingOffset()),
                    index,
                    inData.getOffset() > 0 ? routeMetadata.getPreviosPageUri() : null,
                    null);
        } else {
            // Reached only after an error response, because every successful final page sets
            // routeMetadata.
            errorObj = new MTGObjectExError(error);
        }
        return new Pair<>(data, errorObj);
    }

    /**
     * Treats the collections list followed by the exhibits list as one virtual list and searches
     * it from the requested offset. Returns null unless both canisters are present and full, and
     * also when nothing matches.
     */
    private JsonRoot queryCanisters(MuseumSearchLoader.MuseumSearchLoaderInData inData) {
        if (mCollectionsCanister == null || mExhibitsCanister == null
                || !mCollectionsCanister.isFull() || !mExhibitsCanister.isFull()) {
            return null;
        }
        JsonRoot result = null;
        int offset = inData.getOffset();
        int limit = inData.getLimit();
        int collectionsOffset = 0;
        int exhibitsOffset = 0;
        IDataRoot collection = mCollectionsCanister.getData();
        int collectionsSize = collection.getListSize();

        // Example with 5 collections: offset 2 scans collections from index 2 and then exhibits
        // from 0. Offset 8 skips collections and scans exhibits from 8 - 5 = 3.
        if (collectionsSize > offset) {
            result = queryCanister(mCollectionsCanister, inData, offset, limit);
            exhibitsOffset = collectionsOffset;
        } else {
            exhibitsOffset = offset - collectionsSize;
        }

        // Exhibits fill only the matches still missing from the page. For example, 7 collection
        // matches under limit 20 leave 13 to find.
        if (result == null || result.getListSize() < limit) {
            int newLimit = result != null ? limit - result.getListSize() : limit;
            JsonRoot exhibitsResult = queryCanister(mExhibitsCanister, inData, exhibitsOffset,
                    newLimit);
            if (exhibitsResult != null) {
                // lastPageSize counts elements scanned, not matched. With a collections result it
                // is that result's page size. Otherwise it is the collections tail scanned without
                // a match, which is zero when the offset lay past the collections.
                int lastPageSize = 0;
                if (result != null) {
                    lastPageSize = result.getMetadata().getLastPageSize();
                    JsonArray data = result.getData(JsonArray.class);
                    // Exhibit matches are appended after the collection matches and wrapped in a
                    // new root that uses the collections model.
                    data.addAll(exhibitsResult.getData(JsonArray.class));
                    result = new JsonRoot(data, result.getModel());
                } else {
                    result = exhibitsResult;
                    lastPageSize = Math.max(collectionsSize - offset, 0);
                }

                //we simulate previous page too, so we have to watch for first page too
                IDataRoot.IMetadata metadata = exhibitsResult.getMetadata();
                String previousPage = metadata.getPreviosPageUri();
                // Exhibits scanned from 0 report no previous page. One is supplied whenever the
                // combined offset is past the start and collections exist.
                if (previousPage == null && collectionsSize > 0 && inData.getOffset() > 0) {
                    previousPage = "fake_previous_page_uri";
                }
                // The combined offset and combined scanned count are recorded, and the next page
                // is taken from the exhibits result.
                result.addPagingMetadata(String.valueOf(inData.getOffset()), lastPageSize + metadata.getLastPageSize(),
                        previousPage, metadata.getNextPageUri());
            }
        } else if (result.getMetadata().getNextPageUri() == null && mExhibitsCanister.getData().getListSize() > 0) {
            IDataRoot.IMetadata metadata = result.getMetadata();
            result.addPagingMetadata(String.valueOf(offset), metadata.getLastPageSize(), metadata.getPreviosPageUri(),
                    "fake_next_page_uri");
        }
        return result;
    }

    private JsonRoot queryCanister(ListDataRootCanister canister, MuseumSearchLoader.MuseumSearchLoaderInData inData,
                                   int offset, int limit) {
        if (canister == null || !canister.isFull()) {
            return null;
        }
        return readCanister(canister, inData, offset, limit);
    }

    /**
     * Scans the canister's list from offset, skips the parent object itself, and collects matches
     * up to limit. count ends as the index just past the last element examined.
     */
    @org.jetbrains.annotations.Nullable
    private JsonRoot readCanister(ListDataRootCanister canister, MuseumSearchLoader.MuseumSearchLoaderInData inData,
                                  int offset, int limit) {
        IDataRoot data = canister.getData();
        int dataSize = data.getListSize();
        if (dataSize <= offset) {
            return null;
        }
        JsonArray collection = new JsonArray();
        Model1_2 modelObject = Models.ensureModel(data.getModel(), Model1_2.class);
        int count = 0;

        int dataSources = data.getListSize();
        for (JsonElement element : data.getDataAsList(JsonElement.class)) {

            if (count >= offset) {
                IMTGObject mtgObject = modelObject.getMTGObject(element);
                if (!mtgObject.getUuid().equals(inData.getUuid())) {
                    IMuseumSearchable.SearchedValue searchMatchSource = MuseumSearchHelper.match(mtgObject, inData.getLanguage(),
                            inData.getQuery(), inData.getSearchParameters(), inData.getSearchMode());

                    if (searchMatchSource != null) {
                        collection.add(element);
                        if (collection.size() >= limit) {
                            // The break skips the increment below, so the element that filled the
                            // page is counted here.
                            count++;
                            break;
                        }
                    }
                }
            }
            count++;
        }

        if (collection.size() > 0) {
            JsonRoot dataRoot = new JsonRoot(collection, modelObject);
            String nextPageUri = null;
            String previousPageUri = null;

            // A next page is reported only when elements remain beyond count, and the page size is
            // count - offset. Example: offset 10, 30 elements, limit 2 and matches at 12 and 15
            // give count 16, page size 6 and a next page.
            if (count < dataSources) {
                nextPageUri = "fake_next_page_uri";
            }

            if (offset > 0) {
                previousPageUri = "fake_previous_page_uri";
            }

            dataRoot.addPagingMetadata(String.valueOf(offset), count - offset, previousPageUri, nextPageUri);
            return dataRoot;
        } else {
            return null;
        }
    }

    /**
     * Keeps the response delivered to the request callback so that queryTankers can read it.
     */
    private static class Callback extends RequestCallback {

        Response mResponse;

        @Override
        protected void onRequestComplete(Response response) {
            mResponse = response;
        }
    }
}
