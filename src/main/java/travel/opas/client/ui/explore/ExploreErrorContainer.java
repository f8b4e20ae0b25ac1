/*
 * Hosts one error fragment inside this view. Each show method swaps the fragment in through the
 * FragmentManager under a fixed tag with the chosen error mode, and the fragment's refresh and
 * change-location events are relayed to a container listener. applyFragmentManager must run before
 * any show method, because showFragment uses the stored manager. It also reattaches the relay to a
 * fragment already present under that tag. onDestroyView unhooks the fragment and drops the
 * listener and manager references.
 */
package travel.opas.client.ui.explore;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.tellevik.framework.ui.widget.drawer.DrawerContainer;

import travel.opas.client.util.Log;

public class ExploreErrorContainer extends DrawerContainer {
    private static final String LOG_TAG = ExploreErrorContainer.class.getSimpleName();

    private FragmentManager mFragmentManager;
    private ExploreErrorFragment mExploreErrorFragment;

    private ExploreErrorContainerListener mListener;

    /**
     * Events are forwarded only while a container listener is set. On refresh the current fragment
     * is unhooked first, so it stops delivering events before the listener reacts; a change of
     * location leaves the fragment hooked.
     */
    public ExploreErrorFragment.ExploreErrorFragmentListener mExploreErrorFragmentListener = new ExploreErrorFragment.ExploreErrorFragmentListener() {
        @Override
        public void onRefresh(boolean clearFilters, boolean allowLastKnownLocation) {
            if (mListener != null) {
                releaseFragment();
                mListener.onRefresh(clearFilters, allowLastKnownLocation);
            }
        }

        @Override
        public void onChangeLocation() {
            if (mListener != null) {
                mListener.onChangeLocation();
            }
        }
    };


    public ExploreErrorContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void applyFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
        // The tag must match the one used in showFragment, since it is how a fragment already held
        // by the manager is found again and reconnected.
        mExploreErrorFragment = (ExploreErrorFragment) mFragmentManager.findFragmentByTag("travel.opas.client.ui.explore.ExploreErrorFragment.FRAGMENT_TAG");
        if (mExploreErrorFragment != null) {
            mExploreErrorFragment.setListener(mExploreErrorFragmentListener);
        }
    }

    public void showNoConnectionError() {
        Log.d(LOG_TAG, "Show no connection error");
        showFragment(ExploreErrorFragment.MODE_NO_CONNECTION, -1);
    }

    public void showConnectionTimeoutError() {
        Log.d(LOG_TAG, "Show connection timeout error");
        showFragment(ExploreErrorFragment.MODE_CONNECTION_TIMEOUT, -1);
    }

    public void showUnknownError() {
        Log.d(LOG_TAG, "Show unknown error");
        showFragment(ExploreErrorFragment.MODE_UNEXPECTED_ERROR, -1);
    }

    public void showLocationNotAvailable() {
        Log.d(LOG_TAG, "Show location not available");
        showFragment(ExploreErrorFragment.MODE_LOCATION_NOT_AVAILABLE, -1);
    }

    public void showLocationTimeOut() {
        Log.d(LOG_TAG, "Show location timeout");
        showFragment(ExploreErrorFragment.MODE_LOCATION_TIMEOUT, -1);
    }

    public void showDataNotFound() {
        Log.d(LOG_TAG, "Show data not found");
        showFragment(ExploreErrorFragment.MODE_NO_DATA, -1);
    }

    /**
     * The given title resource is applied to the fragment; every other show method passes -1,
     * which means no custom title.
     */
    public void showDataWithFilterNotFound(int customTitleResId) {
        Log.d(LOG_TAG, "Show data with filter not found");
        showFragment(ExploreErrorFragment.MODE_NO_DATA_WITH_FILTER, customTitleResId);
    }

    public void showLocationNotPermitted() {
        Log.d(LOG_TAG, "Show location not permitted");
        showFragment(ExploreErrorFragment.MODE_LOCATION_NO_PERMISSION, -1);
    }

    private void showFragment(final int mode, int customTitleResId) {
        // The previous fragment loses its listener before the replace, so only the newly shown
        // fragment reports events.
        releaseFragment();
        mExploreErrorFragment = ExploreErrorFragment.getInstance(mode);
        if (customTitleResId != -1) {
            mExploreErrorFragment.setCustomTitle(customTitleResId);
        }
        // The fragment is placed into the container whose id is this view's own id, so this view
        // must have an id set.
        int viewId = getId();
        mFragmentManager.beginTransaction().replace(viewId, mExploreErrorFragment, "travel.opas.client.ui.explore.ExploreErrorFragment.FRAGMENT_TAG").commit();
        mExploreErrorFragment.setListener(mExploreErrorFragmentListener);
        mReady = false;
    }

    public void onDestroyView() {
        releaseFragment();
        mListener = null;
        mFragmentManager = null;
    }

    /**
     * Only the listener link and the reference are dropped; the fragment is not removed from the
     * FragmentManager.
     */
    private void releaseFragment() {
        if (mExploreErrorFragment != null) {
            mExploreErrorFragment.setListener(null);
        }
        mExploreErrorFragment = null;
    }

    public void setListener(ExploreErrorContainerListener listener) {
        mListener = listener;
    }

    @Override
    public void draw(Canvas canvas) {
        // A null canvas fails here with an explicit message instead of failing inside the
        // superclass drawing code.
        if (canvas == null) {
            throw new NullPointerException("Canvas is null");
        }
        super.draw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (canvas == null) {
            throw new NullPointerException("Canvas is null");
        }
        if (child == null) {
            throw new NullPointerException("child is null");
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Implemented by the owner of this container; onRefresh passes the fragment's clearFilters and
     * allowLastKnownLocation flags on unchanged.
     */
    interface ExploreErrorContainerListener {
        void onRefresh(boolean clearFilters, boolean allowLastKnownLocation);

        void onChangeLocation();
    }

}
