/*
 * Runs a two-stage search screen: a query first asks the hosting activity for regions, and once
 * regions finish with no further page while guides have no data, it asks for guides with the same
 * query. The fragment holds no result data itself; the canisters live in the ISearchActivity host,
 * reached through listeners added in onActivityCreated and removed in onDestroyView. Both canister
 * listeners feed one onCanisterUpdated method that chooses between progress, an empty text, an
 * error fragment or the results list of SearchSectionedAdapter. A separate listener combines
 * consent status and ad-free purchase data to decide whether, and how, the banner ad is loaded.
 */
package travel.opas.client.ui.search;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonElement;

import java.util.ArrayList;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.IRequestable;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.retry.AErrorStrategy;
import org.tellevik.framework.utils.ConnectivityUtils;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.OutdoorQuestActivity;
import travel.opas.client.ui.OutdoorTourActivity;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.fragment.ProgressFragment;
import travel.opas.client.ui.base.widget.SearchMenuBuilder;
import travel.opas.client.ui.feature.ad.UserConsentCanister;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeCanister;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeData;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.ui.region.RegionExploreActivity;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.Log;

/**
 * Serves as the error fragment's listener, where onRefresh re-runs the current query, and as the
 * adapter's click listener, which opens the tapped guide or region.
 */
public class SearchFragment extends ProgressFragment implements SearchErrorFragment.SearchErrorFragmentListener, AListDataRootCanisterRecyclerAdapter.ItemClickListener {
    private static final String LOG_TAG = SearchFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach; every request and canister lookup goes through it,
     * so it may only be used between those two callbacks.
     */
    private ISearchActivity mSearchActivity;
    private SearchSectionedAdapter mAdapter;
    private RecyclerView mListView;

    /**
     * Object types sent with every guides request; filled once in onCreate.
     */
    private ArrayList<String> mSearchTypes;

    private MenuItem mSearchMenuItem;
    private AErrorStrategy mImageLoadErrorStrategy;
    private RecentSearchQueryAdapter mQueryAdapter;
    private GuidesCanisterListener mGuidesListener;
    private RegionsCanisterListener mRegionsListener;
    /**
     * Current query: read from the arguments on first creation, from saved state after recreation,
     * and replaced by each requestSearch.
     */
    private String mQuery;

    private SearchView mSearchView;

    private AdView mAdView;

    /**
     * Stores the query and request code under the keys onCreate reads back; no code in this class
     * reads the request code.
     */
    public static SearchFragment getInstance(String query, int requestCode) {
        SearchFragment result = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("travel.opas.client.extra.QUERY", query);
        args.putInt("travel.opas.client.extra.REQUEST", requestCode);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing here lets every later mSearchActivity call assume the host implements
        // ISearchActivity.
        if (context instanceof ISearchActivity) {
            mSearchActivity = (ISearchActivity) context;
        } else {
            throw new IllegalArgumentException("The activity must implement ISearchActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority after recreation, so a query submitted later survives
        // rotation instead of reverting to the launch query.
        if (savedInstanceState == null) {
            mQuery = getArguments().getString("travel.opas.client.extra.QUERY");
        } else {
            mQuery = savedInstanceState.getString("travel.opas.client.extra.QUERY");
        }

        mSearchTypes = new ArrayList<>(2);
        mSearchTypes.add("tour");
        mSearchTypes.add("museum");
        mSearchTypes.add("quest");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the latest query, not the launch argument, so onCreate restores what the user last
        // searched.
        outState.putString("travel.opas.client.extra.QUERY", mQuery);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onActivityCreated()");

        FragmentActivity activity = getActivity();

        // Without this, onCreateOptionsMenu would never run and no search view would appear.
        setHasOptionsMenu(true);

        // Any adapter left from an earlier call is closed before a new one replaces it.
        if (mQueryAdapter != null) {
            mQueryAdapter.close();
        }

        // The host activity's searchable configuration backs the recent-query suggestions shown in
        // the search view.
        SearchManager systemManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo info = systemManager.getSearchableInfo(activity.getComponentName());
        mQueryAdapter = new RecentSearchQueryAdapter(activity, info);

        // addCanisterListeners runs after this and uses mListView, which onViewCreated has already
        // set because it precedes onActivityCreated.
        super.onActivityCreated(savedInstanceState);

        addCanisterListeners();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            SearchManager systemManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            SearchableInfo info = systemManager.getSearchableInfo(activity.getComponentName());

            // None of the collapse options fire on submit, suggestion or focus change, so the view
            // only collapses when the user closes it, which finishes the activity. It starts
            // expanded only when the guides listener exists and the regions listener is attached
            // to its canister.
            mSearchMenuItem = new SearchMenuBuilder()
                    .searchableInfo(info)
                    .suggestionsAdapter(mQueryAdapter)
                    .collapseOnQuerySubmit(false)
                    .collapseOnSuggestionSelect(false)
                    .collapseOnFocusChange(false)
                    .maxWidth(getResources().getDimensionPixelSize(R.dimen.max_search_view_width))
                    .expandActionView(mGuidesListener != null && mRegionsListener.isAttachedToCanister())
                    .listener(mSearchViewListener)
                    .build(getActivity().getMenuInflater(), menu);


            mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
            // Puts the current query back in the field without submitting it.
            mSearchView.setQuery(mQuery, false);

            // With a query already present, focus is dropped so the field is not left in editing
            // state over the results.
            if (! TextUtils.isEmpty(mQuery)) {
                mSearchView.clearFocus();
            }

            MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, mSearchActionExpandListener);
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // Removes the expand listener set in onCreateOptionsMenu so the discarded menu item no
        // longer calls back into this fragment.
        if (mSearchMenuItem != null) {
            MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every start, so returning to the screen counts as another view.
        StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_search);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad view follows the fragment's resume and pause; it may be null when the layout has
        // no ad.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    private SearchMenuBuilder.ISearchViewListener mSearchViewListener = new SearchMenuBuilder.ISearchViewListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves SearchView to handle typing as usual; no live search runs
            // while typing.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Focus is cleared before searching so the field stops editing once the query is sent.
            if (mSearchView != null) {
                mSearchView.clearFocus();
            }

            requestSearch(query);

            // Returning false also lets SearchView run its own default submit handling.
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            // Takes the tapped suggestion's query text, shows it in the field without submitting,
            // then searches with it directly.
            String query = mQueryAdapter.getItemQuery(position);

            if (mSearchView != null) {
                mSearchView.clearFocus();
                mSearchView.setQuery(query, false);
            }

            requestSearch(query);

            return false;
        }

        @Override
        public boolean onFocusChange(View v, boolean hasFocus) {
            return false;
        }
    };

    private MenuItemCompat.OnActionExpandListener mSearchActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Returning true allows the expansion to proceed.
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Collapsing the search view closes the whole screen; returning true lets the collapse
            // proceed.
            getActivity().finish();
            return true;
        }
    };

    @Override
    public void onRefresh() {
        // Retries the current query, for example after the error fragment's retry action.
        requestSearch(mQuery);
    }

    /**
     * Creates fresh listeners and the sectioned adapter, binds the adapter to the list and
     * registers all of them with the host; the adapter receives the two IRequestable objects so it
     * can ask the host for regions or guides with the current query.
     */
    private void addCanisterListeners() {
        mRegionsListener = new RegionsCanisterListener();
        mGuidesListener = new GuidesCanisterListener();

        // Kept when it already exists; onDestroyView destroys it and sets it to null so the next
        // view builds a new one.
        if (mImageLoadErrorStrategy == null) {
            mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());
        }

        mAdapter = new SearchSectionedAdapter(getActivity(), mSearchActivity.getRegionsPager(), mSearchActivity.getGuidesPager(), mRegionsRequestable, mGuidesRequestable, mImageLoadErrorStrategy, this);

        mListView.setAdapter(mAdapter);

        mSearchActivity.addRegionsCanisterListener(mRegionsListener);
        mAdapter.registerCanisterListeners(mSearchActivity);
        mSearchActivity.addGuidesCanisterListener(mGuidesListener);

        // Check should we send request
        if (!TextUtils.isEmpty(mQuery) && (mSearchActivity.isRegionsCanisterInvalidated() || !mQuery.equals(mSearchActivity.getQuery()))) {
            // Runs only for a non-empty query when the host's regions canister is invalidated or
            // holds results for another query, so returning to the screen with the same query
            // reuses loaded data. Example: host query "park" and mQuery "park" with a valid
            // canister sends nothing; mQuery "zoo" sends a request. Only this path saves the query
            // to recent suggestions and reports it to statistics.
            mSearchActivity.requestRegions(mQuery, 0, 20);
            // DATABASE_MODE_QUERIES stores only the query text, which is why saveRecentQuery gets
            // null as the second line.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity().getApplicationContext(), getActivity().getString(R.string.suggestion_provider_authority), SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            suggestions.saveRecentQuery(mQuery, null);
            StatisticHelper.onServerSearch(getActivity(), mQuery);
        }
        // One consent listener is registered with both the consent and ad-free canisters, because
        // its ad decision needs a value from each.
        mSearchActivity.addUserConsentCanisterListener(mUserConsentListener);
        mSearchActivity.addAdFreeNudgeDataListener(mUserConsentListener);
    }

    private void removeCanisterListeners() {
        // Mirrors addCanisterListeners so the host holds no listener pointing at a destroyed view.
        mSearchActivity.removeRegionsCanisterListener(mRegionsListener);
        mSearchActivity.removeGuidesCanisterListener(mGuidesListener);
        mSearchActivity.removeUserConsentListener(mUserConsentListener);
        mSearchActivity.removeAddFreeNudgeDataListener(mUserConsentListener);

        // The adapter's own listeners are removed only if addCanisterListeners created it.
        if (mAdapter != null) {
            mAdapter.unregisterCanisterListeners(mSearchActivity);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }

        // The adapter is closed and dropped here; onActivityCreated builds a new one for the next
        // view.
        mQueryAdapter.close();
        mQueryAdapter = null;
        mSearchMenuItem = null;
        mSearchView = null;

        if (mAdView != null) {
            // The ad is destroyed before its listener is cleared and the reference dropped.
            mAdView.destroy();
            mAdView.setAdListener(null);
            mAdView = null;
        }

        // Listeners are removed last, after the view references are cleared.
        removeCanisterListeners();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mSearchActivity = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Inflates the results layout and shows it at once; later loads hide it again with
        // setContentShown(false) while progress is displayed.
        setContentView(R.layout.fragment_search_mtgobjects);
        setContentShown(true);
        mListView = (RecyclerView) view.findViewById(android.R.id.list);
        // The ad view may be missing from the layout, which is why each use of mAdView checks it
        // for null.
        mAdView = (AdView) view.findViewById(R.id.advert);
        if (mAdView != null) {
            Context context = view.getContext();
            Context applicationContext = context.getApplicationContext();
            // Ad events are reported to statistics together with the search screen's ad unit id.
            mAdView.setAdListener(new StatisticHelper.StatisticAdListener(applicationContext, applicationContext.getString(R.string.ad_mob_search_unit_id)));
        }
        // Column count comes from resources, so it can differ per screen size.
        final int columnsNumber = getActivity().getResources().getInteger(R.integer.tours_museums_grid_num_columns);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnsNumber, LinearLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Regular items take one column and all other rows span the full width. Example:
                // with 2 columns, a section header spans 2 while two tours share one row.
                return (mAdapter != null && mAdapter.isRegularItem(position)) ? 1 : columnsNumber;
            }
        });
        mListView.setLayoutManager(layoutManager);
        getActivity().setTitle(null);
    }

    /**
     * Each new search invalidates the host's canisters and asks for the first 20 regions; guides
     * are not requested here but follow from RegionsCanisterListener once regions finish.
     */
    private void requestSearch(String query) {
        mQuery = query;
        mSearchActivity.invalidateCanisters();
        mSearchActivity.requestRegions(query, 0, 20);
    }

    /**
     * Called by both canister listeners, and always re-reads both canisters from the host whatever
     * canister changed. A canister counts as empty only when settled, not invalidated and not
     * loading, and it has no data or a list of size zero.
     */
    private void onCanisterUpdated(ICanister canister) {
        Canister guidesCanister = (ListDataRootCanister) mSearchActivity.getGuidesCanister();
        Canister regionsCanister = (ListDataRootCanister) mSearchActivity.getRegionsCanister();

        boolean regionsEmpty = ! regionsCanister.isInvalidated() && ! regionsCanister.isLoading() && (!regionsCanister.hasData() || ((IDataRoot) regionsCanister.getData()).getListSize() == 0);
        boolean guidesEmpty = !guidesCanister.isInvalidated() && ! guidesCanister.isLoading() && (!guidesCanister.hasData() || ((IDataRoot) guidesCanister.getData()).getListSize() == 0);

        // Taken when the host has a query but no region data and the regions listener's token is
        // 0; progress is shown and a regions request is sent unless one is already loading.
        if (regionsCanister.getData() == null && ! TextUtils.isEmpty(mSearchActivity.getQuery()) && mRegionsListener.getToken() == 0) { // There were no active search request
            if (! regionsCanister.isLoading()) { // There are no loading
                setContentShown(false);
                mSearchActivity.requestRegions(mSearchActivity.getQuery(), 0, 20);
            }
        } else if (regionsEmpty && (regionsCanister.hasError() || guidesEmpty)) {
            // Reached when regions are settled and empty and either regions failed or guides are
            // empty too. Example: both settled with 0 items and no errors gives the no-results
            // text; a regions error gives the error fragment.
            boolean showError = regionsCanister.hasError() || guidesCanister.hasError();
            // A regions error is preferred over a guides error when both exist.
            MTGObjectExError error =  (MTGObjectExError) (regionsCanister.hasError() ? regionsCanister.getError() : guidesCanister.getError());

            // An error reported by the guides canister's own update never shows the error
            // fragment; such updates fall through to the no-results text.
            if (guidesCanister == canister && guidesCanister.hasError()) {
                // Error source 3: retry the search with the default location
                if (3 == error.getErrorSource()) {
                    // Posted to the list rather than run inline, so canisters are invalidated and
                    // re-requested after the current listener callback has returned.
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mSearchActivity.setGuidesSearchLocation(LocationUtils.createDefaultLocation());
                            requestSearch(mSearchActivity.getQuery());
                        }
                    });
                }
                showError = false;
            }

            if (showError) {
                setContentEmpty(false, true);

                // The error fragment's mode is derived from the error, and this fragment is set as
                // its listener.
                SearchErrorFragment fragment = SearchErrorFragment.getInstance(SearchErrorFragment.mtgObjectErrorToUIMode(error));
                fragment.setListener(this);
                setErrorFragment(getFragmentManager(), fragment);
                setContentShown(true);
            } else {
                // The empty text names the host's query, formatted into no_result_found.
                setEmptyText(String.format(getActivity().getString(R.string.no_result_found), mSearchActivity.getQuery()));
                setContentEmpty(true);
                setContentShown(true);
            }
        } else if ((regionsCanister.hasData() && ((IDataRoot) regionsCanister.getData()).getListSize() > 0) || (guidesCanister.hasData() && ((IDataRoot) guidesCanister.getData()).getListSize() > 0)) {
            // When either canister holds at least one item the list is shown; if no branch
            // matches, such as regions still loading, the current view state is kept.
            setContentEmpty(false);
            setContentShown(true);
        }
    }

    @Override
    public boolean onItemClick(int position) {
        // Positions that are not regular items, such as headers, report the click as unhandled.
        if (mAdapter.isRegularItem(position)) {
            Object object = mAdapter.getItemAtPosition(position);
            // The adapter holds raw JSON items; its model turns one into an IMTGObject.
            IMTGObject mtgObject = mAdapter.getModel().getMTGObject((JsonElement) object);

            if (mAdapter.isGuideItem(position)) {
                // A guide without content opens nothing, though the click is still reported as
                // handled.
                IContent content = mtgObject.getFirstContent();
                if (content != null) {
                    // Checked in the order museum, quest, tour; a museum opens by uuid and content
                    // language, quests and tours by their first content's URI.
                    if (mtgObject.isMuseum()) {
                        startActivity(MuseumActivity.getLaunchIntent(getActivity(), mtgObject.getUuid(), content.getLanguage(), true));
                    } else if (mtgObject.isQuest()) {
                        startActivity(OutdoorQuestActivity.getLaunchIntent(getActivity(), mtgObject.getFirstContent().getUri()));
                    } else if (mtgObject.isTour()) {
                        startActivity(OutdoorTourActivity.getLaunchIntent(getActivity(), mtgObject.getFirstContent().getUri()));
                    } else {
                        Log.e(LOG_TAG, "The object is not a museum or a tour or a quest");
                    }
                }
            } else if (mAdapter.isRegionItem(position)) {
                // Opening a region also finishes the search screen, while opening a guide keeps it
                // beneath the new screen.
                startActivity(RegionExploreActivity.getLaunchIntent(getActivity(), IMTGObjectUtils.createRegionData(getContext(), mtgObject)));
                getActivity().finish();
            } else {
                throw new RuntimeException("Found an mtgobject which is neither guide nor region at position " + position);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Long clicks are never handled.
        return false;
    }

    /**
     * Besides forwarding updates, tracks whether it is attached to its canister, which
     * onCreateOptionsMenu reads to decide whether the search view starts expanded.
     */
    private class RegionsCanisterListener extends SimpleCanisterListener {
        private boolean mIsAttached;

        public RegionsCanisterListener() {
            super(false);
        }

        public boolean isAttachedToCanister() {
            return mIsAttached;
        }

        @Override
        public void onAttachedToCanister(ICanister canister) {
            super.onAttachedToCanister(canister);
            mIsAttached = true;
        }

        @Override
        public void onCanisterLoading(ICanister canister, boolean isLoading, Bundle extra) {
            super.onCanisterLoading(canister, isLoading, extra);
            // Progress replaces the list only when a canister loads while invalidated, as after
            // requestSearch; loading into a canister with valid data leaves the list visible.
            if (isLoading && canister.isInvalidated()) {
                setContentShown(false);
            }
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long updateId, Bundle extra) {
            super.onCanisterUpdated(canister, updateId, extra);
            SearchFragment.this.onCanisterUpdated(canister);
            ListDataRootCanister regionsCanister = (ListDataRootCanister) canister;
            // Guides are requested only after regions succeed with no further page and while the
            // guides canister has no data. Example: regions returning every result on one page,
            // with no guides loaded, start a 20-item guides request for tour, museum and quest.
            if (! canister.hasError() && !regionsCanister.hasNextPage() && !mSearchActivity.getGuidesCanister().hasData()) {
                mSearchActivity.requestGuides(mQuery, mSearchTypes, 0, 20);
            }
        }

        @Override
        public void onDetachFromCanister(ICanister canister) {
            super.onDetachFromCanister(canister);
            mIsAttached = false;
        }
    }

    /**
     * Always asks for the first 20 regions of the current query, ignoring the options bundle;
     * isRequestInProgress always reports false.
     */
    private IRequestable mRegionsRequestable = new IRequestable() {
        @Override
        public void request(Bundle options) {
            mSearchActivity.requestRegions(mQuery, 0, 20);
        }

        @Override
        public void cancelRequest() {
        }

        @Override
        public boolean isRequestInProgress() {
            return false;
        }
    };

    /**
     * Always asks for the first 20 guides of the current query with mSearchTypes, ignoring the
     * options bundle.
     */
    private IRequestable mGuidesRequestable = new IRequestable() {
        @Override
        public void request(Bundle options) {
            mSearchActivity.requestGuides(mQuery, mSearchTypes, 0, 20);
        }

        @Override
        public void cancelRequest() {
        }

        @Override
        public boolean isRequestInProgress() {
            return false;
        }
    };

    /**
     * Unlike the regions listener, runs the shared handler before super and then rebuilds the
     * options menu.
     */
    private class GuidesCanisterListener extends SimpleCanisterListener {
        public GuidesCanisterListener() {
            super(false);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long updateId, Bundle extra) {
            SearchFragment.this.onCanisterUpdated(canister);
            super.onCanisterUpdated(canister, updateId, extra);

            // Rebuilding the menu makes onCreateOptionsMenu run again, re-evaluating whether the
            // search view starts expanded.
            getActivity().supportInvalidateOptionsMenu();
        }
    }
    /**
     * Keeps the latest value from each of the two canisters; no ad decision is made until both a
     * consent status and ad-free data have arrived.
     */
    private final SimpleCanisterListener mUserConsentListener = new SimpleCanisterListener(true) {

        private ConsentStatus status = null;
        private AdFreeNudgeData adFreeNudgeData = null;

        @Override
        public void onCanisterUpdated(ICanister canister, long updateId, Bundle extra) {
            super.onCanisterUpdated(canister, updateId, extra);

            if (canister instanceof UserConsentCanister) {
                status = ((UserConsentCanister) canister).getData();
            } else if (canister instanceof AdFreeNudgeCanister) {
                adFreeNudgeData = ((AdFreeNudgeCanister) canister).getData();
            }
            // The context can be null once the fragment is detached; then the connectivity check
            // is skipped and the consent status decides.
            Context context = getContext();
            if (mAdView != null && status != null && adFreeNudgeData != null) {
                // Checked in order: a purchase hides the ad, being offline hides it, and only then
                // does consent choose the request. Example: no purchase, online, NON_PERSONALIZED
                // loads an ad flagged as non-personalized.
                if (adFreeNudgeData.mHasPurchase) {
                    mAdView.setVisibility(View.GONE);
                } else if (context != null && !ConnectivityUtils.isOnline(context)) {
                    mAdView.setVisibility(View.GONE);
                } else {
                    switch (status) {
                        case PERSONALIZED: {
                            mAdView.setVisibility(View.VISIBLE);
                            AdRequest adRequest = new AdRequest.Builder()
                                    .build();
                            mAdView.loadAd(adRequest);
                            break;
                        }
                        case NON_PERSONALIZED: {
                            mAdView.setVisibility(View.VISIBLE);
                            Bundle extras = new Bundle();
                            // The npa extra passed to the AdMob adapter asks for non-personalized
                            // ads.
                            extras.putString("npa", "1");
                            AdRequest adRequest = new AdRequest.Builder()
                                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                    .build();
                            mAdView.loadAd(adRequest);
                            break;
                        }
                        // With unknown consent the ad stays hidden and no request is made.
                        case UNKNOWN: {
                            mAdView.setVisibility(View.GONE);
                            break;
                        }
                        // Any other status leaves the ad's visibility unchanged.
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    };
}
