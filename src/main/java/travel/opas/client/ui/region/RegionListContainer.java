/*
 * Hosts a drawer panel that shows one of three fragment screens in its own view id: a countries
 * list, a cities list for a picked country, or a region search. Switching between them goes
 * through a shared FragmentManager and its back stack. applyFragmentManager must run first,
 * because every fragment lookup and mode change uses mFragmentManager, and onDestroyView clears it
 * together with the fragment references. Picking a country swaps in the cities list, while picks
 * from cities or search are forwarded to the outer listener. mMode, mPreviousMode and
 * mSetInitialOnShow survive recreation through the saved Bundle.
 */
package travel.opas.client.ui.region;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.ui.widget.drawer.DrawerContainer;

import travel.opas.client.util.Log;

public class RegionListContainer extends DrawerContainer {
	/** *************************************************************************************************************
	 * Constants
	 ****************************************************************************************************************/

	private final static String BUNDLE_FIELD_SUPERSTATE = "travel.opas.client.ui.base.region.RegionListContainer.BUNDLE_FIELD_SUPERSTATE";
	private final static String BUNDLE_FIELD_MODE = "travel.opas.client.ui.base.region.RegionListContainer.BUNDLE_FIELD_MODE";
	private final static String BUNDLE_FIELD_PREVIOS_MODE = "travel.opas.client.ui.base.region.RegionListContainer.BUNDLE_FIELD_PREVIOS_MODE";
	private final static String BUNDLE_FIELD_INITIAL_REQUIRED = "travel.opas.client.ui.base.region.RegionListContainer.BUNDLE_FIELD_INITIAL_REQUIRED";

	private final static String FRAGMENT_TAG_COUNTRIES = "travel.opas.client.ui.base.region.RegionListFragment.FRAGMENT_TAG_COUNTRIES";
	private final static String FRAGMENT_TAG_CITIES = "travel.opas.client.ui.base.region.RegionListFragment.FRAGMENT_TAG_CITIES";
	private final static String FRAGMENT_TAG_SEARCH = "travel.opas.client.ui.base.region.RegionSearchFragment.FRAGMENT_TAG";

	private final static String LOG_TAG = RegionListContainer.class.getSimpleName();
	/**
	 * Back stack entry names; setMode pops down to BACKSTACK_CITIES when leaving a search that was
	 * opened over the cities list.
	 */
	private static final String BACKSTACK_CITIES = "BACKSTACK_CITIES";
	private static final String BACKSTACK_SEARCH = "BACKSTACK_SEARCH";

	// Modes of this container
	private static final int MODE_COUNTRIES = 1;
	private static final int MODE_CITIES = 2;
	private static final int MODE_SEARCH = 3;

	// List types passed to RegionListFragment.getInstance
	private static final int LIST_TYPE_COUNTRIES = 1;
	/**
	 * Passed as the first argument of RegionListFragment.getInstance to pick which list the
	 * fragment shows.
	 */
	private static final int LIST_TYPE_CITIES = 0;

	/** *************************************************************************************************************
	 * Nested RegionListContainerListener
	 ****************************************************************************************************************/

	public interface RegionListContainerListener {
		public boolean onRegionListContainerItemSelected(RegionListContainer regionListContainer, RegionData regionData);

		public boolean onRegionListContainerCurrentLocationSelected(RegionListContainer regionListContainer);
	}

	/** *************************************************************************************************************
	 * Instance vars
	 ****************************************************************************************************************/

	private RegionListContainerListener mListener;
	private FragmentManager mFragmentManager;

	private RegionListFragment mCountriesFragment;
	private RegionListFragment mCitiesFragment;
	private RegionSearchFragment mRegionSearchFragment;

	private int mListBackgroundResId;

	private int mMode = MODE_COUNTRIES;
	/**
	 * Mode that onBackPressed returns to when leaving search, e.g. countries then cities then
	 * search gives back to cities.
	 */
	private int mPreviousMode = MODE_COUNTRIES;

	/**
	 * When true, the next onShow resets the panel to the countries list; it is set on any
	 * selection or on hiding and cleared on entering cities or search.
	 */
	private boolean mSetInitialOnShow = false;

	/**
	 * One shared listener for the cities fragment; every pick marks the panel for reset on next
	 * show and forwards the region outward.
	 */
	private final RegionListFragment.RegionListFragmentListener mCitiesFragmentListener = new RegionListFragment.RegionListFragmentListener() {
		@Override
		public void onRegionListFragmentItemSelected(RegionData region) {
			mSetInitialOnShow = true;
			notifyOnRegionSelected(region);
		}

		@Override
		public void onRegionListHeaderSelected(RegionData region) {
			mSetInitialOnShow = true;
			notifyOnRegionSelected(region);
		}
	};

	/**
	 * Same handling for search results as for city picks.
	 */
	private final RegionSearchFragment.RegionSearchFragmentListener mSearchFragmentListener = new RegionSearchFragment.RegionSearchFragmentListener() {
		@Override
		public void onRegionSearchFragmentSelected(RegionData region) {
			mSetInitialOnShow = true;
			notifyOnRegionSelected(region);
		}
	};

	/**
	 * The background attribute is read here so list fragments created later get the same
	 * background resource.
	 */
	public RegionListContainer(Context context, AttributeSet attrs) {
		super(context, attrs);

		parseAttrs(context, attrs);
	}

	/**
	 * On first use the countries fragment is added; after recreation the manager already holds it
	 * under the tag, so only its listener is reattached. Cities and search use create=false, so
	 * they only rebind listeners on fragments the manager restored.
	 */
	public void applyFragmentManager(FragmentManager fragmentManager) {
		mFragmentManager = fragmentManager;

		if (mFragmentManager.findFragmentByTag(FRAGMENT_TAG_COUNTRIES) == null) {
			mFragmentManager.beginTransaction().add(getId(), initCountriesFragment(true), FRAGMENT_TAG_COUNTRIES).commit();
		} else {
			initCountriesFragment(false);
		}

		initCitiesFragment(false);
		initSearchFragment(false);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();

		bundle.putParcelable(BUNDLE_FIELD_SUPERSTATE, super.onSaveInstanceState());
		bundle.putInt(BUNDLE_FIELD_MODE, mMode);
		bundle.putInt(BUNDLE_FIELD_PREVIOS_MODE, mPreviousMode);
		bundle.putBoolean(BUNDLE_FIELD_INITIAL_REQUIRED, mSetInitialOnShow);

		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;

			// The superstate key marks a Bundle written by onSaveInstanceState; any other state
			// passes to the superclass unchanged.
			if (bundle.containsKey(BUNDLE_FIELD_SUPERSTATE)) {
				mMode = bundle.getInt(BUNDLE_FIELD_MODE);
				mPreviousMode = bundle.getInt(BUNDLE_FIELD_PREVIOS_MODE);
				state = bundle.getParcelable(BUNDLE_FIELD_SUPERSTATE);

				mSetInitialOnShow = bundle.getBoolean(BUNDLE_FIELD_INITIAL_REQUIRED);
			}
		}

		super.onRestoreInstanceState(state);
	}

	/**
	 * The first query pushes the search fragment; later queries only update it.
	 */
	public void onQueryChanged(String query) {
		if (mMode != MODE_SEARCH) {
			setMode(MODE_SEARCH);
		}

		initSearchFragment(true).setQuery(query);
	}

	/**
	 * Listeners are detached so retained fragments no longer call into this view;
	 * applyFragmentManager must run again before any further use.
	 */
	public void onDestroyView() {
		releaseCitiesFragment();
		releaseCountriesFragment();
		releaseSearchFragment();

		mListener = null;
		mFragmentManager = null;
	}

	public void onRefresh() {
		switch (mMode) {
		case MODE_CITIES:
			initCitiesFragment(true).onRefresh();
			break;
		case MODE_COUNTRIES:
			initCountriesFragment(true).onRefresh();
			break;
		case MODE_SEARCH:
			initSearchFragment(true).onRefresh();
			break;
		default:
			throw new RuntimeException("Unexpected mode " + mMode);
		}
	}

	/**
	 * Returns false only in countries mode, leaving the back press to the caller; cities goes to
	 * countries and search goes to the previous mode.
	 */
	public boolean onBackPressed() {
		boolean processed = true;

		switch (mMode) {
		case MODE_CITIES:
			setMode(MODE_COUNTRIES);
			break;
		case MODE_SEARCH:
			setMode(mPreviousMode);
			break;
		case MODE_COUNTRIES:
			processed = false;
			break;
		default:
			throw new RuntimeException("Unexpected mode " + mMode);
		}

		return processed;
	}

	@Override
	protected void setState(State state) {
		// getState() still holds the old state here, because super.setState runs last. The
		// countries fragment is told it is shown at CHANGE_SHOW, or at SHOWN only when not reached
		// from CHANGE_SHOW, so one showing notifies it once.
		if (mCountriesFragment != null && (state == State.CHANGE_SHOW || state == State.SHOWN && getState() != State.CHANGE_SHOW) && mMode == MODE_COUNTRIES) {
			mCountriesFragment.onShow();
		} else if (mCountriesFragment != null && state == State.HIDDEN && mMode == MODE_COUNTRIES) {
			mCountriesFragment.onHidden();
		}

		// Any hide makes the next onShow return to the countries list.
		if (state == State.HIDDEN) {
			mSetInitialOnShow = true;
		}

		super.setState(state);
	}

	public void onShow() {
		if (mSetInitialOnShow) {
			setMode(MODE_COUNTRIES);
		}
	}

	public int getRegionListMode() {
		return mMode;
	}

	private void parseAttrs(Context context, AttributeSet attrs) {
		// Only android:background is requested, so it is index 0; the id is 0 when the attribute
		// is unset.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.background });

		mListBackgroundResId = typedArray.getResourceId(0, 0);

		typedArray.recycle();
	}

	private void setMode(int newMode) {
		Log.d(LOG_TAG, "Set mode called, newMode=" + newMode);

		// Same-mode calls do nothing, so mPreviousMode keeps the mode before the current one.
		if (newMode == mMode) {
			return;
		} else {
			mPreviousMode = mMode;
		}

		switch (newMode) {
		case MODE_COUNTRIES: {
			int backStackEntryCount = mFragmentManager.getBackStackEntryCount();

			// Cities was pushed with addToBackStack, so popping it shows the countries fragment
			// again.
			if (mMode == MODE_CITIES && backStackEntryCount > 0) {
				mFragmentManager.popBackStack();
			} else if (mMode == MODE_SEARCH && backStackEntryCount > 0) {
				// With cities and search both stacked (count 2), popping to BACKSTACK_CITIES with
				// flag 0 keeps the cities entry and removes search; the following pop then removes
				// cities, leaving countries.
				if (backStackEntryCount > 1) {
					mFragmentManager.popBackStack(BACKSTACK_CITIES, 0);
				}

				mFragmentManager.popBackStack();
			} else {
				// Nothing to pop, so the countries fragment replaces whatever is in the container.
				mFragmentManager.beginTransaction().replace(getId(), initCountriesFragment(true), FRAGMENT_TAG_COUNTRIES).commit();
			}

			// Only the cached references and listeners are dropped; the pops above remove the
			// fragments themselves.
			releaseCitiesFragment();
			releaseSearchFragment();
		}
			break;
		case MODE_CITIES: {
			int backStackEntryCount = mFragmentManager.getBackStackEntryCount();

			// Pushed onto the back stack so returning to countries is a single pop.
			if (mMode == MODE_COUNTRIES) {
				mFragmentManager.beginTransaction().replace(getId(), initCitiesFragment(true), FRAGMENT_TAG_CITIES).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(BACKSTACK_CITIES).commit();
			} else if (mMode == MODE_SEARCH && backStackEntryCount > 0) {
				mFragmentManager.popBackStack();
			} else {
				mFragmentManager.beginTransaction().replace(getId(), initCitiesFragment(true), FRAGMENT_TAG_CITIES).commit();
			}

			releaseSearchFragment();
			mSetInitialOnShow = false;
		}
			break;
		case MODE_SEARCH: {
			// A current mode of 0 means no screen is in place yet, so search is added without a
			// back stack entry; otherwise it is pushed as BACKSTACK_SEARCH.
			if (mMode != 0) {
				mFragmentManager.beginTransaction().replace(getId(), initSearchFragment(true), FRAGMENT_TAG_SEARCH).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(BACKSTACK_SEARCH).commit();
			} else {
				mFragmentManager.beginTransaction().add(getId(), initSearchFragment(true), FRAGMENT_TAG_SEARCH).commit();
			}

			mSetInitialOnShow = false;
		}
			break;
		default:
			throw new RuntimeException("Unexpected mode " + newMode);
		}

		// Assigned last because every branch above decides its transaction by the old mode.
		mMode = newMode;
	}

	private void notifyOnRegionSelected(RegionData region) {
		if (mListener != null) {
			mListener.onRegionListContainerItemSelected(RegionListContainer.this, region);
		}
	}

	private void notifyOnCurrentLocationSelected() {
		if (mListener != null) {
			mListener.onRegionListContainerCurrentLocationSelected(RegionListContainer.this);
		}
	}

	/**
	 * Reuses a fragment the manager holds under the tag, else creates one; the listener is
	 * attached once per cached instance. A country pick loads its cities and switches mode, and a
	 * header pick reports the current location.
	 */
	private RegionListFragment initCountriesFragment(boolean create) {
		if (mCountriesFragment == null) {
			mCountriesFragment = (RegionListFragment) mFragmentManager.findFragmentByTag(FRAGMENT_TAG_COUNTRIES);

			if (mCountriesFragment == null) {
				mCountriesFragment = RegionListFragment.getInstance(LIST_TYPE_COUNTRIES, mListBackgroundResId);
			}

			mCountriesFragment.setListener(new RegionListFragment.RegionListFragmentListener() {
				@Override
				public void onRegionListFragmentItemSelected(RegionData region) {
					Log.d(LOG_TAG, "Countries fragment item selected");

					RegionData rootRegion = region;

					initCitiesFragment(true).setParentRegion(rootRegion);
					setMode(MODE_CITIES);
				}

				@Override
				public void onRegionListHeaderSelected(RegionData region) {
					mSetInitialOnShow = true;
					notifyOnCurrentLocationSelected();
				}
			});
		}

		return mCountriesFragment;
	}

	private void releaseCountriesFragment() {
		if (mCountriesFragment != null) {
			mCountriesFragment.setListener(null);
			mCountriesFragment = null;
		}
	}

	/**
	 * With create false this returns null when the manager holds no cities fragment; the callers
	 * passing false ignore the result.
	 */
	private RegionListFragment initCitiesFragment(boolean create) {
		if (mCitiesFragment == null) {
			mCitiesFragment = (RegionListFragment) mFragmentManager.findFragmentByTag(FRAGMENT_TAG_CITIES);

			if (mCitiesFragment == null && create) {
				mCitiesFragment = RegionListFragment.getInstance(LIST_TYPE_CITIES, mListBackgroundResId);
			}

			if (mCitiesFragment != null) {
				mCitiesFragment.setListener(mCitiesFragmentListener);
			}
		}

		return mCitiesFragment;
	}

	private void releaseCitiesFragment() {
		if (mCitiesFragment != null) {
			mCitiesFragment.setListener(null);
			mCitiesFragment = null;
		}
	}

	/**
	 * Same lookup and create rules as initCitiesFragment, for the search fragment.
	 */
	private RegionSearchFragment initSearchFragment(boolean create) {
		if (mRegionSearchFragment == null) {
			mRegionSearchFragment = (RegionSearchFragment) mFragmentManager.findFragmentByTag(FRAGMENT_TAG_SEARCH);

			if (mRegionSearchFragment == null && create) {
				mRegionSearchFragment = RegionSearchFragment.getInstance();
			}

			if (mRegionSearchFragment != null) {
				mRegionSearchFragment.setListener(mSearchFragmentListener);
			}
		}

		return mRegionSearchFragment;
	}

	private void releaseSearchFragment() {
		if (mRegionSearchFragment != null) {
			mRegionSearchFragment.setListener(null);
			mRegionSearchFragment = null;
		}
	}

	/**
	 * Receives region and current-location picks; onDestroyView clears it, so it must be set again
	 * after a view rebuild.
	 */
	public void setListener(RegionListContainerListener listener) {
		mListener = listener;
	}
}
