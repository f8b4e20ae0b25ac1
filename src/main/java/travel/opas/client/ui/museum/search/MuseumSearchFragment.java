/*
 * Shows the full result list for a museum search and lets the user refine the query or pick a
 * result. The query comes from saved state or the factory arguments. addCanisterListeners asks the
 * museum activity to search, refetching only when the activity's search canister holds a different
 * search, and registers the list adapter, the state listener and the suggestions adapter.
 * removeCanisterListeners unregisters all three. mSearchCanisterListener turns canister events
 * into loading, empty, content or error views. The action bar search view either submits a new
 * query or opens a suggestion, and tapping a result opens a playlist.
 */
package travel.opas.client.ui.museum.search;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.google.gson.JsonElement;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.adapter.AListDataRootCanisterAdapter;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.AErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.data.museum.search.IMuseumSearchable;
import travel.opas.client.data.museum.search.IMuseumSearchable.SearchMode;
import travel.opas.client.data.museum.search.IMuseumSearchable.SearchParameter;
import travel.opas.client.data.museum.search.MuseumSearchHelper;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.widget.SearchMenuBuilder;
import travel.opas.client.ui.base.widget.network_image.INetworkImage;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.error.MTGObjectErrorFragment;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.AMuseumProgressFragment;
import travel.opas.client.util.Log;

public class MuseumSearchFragment extends AMuseumProgressFragment implements AdapterView.OnItemClickListener, MTGObjectErrorFragment.IMTGObjectErrorFragmentListener {

    private final static String LOG_TAG = MuseumSearchFragment.class.getSimpleName();
    /**
     * The same key is used for the factory arguments and for saved state, so onCreate can read the
     * query from either one.
     */
    private static final String BUNDLE_FIELD_SEARCH_QUERY = MuseumSearchFragment.class.getCanonicalName() + "#BUNDLE_FIELD_SEARCH_QUERY";
    /**
     * Last state applied by syncState. addCanisterListeners resets it to STATE_UNKNOWN, so the
     * next reported state is applied even if it equals the one shown before the listeners were
     * removed.
     */
    private int mState = STATE_UNKNOWN;
    private ListView mListView;
    private MenuItem mSearchMenuItem;
    private String mQuery;
    /**
     * Filled in onCreate with location number and title, the same two fields the suggestions
     * adapter uses. shouldInvalidateCanister compares it with the canister's parameters without
     * regard to order.
     */
    private List<IMuseumSearchable.SearchParameter> mSearchParameters;
    private IMuseumSearchable.SearchMode mSearchMode = IMuseumSearchable.SearchMode.MATCH_PARTIAL;

    /**
     * Created lazily in addCanisterListeners and closed in onDestroyView. configureSearchView
     * hands it to the search view.
     */
    private MuseumSearchSuggestionsAdapter mSuggestionsAdapter;
    /**
     * Set to null in onDestroyView, so onCreateContentView builds a new adapter for each new view
     * and reuses it only when the field is still set.
     */
    private CanisterAdapter mListAdapter;
    private AErrorStrategy mImageLoadErrorStrategy;

    /**
     * Factory method for MuseumSearchFragment.
     *
     * @param query Search query.
     * @return A new instance of fragment MuseumSearchFragment.
     */
    public static MuseumSearchFragment getInstance(final String query) {
        // The query travels in the arguments Bundle rather than a constructor parameter, because
        // arguments are restored when the system recreates the fragment.
        MuseumSearchFragment fragment = new MuseumSearchFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_FIELD_SEARCH_QUERY, query);
        fragment.setArguments(args);
        return fragment;
    }

    public MuseumSearchFragment() {
        super();
        // Required empty public constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();

        // Saved state wins over the arguments, so a query submitted in the search view (which
        // replaces mQuery) survives recreation instead of reverting to the query the fragment was
        // opened with.
        if (savedInstanceState != null) {
            mQuery = savedInstanceState.getString(BUNDLE_FIELD_SEARCH_QUERY);
        } else if (args != null) {
            mQuery = args.getString(BUNDLE_FIELD_SEARCH_QUERY);
        }

        // Location number and title are both searched, which lets onItemClick tell a number hit
        // from a title hit.
        mSearchParameters = new LinkedList<>();
        mSearchParameters.add(IMuseumSearchable.SearchParameter.LOCATION_NUMBER);
        mSearchParameters.add(IMuseumSearchable.SearchParameter.TITLE);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint ("InflateParams")
    @Override
    protected View onCreateContentView(final LayoutInflater inflater, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_museum_search_list, null, false);

        // Set the adapter
        mListView = (ListView) view.findViewById(android.R.id.list);

        // create error strategy (generic error logic)
        if (mImageLoadErrorStrategy == null) {
            // The strategy must exist before the adapter below is built, because the
            // CanisterAdapter constructor passes mImageLoadErrorStrategy to its superclass.
            mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());
        }

        if (mListAdapter == null) {
            mListAdapter = new CanisterAdapter();
        }

        // The fragment is the click listener, and onItemClick maps the clicked position back to an
        // adapter item.
        mListView.setAdapter(mListAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        // Makes the action bar transparent, colours its items with the primary colour and shows
        // the current query as the title.
        mActionBarView.setBackgroundAlpha(0);
        mActionBarView.setItemsColor(getActivity().getResources().getColor(R.color.primary));
        mActionBarView.setTitle(mQuery);
        mActionBarView.setShowTitle(true);

        // Builds the search menu item from the current query and suggestions adapter, so the menu
        // should be created after addCanisterListeners has created the adapter.
        configureSearchView(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();

        StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_museum_search);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops references tied to the destroyed view. Closing the suggestions adapter also
        // cancels its pending suggestion request.
        mListView = null;
        mListAdapter = null;
        mSearchMenuItem = null;
        if (mSuggestionsAdapter != null) {
            mSuggestionsAdapter.close();
            mSuggestionsAdapter = null;
        }
        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores mQuery, which may differ from the factory argument after onQueryTextSubmit.
        outState.putString(BUNDLE_FIELD_SEARCH_QUERY, mQuery);
    }

    @Override
    protected void addCanisterListeners() {
        // add listeners
        mState = STATE_UNKNOWN;

        // The suggestions adapter survives a stop and start, so it is created only once per view.
        if (mSuggestionsAdapter == null) {
            mSuggestionsAdapter = new MuseumSearchSuggestionsAdapter(mMuseumActivity, getActivity(), R.layout.list_item_museum_search_suggestion);
        }

        // Start request.
        MuseumCanisterFragment.MuseumSearchCanister canister = (MuseumCanisterFragment.MuseumSearchCanister) mMuseumActivity.getMuseumSearchCanister();

        // Invalidate the canister if the search differs from the loaded one.
        mMuseumActivity.requestSearch(mQuery, mSearchParameters, mSearchMode, 0, 20, shouldInvalidateCanister(canister));
        // The request goes out before the listeners are added. The list adapter receives the
        // result rows, mSearchCanisterListener switches the view state, and the suggestions
        // adapter listens to the separate suggestions canister.
        mMuseumActivity.addSearchCanisterListener(mListAdapter);
        mMuseumActivity.addSearchCanisterListener(mSearchCanisterListener);
        mMuseumActivity.addSearchSuggestCanisterListener(mSuggestionsAdapter);
    }

    @Override
    protected void removeCanisterListeners() {
        // Mirrors addCanisterListeners one for one, so no fragment object stays registered with
        // the activity's canisters once listening stops.
        mMuseumActivity.removeSearchCanisterListener(mListAdapter);
        mMuseumActivity.removeSearchCanisterListener(mSearchCanisterListener);
        mMuseumActivity.removeSearchSuggestCanisterListener(mSuggestionsAdapter);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        // xxx use adapter method instead
        Model1_2 model = Models.ensureModel(mListAdapter.getDataModel(), Model1_2.class);
        // ListView positions count header rows and adapter indices do not. For example, a click at
        // position 3 with one header reads adapter item 2.
        JsonElement jsonObject = mListAdapter.getItemAs(JsonElement.class, position - mListView.getHeaderViewsCount());

        IMTGObject MTGObject = model.getMTGObject(jsonObject);

        String playActivationType = "Search";

        // Asks which search field the object matched for the current query. A location-number hit
        // is reported as a "Numpad" activation and every other outcome as "Search".
        IMuseumSearchable.SearchParameter matchedParameter = MuseumSearchHelper.match(MTGObject, mMuseumActivity.getMuseumLanguage(), mQuery, mSearchParameters, mSearchMode);
        if (matchedParameter == IMuseumSearchable.SearchParameter.LOCATION_NUMBER) {
            playActivationType = "Numpad";
        }

        // An exhibit opens the museum's playlist starting at that exhibit, and a collection opens
        // its own playlist with no start item. Objects of any other type are ignored.
        if (MTGObject.isExhibit()) {
            mMuseumActivity.showPlayList(mMuseumActivity.getMuseumUUID(), MTGObject.getUuid(), playActivationType, true);
        } else if (MTGObject.isCollection()) {
            mMuseumActivity.showPlayList(MTGObject.getUuid(), null, playActivationType, true);
        }
    }

    @Override
    public void onRefresh() {

        // resend the search request.
        mMuseumActivity.requestSearch(mQuery, mSearchParameters, mSearchMode, 0, 20, true);
    }

    /**
     * True when the canister's last search differs in query, parameter set or mode. For example, a
     * canister that searched "12" with TITLE only fails the second containsAll against
     * LOCATION_NUMBER plus TITLE, so requestSearch refetches instead of reusing stale rows.
     */
    private boolean shouldInvalidateCanister(final MuseumCanisterFragment.MuseumSearchCanister canister) {
        if (!mQuery.equals(canister.getQuery())) {
            return true;
        }

        List<IMuseumSearchable.SearchParameter> canisterParameters = canister.getSearchParameters();

        // Checking containsAll in both directions compares the lists as sets, so [TITLE,
        // LOCATION_NUMBER] equals [LOCATION_NUMBER, TITLE] and repeated entries make no
        // difference.
        if (!mSearchParameters.containsAll(canisterParameters) || !canisterParameters.containsAll(mSearchParameters)) {
            return true;
        }

        if (mSearchMode != canister.getSearchMode()) {
            return true;
        }

        return false;
    }

    // Search view configuration
    private void configureSearchView(final Menu menu, final MenuInflater inflater) {
        // The hosting activity's searchable configuration is looked up through SearchManager and
        // passed to the builder along with the adapter, query and listener.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());

        mSearchMenuItem = new SearchMenuBuilder().searchableInfo(searchableInfo).suggestionsAdapter(mSuggestionsAdapter).query(mQuery).listener(mSearchViewListener).build(inflater, menu);
    }

    private final SearchMenuBuilder.ISearchViewListener mSearchViewListener = new SearchMenuBuilder.ISearchViewListener() {

        @Override
        public boolean onFocusChange(final View view, final boolean hasFocus) {
            // When the field gains focus it is refilled with the current query without submitting
            // it, so the user edits the active search instead of an empty box.
            if (hasFocus && mSearchMenuItem != null) {
                ((SearchView) MenuItemCompat.getActionView(mSearchMenuItem)).setQuery(mQuery, false);
            }
            return false;
        }

        @Override
        public boolean onSuggestionClick(final int position) {
            // A suggestion of type "collection" opens that collection's playlist. Every other type
            // is treated as an exhibit inside the current museum.
            if (mSuggestionsAdapter.getItemType(position).equals("collection")) {
                mMuseumActivity.showPlayList(mSuggestionsAdapter.getItemUuid(position), null, mSuggestionsAdapter.getPlayActivationType(position), true);
            } else {
                mMuseumActivity.showPlayList(mMuseumActivity.getMuseumUUID(), mSuggestionsAdapter.getItemUuid(position), mSuggestionsAdapter.getPlayActivationType(position), true);
            }
            MenuItemCompat.collapseActionView(mSearchMenuItem);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(final String query) {
            // Collapses the search view, adopts the text as the current query and title, and
            // forces a fresh fetch. mSearchCanisterListener updates the list state when the result
            // arrives.
            MenuItemCompat.collapseActionView(mSearchMenuItem);
            mQuery = query;
            mActionBarView.setTitle(query);
            mMuseumActivity.requestSearch(query, mSearchParameters, mSearchMode, 0, 20, true); // invalidate the canister.
            return true;
        }

        @Override
        public boolean onQueryTextChange(final String newText) {
            // The adapter is null between onDestroyView and the next addCanisterListeners, and
            // then the text change is reported as not handled.
            if (mSuggestionsAdapter != null) {
                mSuggestionsAdapter.query(newText);
                return true;
            }
            return false;
        }
    };

    // STATES

    public void setState(final int state) {
        // Only real transitions reach syncState, so repeated updates with the same outcome do not
        // toggle the content views again.
        if (mState != state) {
            syncState(state);
        }
    }

    private void syncState(final int state) {
        // STATE_ERROR and STATE_UNKNOWN change no views here, because the error view is shown by
        // showError before setState. mState is still recorded for every state.
        switch (state) {
        case STATE_CONTENT:
            setContentEmpty(false);
            setContentShown(true);
            break;

        case STATE_EMPTY:
            setContentEmpty(true);
            setContentShown(true);
            break;

        case STATE_LOADING:
            setContentShown(false);
            break;

        }
        mState = state;
    }

    /**
     * Translates search-canister events into the fragment's view states.
     */
    private SimpleCanisterListener mSearchCanisterListener = new SimpleCanisterListener(false) {

        @Override
        public void onCanisterLoading(ICanister canister, boolean inProgress, Bundle fetchExtras) {
            super.onCanisterLoading(canister, inProgress, fetchExtras);
            // The spinner replaces the list only when a load is in progress and either the
            // canister was invalidated or an error is showing. A load on a valid canister with no
            // error keeps the current rows visible.
            if (inProgress && (canister.isInvalidated() || isContentError())) {
                setState(STATE_LOADING);
            }
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            MuseumCanisterFragment.MuseumSearchCanister museumSearchCanister = (MuseumCanisterFragment.MuseumSearchCanister) canister;
            // An error takes priority over everything else. Null data and zero items both count as
            // empty; for example, a search for "xyz" with no hits shows no_result_found formatted
            // with "xyz".
            if (museumSearchCanister.getError() != null) {
                Log.e(LOG_TAG, "Museum search canister returned error: %s", museumSearchCanister.getError());
                showError(museumSearchCanister.getError());
                setState(STATE_ERROR);
            } else if (museumSearchCanister.getData() == null || museumSearchCanister.getData().getListSize() == 0) {
                setEmptyText(String.format(getActivity().getString(R.string.no_result_found), museumSearchCanister.getQuery()));
                setState(STATE_EMPTY);
            } else {
                setState(STATE_CONTENT);
            }
        };

    };
    /**
     * View states tracked in mState. STATE_UNKNOWN is only the reset value and has no case in
     * syncState.
     */
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_EMPTY = 2;
    private static final int STATE_CONTENT = 3;
    private static final int STATE_ERROR = 4;

    private class CanisterAdapter extends AListDataRootCanisterAdapter<MuseumCanisterFragment.MuseumSearchCanister> {

        public CanisterAdapter() {
            // Rows come from the activity's search pager, loading rows use list_item_loading, and
            // thumbnails share the fragment's image error strategy.
            super(getActivity(), 1, mMuseumActivity.getMuseumSearchPager(), R.layout.list_item_loading, false, mImageLoadErrorStrategy);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // The base adapter returns a view only for its loading row. Null means a data row that
            // is built below.
            View view = super.getView(position, convertView, parent);

            if (view != null) {
                // it's a loading item
                return view;
            }

            ViewHolder holder = null;

            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // Inflates a new exhibit row when nothing was recycled or the recycled view carries no
            // holder tag.
            if (holder == null) {
                holder = new ViewHolder();
                view = mLayoutInflater.inflate(R.layout.list_item_museum_exhibit, parent, false);

                holder.icon = (INetworkImage) view.findViewById(android.R.id.icon);
                holder.icon.setErrorStrategy(this.getImageErrorStrategy());
                holder.title = (TextView) view.findViewById(android.R.id.title);

                view.setTag(holder);
            }

            String thumbnailUuid = null;
            MuseumCanisterFragment.MuseumSearchCanister canister = getAdapterData();

            // xxx use adapter getter instead
            Model1_2 model = Models.ensureModel(canister.getData().getModel(), Model1_2.class);
            JsonElement jsonObject = getItemAs(JsonElement.class, position);

            // When the object has a location, the title is prefixed with its number through
            // museum_exhibit_title_format_string and parsed as HTML. Otherwise the plain title is
            // shown.
            IMTGObject MTGObject = model.getMTGObject(jsonObject);

            // Content is read in the canister's parent language, and a null result skips both the
            // title and the thumbnail lookup.
            IContent content = MTGObject.getContent(canister.getParentLanguage());

            if (content != null) {
                ILocation location = MTGObject.getLocation();
                CharSequence contentTitle;

                if (location != null) {
                    contentTitle = Html.fromHtml(mContext.getString(R.string.museum_exhibit_title_format_string, location.getNumber(), content.getTitle()));
                } else {
                    contentTitle = content.getTitle();
                }

                holder.title.setText(contentTitle);

                IMedia thumbnail = content.getFirstImage();

                if (thumbnail != null) {
                    thumbnailUuid = thumbnail.getUuid();
                }
            }

            IContentProvider cp = MTGObject.getContentProvider();

            // A thumbnail is requested only when both the image and its content provider are
            // known, because the image path needs both UUIDs. Otherwise a recycled row is cleared.
            if (cp != null && thumbnailUuid != null) {
                holder.icon.setImagePath(new NetworkImagePath(thumbnailUuid, cp.getUuid()), 2);
            } else {
                holder.icon.setImagePath(null, 0);
            }

            return view;
        }

        /**
         * Caches the row's views in the view tag so recycled rows skip findViewById.
         */
        final class ViewHolder {
            INetworkImage icon;
            TextView title;
        }

    }

}
