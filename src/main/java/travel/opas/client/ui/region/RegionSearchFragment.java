/*
 * Shows a list of regions for the user to pick from. It uses a recent-regions adapter when the
 * query is empty and a search-results adapter otherwise. Both adapters listen to the region search
 * canister reached through the hosting activity's explore interface, and every query change is
 * passed on to that interface to drive the search. A tap turns the item's section-tagged payload
 * (a recent region, a server object or a geocoded address) into RegionData and hands it to the
 * registered listener. Adapters are built when the activity is created and torn down with the
 * view, and pending searches are cancelled when the fragment is destroyed.
 */
package travel.opas.client.ui.region;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.util.Locale;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMap;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.uservoice.UserVoiceHelper;
import travel.opas.client.util.AddressUtils;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.Log;

public class RegionSearchFragment extends ListFragment {
    private static final String LOG_TAG = RegionSearchFragment.class.getSimpleName();
    private static final String BUNDLE_FIELD_QUERY = "travel.opas.client.ui.base.region.RegionListFragment.BUNDLE_FIELD_QUERY";
    private IMainActivity.IExplore mExploreInterface;
    private RegionSearchAdapter mSearchAdapter;
    private RegionRecentAdapter mRecentAdapter;
    private String mQuery;
    private RegionSearchFragmentListener mListener;

    public static RegionSearchFragment getInstance() {
       return new RegionSearchFragment();
    }

    /**
     * Adapter callbacks are routed back to this fragment: send feedback, a refresh that
     * re-requests the search, and opening the system settings.
     */
    private RegionSearchAdapter.RegionSearchAdapterListener mAdapterListener = new RegionSearchAdapter.RegionSearchAdapterListener() {
        @Override
        public void onRegionSearchAdapterSendFeedback(RegionSearchAdapter adapter) {
            showSendFeedback();
        }

        @Override
        public void onRegionSearchAdapterRefresh(RegionSearchAdapter adapter) {
            RegionSearchFragment.this.onRefresh();
        }

        @Override
        public void onRegionSearchAdapterOpenWirelessSettings(RegionSearchAdapter adapter) {
            showWirelessSettings();
        }
    };

    @Override
    public void onAttach(Context activity) {
        Log.v(LOG_TAG, "onAttach called");
        super.onAttach(activity);
        // The explore interface comes either from the activity itself or from an IMainActivity
        // that exposes one; any other host is rejected at attach time.
        if ( activity instanceof IMainActivity.IExplore) {
            mExploreInterface = (IMainActivity.IExplore) activity;
        } else if ( activity instanceof IMainActivity) {
            mExploreInterface = ((IMainActivity) activity).getExploreInterface();
        } else {
            throw new RuntimeException("Parent activity has to support IExploreActivity interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreateView called");
        return inflater.inflate(R.layout.fragment_explore_region_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onActivityCreated called");
        super.onActivityCreated(savedInstanceState);

        // A restored query replaces any value set before the view was created, because mQuery is
        // overwritten here, even with null.
        if ( savedInstanceState != null ) {
            mQuery = savedInstanceState.getString(BUNDLE_FIELD_QUERY);
        }

        // Adapters are null on first creation and after onDestroyView clears them, so each new
        // view gets fresh adapters registered with the canister.
        if ( mSearchAdapter == null ) {
            mSearchAdapter = new RegionSearchAdapter(getActivity());
            mSearchAdapter.setListener(mAdapterListener);
            mExploreInterface.addRegionSearchCanisterListener(mSearchAdapter);
        }

        if ( mRecentAdapter == null ) {
            mRecentAdapter = new RegionRecentAdapter(getActivity());
            mExploreInterface.addRegionSearchCanisterListener(mRecentAdapter);
        }

        // Example: a restored query of "par" shows search results, while null or "" shows recent
        // regions.
        if ( mQuery!=null && !mQuery.isEmpty()) {
            setListAdapter(mSearchAdapter);
        } else {
            setListAdapter(mRecentAdapter);
        }

        // The query, possibly null, is pushed to the explore interface every time the view is set
        // up, keeping the search in step with the adapter just chosen.
        mExploreInterface.setRegionSearchQuery(mQuery);
    }

    @Override
    public void onDestroyView() {
        // Each adapter is unregistered from the canister before being dropped, and the search
        // adapter also loses its callback listener and is destroyed. Nulling both lets
        // onActivityCreated rebuild them for the next view.
        if ( mSearchAdapter != null ){
            mExploreInterface.removeRegionSearchCanisterListener(mSearchAdapter);
            mSearchAdapter.setListener(null);
            mSearchAdapter.onDestroy();
            mSearchAdapter = null;
        }
        if ( mRecentAdapter != null ){
            mExploreInterface.removeRegionSearchCanisterListener(mRecentAdapter);
            mRecentAdapter = null;
        }
        setListAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_FIELD_QUERY, mQuery);
    }

    /**
     * The query is always kept in mQuery for saving, but the adapter switch and the search happen
     * only while attached; otherwise the call just records the query.
     */
    public void setQuery(String query){
        mQuery = query;

        if ( mExploreInterface!=null) {
            if ( query!=null && !query.isEmpty()) {
                if ( getListAdapter()!= mSearchAdapter) {
                    setListAdapter(mSearchAdapter);
                }
            } else {
                // Search results are cleared only on the switch to the recent list, not on every
                // empty query.
                if ( getListAdapter() != mRecentAdapter) {
                    setListAdapter(mRecentAdapter);
                    mSearchAdapter.clear();
                }
            }
            mExploreInterface.setRegionSearchQuery(query);
        }
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy called");
        // Cancels any outstanding region search while the explore interface is still held;
        // onDetach, which runs after this, clears it.
        if ( mExploreInterface != null ) {
            mExploreInterface.cancelRegionSearchRequest();
        }
        super.onDestroy();
        OpasApplication.watchRef(getActivity(), this);
    }

    @Override
    public void onDetach() {
        Log.v(LOG_TAG, "onDetach called");
        super.onDetach();
        // After this, setQuery only records the query.
        mExploreInterface = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {


        Context context = getActivity();
        if ( context!=null) {
            if (mListener != null) {
                // Each item is expected to be a Pair whose first value is a section id and whose
                // second value is the payload for that section.
                Object item = l.getAdapter().getItem(position);
                if ( item instanceof Pair<?,?>){
                    @SuppressWarnings("unchecked")
                    Pair<Integer,?> pair = (Pair<Integer,?>)item;
                    RegionData data=null;
                    int section = pair.first;
                    // The cases compare against the R.integer resource identifiers themselves, not
                    // the integer values those resources hold, so pairs must be tagged with these
                    // same identifiers.
                    switch (section) {
                        case R.integer.region_search_section_recent:
                            data = (RegionData)pair.second;
                            break;
                        case R.integer.region_search_section_server:
                            IMTGObject mtgObject = (IMTGObject)pair.second;
                            // A server object with no suitable content cannot be turned into a
                            // region, so the click fails with an exception.
                            IContent content = IMTGObjectUtils.findBestContent(mtgObject,context, true);
                            if ( content == null) {
                                throw new RuntimeException("onListItemClick failed since an object doesn't contain the ");
                            }
                            ILocation location = mtgObject.getLocation();
                            if (location == null) {
                                Log.w(LOG_TAG,"An object doesn't have a location value, uuid="+mtgObject.getUuid());
                            }
                            IMap map = mtgObject.getMap();
                            IMap.IBounds bounds = null;
                            if ( map != null) {
                                bounds = map.getBounds();
                            }


                            Location locationSW = null;
                            Location locationNE = null;
                            // With map bounds, the south-west and north-east corners become the
                            // region's viewport; without them both corners stay null.
                            if ( bounds != null) {
                                locationSW = LocationUtils.createLocation(bounds.getSouthLatitude(), bounds.getWestLongitude());
                                locationNE = LocationUtils.createLocation(bounds.getNorthLatitude(), bounds.getEastLongitude());
                            }

                            String title = content.getTitle();
                            if ( title == null) {
                                Log.w(LOG_TAG,"An object doesn't have the title value, uuid="+mtgObject.getUuid());
                            }
                            String lang = content.getLanguage();
                            if ( lang == null) {
                                Log.w(LOG_TAG,"An object doesn't have the language value, title"+title+" uuid="+mtgObject.getUuid());
                            }
                            // Objects with a location and country code get a RegionData carrying
                            // the country name, code and uuid; the rest fall to the else branch,
                            // which records the child count instead.
                            if ( location != null && location.getCountryCode() != null) {
                                String countryCode = location.getCountryCode();
                                String countryUUID = location.getCountryUuid();
                                String countryName = null;
                                if ( countryCode!= null && !countryCode.isEmpty()) {
                                    // getDisplayCountry names the country in the default display
                                    // locale, so the language only shapes the Locale. If that name
                                    // comes out empty, the code retries with a language-less
                                    // Locale. Example: code "FR" under an English default locale
                                    // yields "France".
                                    countryName = (new Locale(lang == null ? "" : lang, countryCode)).getDisplayCountry();
                                    if (countryName == null || countryName.isEmpty()) {
                                        countryName = (new Locale("", countryCode)).getDisplayCountry();
                                    }
                                }
                                data = new RegionData(title, mtgObject.getUuid(), countryName, countryCode, countryUUID, LocationUtils.convertLocation(mtgObject.getLocation()), locationSW, locationNE);
                            } else {
                                // A negative child count is only logged and is still passed into
                                // RegionData unchanged.
                                int childrenCount = content.getChildrenCount();
                                if ( childrenCount < 0 ) {
                                    Log.w(LOG_TAG,"An object doesn't have the children count value, title"+title+" uuid="+mtgObject.getUuid());
                                }
                                data = new RegionData(title, mtgObject.getUuid(), null, LocationUtils.convertLocation(mtgObject.getLocation()), 0L, childrenCount, locationSW, locationNE);
                            }
                            break;
                        case R.integer.region_search_section_geocoding:
                            Address addr = (Address)pair.second;
                            // A geocoded address becomes a region centred on its latitude and
                            // longitude, with its viewport corners taken from AddressUtils.
                            Location center = new Location("");
                            center.setLatitude(addr.getLatitude());
                            center.setLongitude(addr.getLongitude());
                            data = new RegionData(3,
                                    AddressUtils.toString(addr),
                                    null,
                                    null,
                                    AddressUtils.getViewportSW(addr),
                                    AddressUtils.getViewportNE(addr),
                                    center,
                                    0L,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null);
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown section id " + section);
                    }
                    // The listener receives whichever RegionData the matching section built; every
                    // case either assigns data or throws.
                    mListener.onRegionSearchFragmentSelected(data);
                } else {
                    throw new RuntimeException("Illegal adapter object type, obj="+item+" position="+ Integer.toString(position));
                }
            } else {
                // Without a listener the click is dropped, leaving only a log entry.
                Log.e(LOG_TAG, "The listener is not set");
            }
        } else {
            Log.w(LOG_TAG, "onListItemClick ignored since the context is detached");
        }
    }

    public interface RegionSearchFragmentListener {
        void onRegionSearchFragmentSelected(RegionData region);
    }

    public void setListener(RegionSearchFragmentListener listener) {
        mListener = listener;
    }


    public void onRefresh() {
        Log.d(LOG_TAG,"Refresh called");
        // Re-issues the region search through the explore interface with both flags false.
        mExploreInterface.requestRegionSearch(false, false);
    }

    private void showWirelessSettings() {
        Activity activity = getActivity();
        if ( activity != null ){
            // Opens the general system settings screen rather than a wireless-specific page.
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        } else {
            Log.e(LOG_TAG,"Wireless settings cannot be displayed since there is no an activity attached");
        }
    }

    private void showSendFeedback() {
        Activity activity = getActivity();
        if ( activity != null ){
            // The attached activity is cast to FragmentActivity, so hosts must be FragmentActivity
            // subclasses.
            UserVoiceHelper.startUserVoice((FragmentActivity)activity, null);
        } else {
            Log.e(LOG_TAG,"Send feedback cannot be displayed since there is no an activity attached");
        }
    }
}
