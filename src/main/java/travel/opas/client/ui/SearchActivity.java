/*
 * Runs a search screen with one UI feature hosting SearchFragment and four canister fragments:
 * guides search, regions search, ad-free and user consent. The query comes from the launching
 * intent. A later intent delivered to onNewIntent replaces it, invalidates both search canisters
 * and rebuilds the fragment. The fragment drives the searches through ISearchActivity:
 * requestGuides and requestRegions rebuild the filter, set query, offset and limit on the matching
 * SearchCanisterFragment, then request data. Queries are saved as recent suggestions, and server
 * searches are reported to statistics.
 */
package travel.opas.client.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.location.Location;
import android.provider.SearchRecentSuggestions;
import android.speech.RecognizerIntent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.filter.Filter;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;

import travel.opas.client.R;
import travel.opas.client.data.search.SearchCanisterFragment;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.feature.ad.UserConsentCanisterFragment;
import travel.opas.client.ui.feature.ad_free.AdFreeCanisterFragment;
import travel.opas.client.ui.search.ISearchActivity;
import travel.opas.client.ui.search.SearchFragment;
import travel.opas.client.util.PreferencesHelper;

public class SearchActivity extends ABaseUiFeatureFragmentActivity implements ISearchActivity {

    private class MainFeature extends AUiFeatureOneFragment {

        public MainFeature() {
            super( 12 );
        }

        @Override
        public Fragment createFragment() {
            final Intent intent = SearchActivity.this.getIntent();
            // A typed search puts its text in SearchManager.QUERY. When that is absent but
            // RecognizerIntent.EXTRA_RESULTS is present, the first recognition result becomes the
            // query. Only a typed query is saved to recent suggestions here. With neither extra,
            // SearchFragment receives a null query.
            String query = intent.getStringExtra( SearchManager.QUERY );
            if( query == null && intent.hasExtra( RecognizerIntent.EXTRA_RESULTS ) ) {
                final ArrayList<String> results = intent.getStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS );
                query = results.get( 0 );
            }
            else if( query != null )
                saveRecentQuery( query, null );

            return SearchFragment.getInstance( query, 3 );
        }

        @Override
        public String getFragmentTag() {
            return "search_fragment";
        }
    }

    public static Intent getLaunchIntent(final Context context) {
        return new Intent( context, SearchActivity.class );
    }

    /**
     * Created lazily by saveRecentQuery on first use and reused afterwards.
     */
    private SearchRecentSuggestions mRecentSuggestions;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent( intent );
        // Replacing the stored intent first is required: createFragment reads getIntent(), so
        // without this the rebuilt fragment would see the previous query.
        setIntent( intent );
        // The previous query's results are dropped, as SearchFragment's own search does, so the
        // new fragment requests the regions and then the guides for the new query.
        invalidateCanisters();
        // recreate the fragment so it picks up the new intent
        MainFeature mainFeature = (MainFeature) findFeature( 12 );
        mainFeature.resetFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        StatisticHelper.sendScreenView( this, R.string.ga_screen_search );
    }
    @Override
    protected void requestUiFeatures( final List<IUiFeature> requestedFeatures ) {
        requestedFeatures.add( new MainFeature() );
    }

    @Override
    protected String[] getCanisterFragmentTags() {
        // Each tag here must match a branch in createCanisterFragment, which returns null for an
        // unknown tag. The guides and regions tags are also what the pager, listener and lookup
        // methods below use.
        return new String[] { "guides_search_canister_fragment", "regions_search_canister_fragment",
                "ad_free_canister_fragment", "user_consent_canister_fragment" };
    }

    @Override
    protected ICanisterFragment createCanisterFragment(String tag) {
        if( "guides_search_canister_fragment".equals( tag ) ) {
            // The initial canisters read only SearchManager.QUERY, so a voice-only launch creates
            // them with a null query. Later queries reach them through requestSearch.
            final String query =  getIntent().getStringExtra( SearchManager.QUERY );
            final List<String> types = new ArrayList<String>(2);
            // Both search branches run these two calls before creating a Filter, so either
            // canister can be created first.
            Models.mInstance.ensureInitialized();
            Models.ensureModelDefault( Model1_2.class );
            types.add( "museum" );
            types.add( "tour" );
            final Filter filter = new Filter();
            filter.setTypeFilter( types ).setLanguageFilter( Arrays.asList( PreferencesHelper.getInstance(this).getLanguages() ) );
            // Guides cover the museum and tour types in the preferred languages, with downloads,
            // purchases and location enabled. The regions branch below uses city and country,
            // without downloads or purchases, and with location turned off.
            return new SearchCanisterFragment.Builder().enableDownloads().enablePurchases().setQuery( query ).setFilter( filter ).useLocation( true ).build();
        }
        else if( "regions_search_canister_fragment".equals( tag ) ) {
            final String query =  getIntent().getStringExtra( SearchManager.QUERY );
            final List<String> types = new ArrayList<String>(2);
            Models.mInstance.ensureInitialized();
            Models.ensureModelDefault( Model1_2.class );
            types.add( "city" );
            types.add( "country" );
            final Filter filter = new Filter();
            filter.setTypeFilter( types ).setLanguageFilter( Arrays.asList( PreferencesHelper.getInstance(this).getLanguages() ) );
            return new SearchCanisterFragment.Builder().setQuery( query ).setFilter( filter ).useLocation( false ).build();
        }
        else if( "ad_free_canister_fragment".equals( tag ) ) {
            return  AdFreeCanisterFragment.getInstance();
        }
        else if( "user_consent_canister_fragment".equals( tag ) ) {
            return  UserConsentCanisterFragment.getInstance();
        }

        return null;
    }

    @Override
    public void setGuidesSearchLocation(final Location location) {
        // These helpers look up the canister fragment itself as the SearchCanisterFragment or
        // IPager, unlike the listener methods, which address a canister inside it. If the fragment
        // is not found, the call is skipped or null or false is returned.
        SearchCanisterFragment searchCanisterFragment = (SearchCanisterFragment) getSupportFragmentManager().findFragmentByTag( "guides_search_canister_fragment" );
        if( searchCanisterFragment != null )
            searchCanisterFragment.setSearchLocation( location );
    }

    @Override
    public boolean isRegionsCanisterInvalidated() {
        SearchCanisterFragment searchCanisterFragment = (SearchCanisterFragment) getSupportFragmentManager().findFragmentByTag( "regions_search_canister_fragment" );
        return searchCanisterFragment != null && searchCanisterFragment.isInvalidated();
    }

    @Override
    public IPager getRegionsPager() {
        return (IPager) getSupportFragmentManager().findFragmentByTag( "regions_search_canister_fragment" );
    }

    @Override
    public IPager getGuidesPager() {
        return (IPager) getSupportFragmentManager().findFragmentByTag( "guides_search_canister_fragment" );
    }

    @Override
    public void addRegionsCanisterListener(ICanisterListener listener) {
        // Both search fragments use the same inner canister tag; only the fragment tag selects
        // regions or guides.
        addCanisterListener( "regions_search_canister_fragment", "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG", listener );
    }

    @Override
    public void removeRegionsCanisterListener(ICanisterListener listener) {
        removeCanisterListener( "regions_search_canister_fragment", "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG", listener );
    }

    @Override
    public void addGuidesCanisterListener(ICanisterListener listener) {
        addCanisterListener( "guides_search_canister_fragment", "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG", listener );
    }

    @Override
    public void removeGuidesCanisterListener(ICanisterListener listener) {
        removeCanisterListener( "guides_search_canister_fragment", "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG", listener );
    }

    @Override
    public String getQuery() {
        // The query is read from the regions fragment only, so it reflects the last non-null query
        // given to requestRegions, or the launching intent's query.
        final SearchCanisterFragment searchCanisterFragment = (SearchCanisterFragment) getSupportFragmentManager().findFragmentByTag( "regions_search_canister_fragment" );
        return searchCanisterFragment != null ? searchCanisterFragment.getQuery() : null;
    }

    @Override
    public void requestGuides(String query, ArrayList<String> types, int offset, int limit) {
        requestSearch("guides_search_canister_fragment", query, types, true, offset, limit);
    }

    @Override
    public void invalidateCanisters() {
        // Both lookups are dereferenced without a check, so both search canister fragments must
        // exist when this runs, including when it is called from onNewIntent.
        getGuidesCanister().invalidate(null);
        getRegionsCanister().invalidate(null);
    }

    @Override
    public void requestRegions(String query, int offset, int limit) {
        // Regions always use the city and country types and never get the "any" language. Guides
        // take caller-supplied types and do get "any".
        requestSearch("regions_search_canister_fragment", query, Arrays.asList("city", "country"), false, offset, limit);
    }

    @Override
    public ICanister getRegionsCanister() {
        return findCanister( "regions_search_canister_fragment", "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG" );
    }

    @Override
    public ICanister getGuidesCanister() {
        return findCanister( "guides_search_canister_fragment", "travel.opas.client.data.search.MTGObjectSearchCanisterFragment#MTG_OBJECT_SEARCH_CANISTER_TAG" );
    }

    @Override
    public void addUserConsentCanisterListener(ICanisterListener listener) {
        addCanisterListener( "user_consent_canister_fragment", "UserConsentCanisterFragment#CANISTER_TAG_USER_CONSENT", listener );
    }

    @Override
    public void removeUserConsentListener(ICanisterListener listener) {
        removeCanisterListener( "user_consent_canister_fragment", "UserConsentCanisterFragment#CANISTER_TAG_USER_CONSENT", listener );
    }

    @Override
    public void addAdFreeNudgeDataListener(ICanisterListener listener) {
        addCanisterListener( "ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE", listener );
    }

    @Override
    public void removeAddFreeNudgeDataListener(ICanisterListener listener) {
        removeCanisterListener( "ad_free_canister_fragment", "AdFreeCanisterFragment#CANISTER_TAG_ADD_FREE", listener );
    }

    private void requestSearch(final String canisterTag, final String query, final List<String> types, final boolean isAny, final int offset, final int limit) {
        final SearchCanisterFragment searchCanisterFragment = (SearchCanisterFragment) getSupportFragmentManager().findFragmentByTag( canisterTag );
        if( searchCanisterFragment != null ) {
            final org.tellevik.framework.filter.Filter filter = new org.tellevik.framework.filter.Filter();
            final List<String> languages = new ArrayList<String>();
            // Languages are read from preferences on every request, and isAny appends "any" after
            // them. For example, preferences [en, de] give [en, de, any] for guides and [en, de]
            // for regions.
            languages.addAll( Arrays.asList( PreferencesHelper.getInstance(this).getLanguages() ) );
            if( isAny )
                languages.add( "any" );
            filter.setTypeFilter( types ).setLanguageFilter( languages );

            searchCanisterFragment.setFilter( filter );
            // The filter is applied and the canister invalidated before query, offset and limit
            // change. request comes last, so it fetches with all the new settings.
            searchCanisterFragment.invalidate(null);

            // A null query keeps the fragment's current query, which is why the suggestion save
            // below reads getQuery() back. Statistics receive the argument as given, which may be
            // null.
            if( query != null )
                searchCanisterFragment.setQuery( query );
            searchCanisterFragment.setOffset( offset );
            searchCanisterFragment.setLimit( limit );
            searchCanisterFragment.request(null);

            saveRecentQuery( searchCanisterFragment.getQuery(), null );
            StatisticHelper.onServerSearch( this, query );
        }
    }

    /**
     * Callers in this class always pass null for line2. Queries are stored in
     * DATABASE_MODE_QUERIES under the authority from the suggestion_provider_authority resource,
     * through the application context.
     */
    private void saveRecentQuery(String query, String line2) {
        if( mRecentSuggestions == null )
            mRecentSuggestions = new SearchRecentSuggestions( this.getApplicationContext(),
                    getString( R.string.suggestion_provider_authority ), SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES );
        mRecentSuggestions.saveRecentQuery(query, line2);
    }
}
