/*
 * Runs the search tab: a country and city list fed by pagers and canisters from the host activity,
 * a field that opens the full search screen, and a banner ad. The search interface is taken from
 * the host in onAttach. onViewCreated builds the list adapter with its pagers and click listeners,
 * and onActivityCreated registers canister listeners on that adapter and on this fragment.
 * onDestroyView removes those listeners before it tears the views down. Selecting a country
 * requests that country's cities, and tapping a city or the "all cities" item opens region
 * exploration for it. The banner decision waits until both consent status and ad-free data have
 * arrived.
 */
package travel.opas.client.ui.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.region.RegionListDataRootCanister;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.utils.ConnectivityUtils;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.SearchActivity;
import travel.opas.client.ui.feature.ad.UserConsentCanister;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeCanister;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeData;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.ui.region.RegionExploreActivity;
import travel.opas.client.uservoice.UserVoiceHelper;
import travel.opas.client.util.Log;

public class SearchTabFragment extends Fragment {
     private static final String LOG_TAG = SearchTabFragment.class.getSimpleName();

     /**
      * Set in onAttach and cleared in onDetach; onRefresh, onViewCreated and the selection
      * listener use it without a null check, so they assume the fragment is attached.
      */
     private IMainActivity.ISearch mSearchInterface;

     private EditText mSearchView;
     private RecyclerView mRecycleView;
     /**
      * onDestroyView destroys and nulls this, so each new view hierarchy gets a fresh adapter
      * built in onViewCreated.
      */
     private SearchTabRegionListAdapter mListAdapter;
     /**
      * Null until onViewCreated and again after onDestroyView, which is why the resume and pause
      * hooks check it.
      */
     private AdView mAdView;

     public final static String FRAGMENT_TAG = SearchTabFragment.class.getSimpleName();

     public static SearchTabFragment createFragment() {
          return new SearchTabFragment();
     }

     @Override
     public void onAttach(Context context) {
          super.onAttach(context);

          try {
               // Fails fast with a RuntimeException when the host is not an IMainActivity, since
               // every list, canister and ad step depends on the interface it supplies.
               if (context instanceof IMainActivity) {
                    mSearchInterface = ((IMainActivity)context).getSearchInterface();
               } else {
                    throw new RuntimeException("Parent activity has to support IExploreActivity interface");
               }
          } catch (ClassCastException e) {
               throw new ClassCastException(context.toString() + " must implement ICommonLogic");
          }
     }

     @Override
     public void onDetach() {
          super.onDetach();
          // Dropping the reference keeps no link to a detached host; removeCanisterListeners only
          // logs an error if it runs after this point.
          mSearchInterface = null;
     }

     @Override
     public void onStart() {
          super.onStart();
          if (getActivity() != null) {
               // Runs on every start, so coming back to the tab reports the screen view again.
               StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_search_tab);
          }
     }

     @Override
     public void onResume() {
          super.onResume();
          if (mAdView != null) {
               // AdView needs the fragment's resume and pause forwarded to it so it can restart or
               // halt its work with the screen.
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

     @Override
     public void onActivityCreated(Bundle savedInstanceState) {
          super.onActivityCreated(savedInstanceState);
          // Registration is done here rather than in onAttach because addCanisterListeners
          // dereferences mListAdapter, which onViewCreated has already created by the time this
          // runs.
          addCanisterListeners();
     }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          // The layout is inflated with no parent and is not attached, so the fragment manager can
          // add it to the container itself.
          return inflater.inflate(R.layout.fragment_search_tab, null, false);
     }

     @Override
     public void onViewCreated(View view, Bundle savedInstanceState) {
          super.onViewCreated(view, savedInstanceState);

          if (mListAdapter == null) {
               // The adapter receives both pagers directly, so it renders whatever the countries
               // and cities pagers currently hold.
               mListAdapter = new SearchTabRegionListAdapter(getActivity(),
                       mSearchInterface.getCountriesPager(),
                       mSearchInterface.getCitiesPager(),
                       mRegionClickListener);

               mListAdapter.setListener(mAdapterListener);
               // Both lists are invalidated when a new adapter is created, so the adapter starts
               // from pagers that will be refilled instead of from stale content.
               mSearchInterface.invalidateCountries();
               mSearchInterface.invalidateCities();
          }

          mRecycleView = view.findViewById(R.id.countries_or_regions_list);

          mRecycleView.setAdapter(mListAdapter);
          // Any exception thrown while laying out children is caught and logged rather than
          // propagated, so a bad layout pass does not crash the tab.
          mRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()) {
               @Override
               public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    try {
                         super.onLayoutChildren(recycler, state);
                    } catch (Exception e) {
                         Log.e(LOG_TAG, e.toString());
                    }
               }
          });

          mRecycleView.addItemDecoration(new RecyclerView.ItemDecoration() {
               @Override
               public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Only the last adapter position gets the extra bottom offset; with 10 items,
                    // position 9 receives search_tab_list_view_bottom_offset and positions 0 to 8
                    // keep the default offsets.
                    final int position = parent.getChildAdapterPosition(view);
                    if (position == parent.getAdapter().getItemCount() - 1) {
                         outRect.bottom = getResources().getDimensionPixelSize(R.dimen.search_tab_list_view_bottom_offset);
                    } else {
                         super.getItemOffsets(outRect, view, parent, state);
                    }
               }
          });

          mSearchView = view.findViewById(R.id.search_main_activity_search_field);

          // The field acts as a button: tapping it opens SearchActivity instead of accepting text
          // in place.
          mSearchView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    getActivity().startActivity(SearchActivity.getLaunchIntent(getActivity()));
               }
          });

          ICanister countriesCanister = mSearchInterface.getCountriesCanister();
          // Countries are requested only when no canister exists yet or it holds no data, so
          // recreating the view does not refetch them; the request passes false, unlike onRefresh,
          // which passes true.
          if (countriesCanister == null || !countriesCanister.hasData()) { // check if we have data
               Log.d(LOG_TAG, "Requesting countries - no data so far");
               mSearchInterface.requestCountries(false);
          }

          mAdView = view.findViewById(R.id.ad_view);
          // The listener is given the search ad unit id so that ad events from this view can be
          // reported to statistics.
          mAdView.setAdListener(new StatisticHelper.StatisticAdListener(getContext(), getString(R.string.ad_mob_search_unit_id)));
     }

     @Override
     public void onDestroyView() {
          // Listeners must be removed first because removal reads mListAdapter and its cities
          // listener, which are nulled below, and because the consent listener writes to mAdView.
          removeCanisterListeners();

          mSearchView = null;
          mRecycleView = null;

          // The adapter is told to release its resources before the reference is dropped; the next
          // onViewCreated will build a new one.
          mListAdapter.onDestroy();
          mListAdapter = null;
          if (mAdView != null) {
               // The ad listener is detached before destroy so the view keeps no reference back to
               // the fragment's context.
               mAdView.setAdListener(null);
               mAdView.destroy();
               mAdView = null;
          }
          super.onDestroyView();
     }

     /**
      * Add the listener to the Countries canister (and internally to the cities)
      * so that we can update the UI when new data from the server arrives.
      */
     private void addCanisterListeners() {
          if (mSearchInterface != null) {
               mSearchInterface.addCountriesCanisterListener(mCountriesCanisterListener);
               // The adapter is itself a countries listener, so country updates reach the list
               // directly; mCountriesCanisterListener only logs.
               mSearchInterface.addCountriesCanisterListener(mListAdapter);
               mSearchInterface.addCitiesCanisterListener(mListAdapter.getCitiesCanisterListener());
               mSearchInterface.addUserConsentCanisterListener(mUserConsentListener);
               // One listener is registered on both the consent canister and the ad-free canister
               // and tells them apart by type in onCanisterUpdated.
               mSearchInterface.addAdFreeNudgeDataListener(mUserConsentListener);

               // we need this since we need to know which country is selected so that
               // we can request its cities accordingly
               mListAdapter.setCountrySelectionListener(mCountrySelectionListener);
          } else {
               Log.e(FRAGMENT_TAG, "Search interface is NULL when trying to add canister listeners");
          }
     }

     /**
      * Remove the listener from the Countries canister (and internally to the cities)
      */
     private void removeCanisterListeners() {
          if (mSearchInterface != null) {
               mSearchInterface.removeCountriesCanisterListener(mCountriesCanisterListener);
               mSearchInterface.removeCountriesCanisterListener(mListAdapter);
               mSearchInterface.removeCitiesCanisterListener(mListAdapter.getCitiesCanisterListener());
               mSearchInterface.removeUserConsentListener(mUserConsentListener);
               mSearchInterface.removeAddFreeNudgeDataListener(mUserConsentListener);

               // we need only to stop listening for country changes and remove
               // references
               mListAdapter.removeCountrySelectionListener();
          } else {
               Log.e(FRAGMENT_TAG, "Search interface is NULL when trying to remove canister listeners");
          }
     }

     /**
      * Reloads the countries and invalidates the cities
      */
     public void onRefresh() {
          Log.d(LOG_TAG, "Refresh called");
          // Unlike the first load in onViewCreated, this passes true to requestCountries. Cities
          // are only invalidated here; they are requested again when a country is selected through
          // mCountrySelectionListener.
          mSearchInterface.requestCountries(true);
          mSearchInterface.invalidateCities();
     }

     private void showWirelessSettings() {
          Activity activity = getActivity();
          if (activity != null) {
               // Opens the general system settings screen, not a screen for a single network type.
               activity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
          } else {
               Log.e(LOG_TAG, "Wireless settings cannot be displayed since there is no an activity attached");
          }
     }

     /**
      * Only logs loading and update events; the list itself is refreshed by the adapter, which is
      * registered on the same canister.
      */
     private ICanisterListener mCountriesCanisterListener = new SimpleCanisterListener(false) {
          @Override
          public void onCanisterLoading(ICanister canister, boolean isLoading, Bundle userData) {
               super.onCanisterLoading(canister, isLoading, userData);
               Log.i(FRAGMENT_TAG, "Countries canister loading %s", isLoading ? "true" : "false");
          }

          @Override
          public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
               super.onCanisterUpdated(canister, token, fetchExtras);

               Log.i(FRAGMENT_TAG, "Countries canister updated");

               if (canister.hasData()) {
                    // The cast assumes the countries canister is a RegionListDataRootCanister; the
                    // size is logged only when data is present.
                    Log.i(FRAGMENT_TAG, "Counties canister has %d items", ((RegionListDataRootCanister)canister).getData()
                            .getListSize());
               } else {
                    // An update with no data and no error logs nothing.
                    if (canister.hasError()) {
                         Log.e(FRAGMENT_TAG, "Countries canister produced an error");
                    }
               }
          }
     };

     /**
      * Listener interface we need to know when a country is selected in order
      * to pass that to the Cities pager so that it can pull appropriate cities
      */
     private SearchTabRegionListAdapter.CountrySelectionListener mCountrySelectionListener = new SearchTabRegionListAdapter.CountrySelectionListener() {
          @Override
          public void onCountrySelected(String countryUuid) {
               // Each selection requests the cities for that country UUID, passing true.
               mSearchInterface.requestCities(countryUuid, true);
          }

          @Override
          public void onCountryUnselected() {
               // Clearing the selection invalidates the cities so the list no longer shows the
               // previous country's cities.
               mSearchInterface.invalidateCities();
          }
     };

     /**
      * Handles taps on the country/city lists
      */
     private SearchTabRegionListAdapter.RegionClickListener mRegionClickListener =
             new SearchTabRegionListAdapter.RegionClickListener() {
                  /**
                   * Called when user clicks on "All X" item in the cities list
                   */
                  @Override
                  public void onAllCitiesItemClick(RegionData countryData) {
                       Log.i(LOG_TAG, "Selected all cities for country UUID %s", countryData
                               .getUuid());
                       // We need to fire regionExplore activity for the whole country
                       Activity activity = getActivity();
                       // The whole country is explored by passing the country's own RegionData to
                       // the same launch intent that city taps use.
                       activity.startActivity(RegionExploreActivity.getLaunchIntent(getActivity(), countryData));
                  }

                  @Override
                  public void onCityItemClick(RegionData cityRegionData) {
                       Log.i(LOG_TAG, "Selected city UUID %s", cityRegionData.getUuid());
                       Activity activity = getActivity();
                       activity.startActivity(RegionExploreActivity.getLaunchIntent(getActivity(), cityRegionData));
                  }
             };

     /**
      * Routes the adapter's action items (feedback, refresh, open settings) to this fragment's
      * methods.
      */
     private SearchTabRegionListAdapter.RegionListAdapterListener mAdapterListener = new SearchTabRegionListAdapter.RegionListAdapterListener() {
          @Override
          public void onRegionListAdapterSendFeedback(SearchTabRegionListAdapter adapter) {
               showSendFeedback();
          }

          @Override
          public void onRegionListAdapterRefresh(SearchTabRegionListAdapter adapter) {
               onRefresh();
          }

          @Override
          public void onRegionListAdapterOpenWirelessSettings(SearchTabRegionListAdapter adapter) {
               showWirelessSettings();
          }
     };

     private void showSendFeedback() {
          FragmentActivity activity = getActivity();
          if (activity != null) {
               // The host activity is passed to UserVoiceHelper with a null second argument;
               // without an activity only an error is logged.
               UserVoiceHelper.startUserVoice(activity, null);
          } else {
               Log.e(LOG_TAG, "Send feedback cannot be displayed since there is no an activity attached");
          }
     }
     /**
      * Holds the latest value from each of the two canisters in its own fields and acts only once
      * both are non-null. For example, PERSONALIZED may arrive while adFreeNudgeData is still
      * null, which does nothing. When the ad-free data later arrives with mHasPurchase false and
      * the device is online, the banner is shown and a plain request is loaded.
      */
     private final SimpleCanisterListener mUserConsentListener = new SimpleCanisterListener(true) {
          private ConsentStatus status = null;
          private AdFreeNudgeData adFreeNudgeData = null;

          @Override
          public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
               super.onCanisterUpdated(canister, token, fetchExtras);
               if (canister instanceof UserConsentCanister) {
                    // Each update replaces only the field for the canister that fired, so the
                    // other canister's last value is kept.
                    status = ((UserConsentCanister) canister).getData();
               } else if (canister instanceof AdFreeNudgeCanister) {
                    adFreeNudgeData = ((AdFreeNudgeCanister) canister).getData();
               }

               Context context = getContext();
               if (status != null && adFreeNudgeData != null) {
                    // A purchase takes priority over consent: the banner stays hidden whatever the
                    // status is.
                    if (adFreeNudgeData.mHasPurchase) {
                         mAdView.setVisibility(View.GONE);
                         return;
                    }
                    // The connectivity check is skipped when no context is available, and the code
                    // goes on to the consent switch.
                    if (context != null && !ConnectivityUtils.isOnline(context)) {
                         mAdView.setVisibility(View.GONE);
                         return;
                    }
                    switch (status) {
                         case PERSONALIZED:
                              mAdView.setVisibility(View.VISIBLE);
                              mAdView.loadAd(new AdRequest.Builder().build());
                              break;
                         case NON_PERSONALIZED:
                              mAdView.setVisibility(View.VISIBLE);
                              Bundle extras = new Bundle();
                              // The "npa" extra set to "1" asks AdMob for non-personalized ads,
                              // matching the user's consent choice.
                              extras.putString("npa", "1");
                              mAdView.loadAd(new AdRequest.Builder()
                                      .addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
                              break;
                         case UNKNOWN:
                              // With consent not yet decided, the banner is hidden and no request
                              // is made.
                              mAdView.setVisibility(View.GONE);
                              break;
                    }
               }
          }
     };
}
