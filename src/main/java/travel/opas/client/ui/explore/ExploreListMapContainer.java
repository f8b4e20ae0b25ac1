/*
 * Hosts either the explore list fragment or the explore map fragment in this view's own id,
 * swapping them on request and forwarding drawer-container and region-selection calls to them.
 * When showMap or showList switches fragments, it saves the outgoing fragment's state into a
 * Bundle and seeds a newly created incoming fragment with the Bundle kept from the last time that
 * fragment was shown. mContainers and isEnabled record what callers have applied, so a newly
 * created fragment can be brought to the same drawer state once its transaction has executed.
 * applyFragmentManager must run before any other method, because each of them dereferences
 * mFragmentManager.
 */
package travel.opas.client.ui.explore;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.LinkedList;

import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.ui.widget.drawer.DrawerContainer;
import org.tellevik.framework.ui.widget.drawer.IDrawerContainer;
import org.tellevik.framework.ui.widget.drawer.IDrawerContainerDriver;

import travel.opas.client.ui.base.fragment.BaseMapDataRootFragment;
import travel.opas.client.util.Log;

public class ExploreListMapContainer extends DrawerContainer implements IDrawerContainerDriver, ExploreFragment.RegionListener {

    private static final String LOG_TAG = ExploreListMapContainer.class.getSimpleName();

    private FragmentManager mFragmentManager;
    /**
     * Tag of the fragment currently shown. Release policy, detector and region calls go only to
     * this fragment, while add, remove and sync calls go to whichever fragments exist under either
     * tag.
     */
    private String mFragmentTag = "explore_list_fragment";
    /**
     * Every container passed to addContainer and not yet removed, in insertion order. The list is
     * replayed onto a fragment that showMap or showList has to create.
     */
    private final LinkedList<IDrawerContainer> mContainers = new LinkedList<IDrawerContainer>();
    // 0 - list, 1 - map
    private int mExploreState = 0;
    /**
     * Last state set by enableDetector or disableDetector, starting false. It is re-applied to
     * whichever fragment is shown next.
     */
    private boolean isEnabled;

    /**
     * Filled from the list fragment when switching to the map. It is consumed and cleared only
     * when showList has to create a new list fragment, so it seeds one instance at most.
     */
    private Bundle mListSavedState;

    private Bundle mMapSavedState;

    public ExploreListMapContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * forceMode picks the first fragment. 0 shows the list; any other value, for example 1, shows
     * the map.
     */
    public void applyFragmentManager(FragmentManager fragmentManager, int forceMode) {
        mFragmentManager = fragmentManager;
        mExploreState = forceMode;

        if (mExploreState == 0) {
            showList();
        } else {
            showMap();
        }

    }

    @Override
    public int getReleasePolicy() {
        Fragment fragment = mFragmentManager.findFragmentByTag(mFragmentTag);
        if (fragment != null && fragment instanceof IDrawerContainerDriver) {
            return ((IDrawerContainerDriver) fragment).getReleasePolicy();
        }
        // Returned when no fragment exists under the current tag or the fragment is not a driver.
        return -1;
    }

    @Override
    public void addContainer(IDrawerContainer container) {
        // no need for performing transaction here.
        Fragment listFragment = mFragmentManager.findFragmentByTag("explore_list_fragment");
        if (listFragment != null && listFragment instanceof IDrawerContainerDriver) {
            ((IDrawerContainerDriver) listFragment).addContainer(container);
        }

        Fragment mapFragment = mFragmentManager.findFragmentByTag("explore_map_fragment");
        if (mapFragment != null && mapFragment instanceof IDrawerContainerDriver) {
            ((IDrawerContainerDriver) mapFragment).addContainer(container);
        }

        // Also recorded locally, so a fragment created later receives the container through the
        // replay in showMap or showList.
        mContainers.add(container);
    }

    @Override
    public void removeContainer(IDrawerContainer container) {
        // no need for performing transaction here
        Fragment listFragment = mFragmentManager.findFragmentByTag("explore_list_fragment");
        if (listFragment != null && listFragment instanceof IDrawerContainerDriver) {
            ((IDrawerContainerDriver) listFragment).removeContainer(container);
        }

        Fragment mapFragment = mFragmentManager.findFragmentByTag("explore_map_fragment");
        if (mapFragment != null && mapFragment instanceof IDrawerContainerDriver) {
            ((IDrawerContainerDriver) mapFragment).removeContainer(container);
        }

        // Dropping it here keeps it out of the replay onto fragments created later.
        mContainers.remove(container);
    }

    @Override
    public void syncContainer(IDrawerContainer container) {
        // no need for performing transaction here
        Fragment listFragment = mFragmentManager.findFragmentByTag("explore_list_fragment");
        if (listFragment != null && listFragment instanceof IDrawerContainerDriver) {
            ((IDrawerContainerDriver) listFragment).syncContainer(container);
        }

        Fragment mapFragment = mFragmentManager.findFragmentByTag("explore_map_fragment");
        if (mapFragment != null && mapFragment instanceof IDrawerContainerDriver) {
            ((IDrawerContainerDriver) mapFragment).syncContainer(container);
        }

    }

    @Override
    public void enableDetector() {
        Fragment fragment = mFragmentManager.findFragmentByTag(mFragmentTag);
        if (fragment != null && fragment instanceof IDrawerContainerDriver) {
            ((IDrawerContainerDriver) fragment).enableDetector();
        }
        // Recorded even when no fragment was found, so the next showMap or showList can still
        // enable the detector.
        isEnabled = true;
    }

    @Override
    public void disableDetector() {
        Fragment fragment = mFragmentManager.findFragmentByTag(mFragmentTag);
        if (fragment != null && fragment instanceof IDrawerContainerDriver) {
            ((IDrawerContainerDriver) fragment).disableDetector();
        }
        isEnabled = false;
    }

    @Override
    public boolean onCurrentLocationSelected() {
        Fragment fragment = mFragmentManager.findFragmentByTag(mFragmentTag);
        if (fragment != null && fragment instanceof ExploreFragment.RegionListener) {
            return ((ExploreFragment.RegionListener) fragment).onCurrentLocationSelected();
        }
        // Returns true when the shown fragment does not listen for region events; onRegionSelected
        // does the same.
        return true;
    }

    @Override
    public boolean onRegionSelected(RegionData region) {
        Fragment fragment = mFragmentManager.findFragmentByTag(mFragmentTag);
        if (fragment != null && fragment instanceof ExploreFragment.RegionListener) {
            return ((ExploreFragment.RegionListener) fragment).onRegionSelected(region);
        }
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BaseMapDataRootFragment fragment;
        // Only the map fragment receives permission results. The lookup is by tag, whichever
        // fragment is shown; if none is found, the result is only logged.
        fragment = (ExploreMapFragment) mFragmentManager.findFragmentByTag("explore_map_fragment");
        if (fragment != null) {
            Log.w(LOG_TAG, "onRequestPermissionsResult: mapFragment");
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Log.w(LOG_TAG, "onRequestPermissionsResult: not found");
        }
    }

    public void showMap() {
        ExploreMapFragment fragment = (ExploreMapFragment) mFragmentManager.findFragmentByTag("explore_map_fragment");
        Fragment listFragment = mFragmentManager.findFragmentByTag("explore_list_fragment");

        // Saves the list's state before it is replaced, so that a list fragment recreated by
        // showList can restore it.
        if (listFragment != null) {
            mListSavedState = new Bundle();
            listFragment.onSaveInstanceState(mListSavedState);
        }

        boolean isNewFragment = false;
        // A map fragment already in the manager is reused and mMapSavedState is left as it is.
        // Otherwise a new fragment is built from the saved Bundle, which is then cleared so it is
        // used once.
        if (fragment == null) {
            isNewFragment = true;
            fragment = ExploreMapFragment.getInstance(mMapSavedState);
            mMapSavedState = null;
        }

        // Three cases follow. If another fragment occupies this id, it is replaced; if the slot is
        // empty, the map is added; if the map is already there, no transaction is made.
        Fragment currentFragment = mFragmentManager.findFragmentById(getId());
        if (currentFragment != null && currentFragment != fragment) {
            mFragmentManager.beginTransaction()
                    .replace(getId(), fragment, "explore_map_fragment")
                    .commit();
        } else if (currentFragment == null){
            mFragmentManager.beginTransaction()
                    .add(getId(), fragment, "explore_map_fragment")
                    .commit();
        }

        mFragmentTag = "explore_map_fragment";
        mExploreState = 1;
        // Runs the commit at once, so the fragment is attached before the containers and the
        // detector are applied below.
        mFragmentManager.executePendingTransactions();

        // A reused fragment already received each container through addContainer, so only a new
        // one gets the replay; this avoids adding containers twice.
        if (isNewFragment) {
            // new fragment instance
            for (IDrawerContainer container : mContainers) {
                fragment.addContainer(container);
            }
        }

        if (isEnabled) {
            fragment.enableDetector();
        }
        // Only the map is told it is shown; showList has no matching call.
        fragment.onShow();
    }

    /**
     * Mirrors showMap with the roles swapped. It saves the map's state and restores the list from
     * mListSavedState, and it makes no onShow call.
     */
    public void showList() {
        ExploreListFragment fragment = (ExploreListFragment) mFragmentManager.findFragmentByTag("explore_list_fragment");
        Fragment mapFragment = mFragmentManager.findFragmentByTag("explore_map_fragment");

        if (mapFragment != null) {
            mMapSavedState = new Bundle();
            mapFragment.onSaveInstanceState(mMapSavedState);
        }

        boolean isNewFragment = false;
        if (fragment == null) {
            isNewFragment = true;
            fragment = ExploreListFragment.getInstance(mListSavedState);
            mListSavedState = null;
        }

        Fragment currentFragment = mFragmentManager.findFragmentById(getId());
        if (currentFragment != null && currentFragment != fragment) {
            mFragmentManager.beginTransaction()
                    .replace(getId(), fragment, "explore_list_fragment")
                    .commit();
        } else if (currentFragment == null){
            mFragmentManager.beginTransaction()
                    .add(getId(), fragment, "explore_list_fragment")
                    .commit();
        }

        mFragmentTag = "explore_list_fragment";
        mExploreState = 0;
        mFragmentManager.executePendingTransactions();

        if (isNewFragment) {
            // new fragment instance
            for (IDrawerContainer container : mContainers) {
                fragment.addContainer(container);
            }
        }
        if (isEnabled) {
            fragment.enableDetector();
        }
    }

    /**
     * Reflects the last showList or showMap call, or the forceMode given to applyFragmentManager.
     */
    public int getExploreState() {
        return mExploreState;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }
}
