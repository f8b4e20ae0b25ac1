/*
 * Shows one list of regions, either cities (type 0) or countries (type 1), backed by a
 * RegionListAdapter that pages through data supplied by the hosting activity's explore interface.
 * The factory stores the type and background in the arguments. onCreateView reads them and
 * inflates a header row, onActivityCreated builds the adapter once per view and registers it as a
 * canister listener, and onDestroyView unregisters it by the same type. Clicks become RegionData
 * passed to the listener set with setListener, with position 0 meaning the header when one exists.
 * For cities, the parent region given to setParentRegion decides which cities are requested,
 * either at once or on the next resume.
 */
package travel.opas.client.ui.region;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.gson.JsonElement;

import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.region.RegionListDataRootCanister;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.uservoice.UserVoiceHelper;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.Log;

/**
 * @see RegionListAdapter
 * @see RegionListFragmentListener
 */
public class RegionListFragment extends ListFragment {

	/**
	 * Host callbacks, set through setListener and cleared in onDestroy; the field is not saved, so
	 * a recreated fragment stays silent until a listener is set again.
	 */
	public interface RegionListFragmentListener {

		/**
		 * Called when the user select an item from the list.
		 *
		 * @param regionData region data
		 */
		void onRegionListFragmentItemSelected(RegionData regionData);

		/**
		 * Called when the user select an header item from the list.
		 *
		 * @param regionData region data
		 */
		void onRegionListHeaderSelected(RegionData regionData);

	}

	// ================================================================================================================
	// CONST
	// ================================================================================================================

	private final static String LOG_TAG = RegionListFragment.class.getSimpleName();

	/**
	 * Key for keeping mParentData across recreation; written in onSaveInstanceState and read back
	 * in onActivityCreated.
	 */
	private final static String BUNDLE_FIELD_PARENT_DATA =
			"travel.opas.client.ui.base.region.RegionListFragment.BUNDLE_FIELD_PARENT_DATA";

	/**
	 * Argument key for the region type, 0 or 1 as getInstance enforces.
	 */
	private final static String EXTRA_ARGS_REGION_TYPE =
			"travel.opas.client.ui.base.region.RegionListFragment.EXTRA_ARGS_REGION_TYPE";

	/**
	 * Argument key for an optional background drawable resource.
	 */
	private final static String EXTRA_ARGS_BACKGROUND =
			"travel.opas.client.ui.base.region.RegionListFragment.EXTRA_ARGS_BACKGROUND";

	// ================================================================================================================
	// MEMBERS
	// ================================================================================================================

	private int mRegionType = -1;
	/**
	 * Background resource from the arguments; 0 means the layout keeps its own background.
	 */
	private int mBackgroundResId;
	/**
	 * Region whose cities are listed and whose title fills the header; null until setParentRegion
	 * or a state restore sets it.
	 */
	private RegionData mParentData;
	/**
	 * Header row given to the adapter; non-null only while a view exists, and while present it
	 * shifts click positions by one.
	 */
	private View mHeaderView;
	/**
	 * Created once per view in onActivityCreated, and unregistered and dropped in onDestroyView.
	 */
	private RegionListAdapter mAdapter;
	/**
	 * Set in onAttach and cleared in onDetach, so methods that use it without a null check need
	 * the fragment attached.
	 */
	private IMainActivity.IExplore mExploreInterface;
	private RegionListFragment.RegionListFragmentListener mListener;
	/**
	 * True from onSaveInstanceState until the next onResume; list clicks in that window are
	 * ignored.
	 */
	private boolean mIsInstanceSaved;

	// ================================================================================================================
	// MTHODS - Fragment Factory
	// ================================================================================================================

	public static RegionListFragment getInstance(int regionType, int backgroundResId) {

		// Region type 0 is the cities list, 1 is the countries list
		if(regionType != 0 && regionType != 1) {
			// A bad type is rejected before it can reach the arguments.
			throw new IllegalArgumentException("regionType has illegal value");
		}
		// Type and background travel in the arguments so they survive the system recreating the
		// fragment.
		RegionListFragment fragment = new RegionListFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_ARGS_REGION_TYPE, regionType);
		args.putInt(EXTRA_ARGS_BACKGROUND, backgroundResId);
		fragment.setArguments(args);
		return fragment;
	}

	// ================================================================================================================
	// MTHODS - Overrides
	// ================================================================================================================

	@Override
	public void onAttach(Context activity) {
		Log.v(LOG_TAG, "onAttach called");

		super.onAttach(activity);

		// Accepts either an activity that is the explore interface itself or a main activity that
		// hands one out; any other host cannot feed this list.
		if(activity instanceof IMainActivity.IExplore) {
			mExploreInterface =(IMainActivity.IExplore)activity;
		} else if( activity instanceof IMainActivity ) {
			mExploreInterface = ((IMainActivity)activity).getExploreInterface();
		} else {
			throw new RuntimeException("Parent activity has to support IExploreActivity interface");
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(LOG_TAG, "onCreateView called");

		// Inflate view

		View view = null;

		// Init fragment view

		view = inflater.inflate(R.layout.fragment_explore_region_list, container, false);

		// Init region type

		Bundle args = getArguments();
		// Without arguments mRegionType stays -1 and the check below throws, so only fragments
		// built by getInstance can show a view.
		if(args != null) {
			mRegionType = args.getInt(EXTRA_ARGS_REGION_TYPE, -1);
			mBackgroundResId = args.getInt(EXTRA_ARGS_BACKGROUND, 0);
		}
		if(mRegionType < 0) {
			throw new IllegalArgumentException("regionType has illegal value");
		}

		if(mBackgroundResId != 0) {
			view.setBackgroundResource(mBackgroundResId);
		}

		// Init header view

		if(mRegionType == 0) {
			// The cities list gets a header for the whole parent country, the countries list one
			// for the area around the user; inflated with no parent because it is handed to the
			// adapter later.
			mHeaderView = inflater.inflate(R.layout.list_item_region_all_country, null);
		} else {
			mHeaderView = inflater.inflate(R.layout.list_item_region_around_me, null);
		}

		return view;
	}

	/**
	 * Reads the type from the arguments to remove the adapter from the same canister it joined in
	 * onActivityCreated, then tells the adapter to clean up and cuts its listener so it no longer
	 * calls back here.
	 */
	@Override
	public void onDestroyView() {
		mHeaderView = null;
		if(mAdapter != null) {
			Bundle args = getArguments();
			int type = args.getInt(EXTRA_ARGS_REGION_TYPE, -1);
			if(type == 1) {
				mExploreInterface.removeCountriesListCanisterListener(mAdapter);
			} else {
				mExploreInterface.removeCitiesListCanisterListener(mAdapter);
			}
			mAdapter.onDestroy();
			mAdapter.setListener(null);
		}
		// Dropping the adapter lets the next onActivityCreated build and register a fresh one with
		// the new header view.
		setListAdapter(null);
		mAdapter = null;
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(LOG_TAG, "onActivityCreated called");

		super.onActivityCreated(savedInstanceState);

		// Init region type

		Bundle args = getArguments();
		if(args != null) {
			mRegionType = args.getInt(EXTRA_ARGS_REGION_TYPE, -1);
		}
		if(mRegionType < 0) {
			throw new IllegalArgumentException("regionType has illegal value");
		}

		// Init adapter

		if(mAdapter == null) {

			// Create adapter and registry listener events

			if(mRegionType == 1) {
				// The countries list uses the countries pager and canister; the cities branch
				// mirrors this with the cities pager and canister.
				mAdapter = new RegionListAdapter(getActivity(), mExploreInterface.getCountriesPager());
				mAdapter.setListener(mAdapterListener);
				mExploreInterface.addCountriesListCanisterListener(mAdapter);
			} else {
				mAdapter = new RegionListAdapter(getActivity(), mExploreInterface.getCitiesPager());
				mAdapter.setListener(mAdapterListener);
				mExploreInterface.addCitiesListCanisterListener(mAdapter);
			}

			// Register adapter

			if(mHeaderView != null) {
				// The header is set before the adapter is attached to the list, so the first
				// layout already includes it.
				mAdapter.setHeaderView(mHeaderView);
			}
			setListAdapter(mAdapter);
		}

		// Restore instance state

		if(savedInstanceState != null) {
			// Restores the parent region so the header text and the region check in onResume use
			// it again.
			mParentData = savedInstanceState.getParcelable(BUNDLE_FIELD_PARENT_DATA);
		}

		if(mParentData != null) {
			updateHeaderView();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Clicks are accepted again now that the fragment is resumed.
		mIsInstanceSaved = false;

		if(mRegionType == 0) {
			if(mParentData != null) {

				String currentRegion = mExploreInterface.getCitiesRegion();
				// When the cities canister holds another region, for example because
				// setParentRegion ran while detached, it is pointed at this region and reloaded.
				if(!mParentData.getUuid().equals(currentRegion)) {
					Log.d(LOG_TAG, "Current parent region %s doesn't match the canister data, initiate the loading");
					mExploreInterface.setCitiesRegion(mParentData.getUuid());
					mExploreInterface.requestCities(true, true);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(BUNDLE_FIELD_PARENT_DATA, mParentData);
		mIsInstanceSaved = true;
	}

	@Override
	public void onDestroy() {
		Log.v(LOG_TAG, "onDestroy called");
		mListener = null;
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Log.v(LOG_TAG, "onDetach called");

		super.onDetach();

		mExploreInterface = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		FragmentActivity activity = getActivity();
		// A click arriving after state was saved is dropped rather than acted on; the flag clears
		// at the next onResume.
		if(activity == null || mIsInstanceSaved) {
			Log.w(LOG_TAG, "onListItemClick ignored since the context is detached");
			return;
		}

		// Check the listener

		if(mListener == null) {
			Log.e(LOG_TAG, "The fragment listener is null");
			return;
		}

		// Fire the listener ( take into account header if available)

		boolean isHeaderAvailable = false;
		if(mHeaderView != null) {
			isHeaderAvailable = true;
		}
		// With a header, position 0 hands over the parent region, which is null if none was set.
		if(position == 0 && isHeaderAvailable) {
			mListener.onRegionListHeaderSelected(mParentData);
		} else {

			// Extract item JSON and object
			Model1_2 model = Models.ensureModel(mAdapter.getDataModel(), Model1_2.class);
			// The adapter's data model must be a Model1_2, which turns the raw JSON item into an
			// object for RegionData. Example: with a header, a tap at position 3 reads adapter
			// item 2; without one it reads item 3.
			JsonElement object = mAdapter.getItemAs(JsonElement.class, (isHeaderAvailable ? position - 1 : position));

			// Create region data from the object
			RegionData data = IMTGObjectUtils.createRegionData(activity, model.getMTGObject(object));

			// Pass it to the listener
			mListener.onRegionListFragmentItemSelected(data);
		}
	}

	// ================================================================================================================
	// FIELD
	// ================================================================================================================

	public void setListener(RegionListFragmentListener listener) {
		mListener = listener;
	}

	/**
	 * Expects a non-null region. The header updates at once; when attached the cities request
	 * starts now, otherwise onResume starts it once it sees the canister on another region.
	 */
	public void setParentRegion(RegionData parentData) {

		mParentData = parentData;
		updateHeaderView();

		// Start it immediately or at next start
		if(mExploreInterface != null) {
			mExploreInterface.setCitiesRegion(mParentData.getUuid());
			mExploreInterface.requestCities(true, true);
		}
	}

	/**
	 * Reloads whichever list this fragment shows; needs the fragment attached because the explore
	 * interface is used without a null check.
	 */
	public void onRefresh() {

		Log.d(LOG_TAG, "Refresh called");

		if(mRegionType == 0) {
			mExploreInterface.requestCities(true, true);
		} else {
			mExploreInterface.requestCountries(true, true);
		}
	}

	/**
	 * A countries list whose canister holds an error retries here, unless a countries request is
	 * already running; the cities list is left alone.
	 */
	public void onShow() {

		RegionListDataRootCanister canister = null;
		if(mAdapter != null) {
			canister = mAdapter.getAdapterData();
		}

		if(mRegionType == 1 && mExploreInterface != null && canister != null) {
			if(canister.getError() != null && !mExploreInterface.isCountriesRequestInProgress()) {
				Log.d(LOG_TAG, "Call countries refresh on show event");
				onRefresh();
			}
		}
	}

	/**
	 * Acts only for countries lists, and only when the adapter, explore interface and canister all
	 * exist.
	 */
	public void onHidden() {

		RegionListDataRootCanister canister = null;
		if(mAdapter != null) {
			canister = mAdapter.getAdapterData();
		}

		// Clear the error held by the adapter while no countries request is running

		if(mRegionType == 1 && mExploreInterface != null && canister != null) {
			if(canister.getError() != null && !mExploreInterface.isCountriesRequestInProgress()) {
				Log.d(LOG_TAG, "Call countries invalidate on hidden event");
				mAdapter.clearError();
			}
		}
	}

	// ================================================================================================================
	// MTHODS
	// ================================================================================================================

	private void updateHeaderView() {
		// For the cities list the title fills the region_all_country string, so a parent titled
		// Norway appears inside that phrase; the countries header shows the bare title. Needs
		// mParentData non-null whenever a header exists.
		if(mHeaderView != null) {
			String title = mParentData.getTitle();
			String content = title;
			if(mRegionType == 0) {
				content = getString(R.string.region_all_country, mParentData.getTitle());
			}
			TextView textView = (TextView)mHeaderView.findViewById(android.R.id.title);
			textView.setText(content);
		}
	}

	/**
	 * Opens the general system settings screen on the adapter's request, and logs instead when
	 * detached.
	 */
	private void showWirelessSettings() {
		Activity activity = getActivity();
		if(activity != null) {
			Intent intent = new Intent(Settings.ACTION_SETTINGS);
			activity.startActivity(intent);
		} else {
			Log.e(LOG_TAG, "Wireless settings cannot be displayed since there is no an activity attached");
		}
	}

	/**
	 * Opens the UserVoice screen through the helper with null as its second argument, and logs
	 * instead when detached.
	 */
	private void showSendFeedback() {
		FragmentActivity activity = getActivity();
		if(activity != null) {
			UserVoiceHelper.startUserVoice(activity, null);
		} else {
			Log.e(LOG_TAG, "Send feedback cannot be displayed since there is no an activity attached");
		}
	}

	// ================================================================================================================
	// INNER CLASS
	// ================================================================================================================

	private RegionListAdapter.RegionListAdapterListener mAdapterListener =
			new RegionListAdapter.RegionListAdapterListener() {
				// Forwards the adapter's three callbacks to this fragment; mAdapterListener is
				// handed to the adapter in onActivityCreated and removed in onDestroyView.
				@Override
				public void onRegionListAdapterSendFeedback(RegionListAdapter adapter) {
					showSendFeedback();
				}

				@Override
				public void onRegionListAdapterRefresh(RegionListAdapter adapter) {
					// Takes the same path as a manual refresh, so it reloads the list of this
					// fragment's type.
					onRefresh();
				}

				@Override
				public void onRegionListAdapterOpenWirelessSettings(RegionListAdapter adapter) {
					showWirelessSettings();
				}
			};

}
