/*
 * Hosts the single ExploreTopFragment under a fixed tag and relays its search-text and mode
 * callbacks to an outside listener. applyFragmentManager adds the fragment when the manager does
 * not hold it, or else binds to the existing one. getFragment caches the fragment and attaches the
 * relay to it. onDestroyView detaches the relay and drops the listener and the manager, so
 * applyFragmentManager must be called again before further use.
 */
package travel.opas.client.ui.explore;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.tellevik.framework.ui.widget.drawer.DrawerContainer;

public class ExploreTopContainer extends DrawerContainer {

    public interface ExploreTopContainerListener {
        void onExploreTopContainerRegionSearchTextChanged(String newText);
        void onExploreTopContainerNewMode(int newMode, int oldMode);
    }

    private static final String LOG_TAG = ExploreTopContainer.class.getSimpleName();
    private FragmentManager mFragmentManager;
    private ExploreTopFragment mExploreTopFragment;

    private ExploreTopContainerListener mListener;

    public ExploreTopContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void applyFragmentManager(FragmentManager fm) {
        mFragmentManager = fm;
        if (mFragmentManager.findFragmentByTag("travel.opas.client.ui.explore.ExploreTopFragment.FRAGMENT_TAG") == null) {
            // Here getFragment looks up the tag, finds nothing, creates a new instance and sets
            // its listener before the add.
            mFragmentManager.beginTransaction().add(getId(), getFragment(), "travel.opas.client.ui.explore.ExploreTopFragment.FRAGMENT_TAG").commit();
        } else {
            // The fragment already exists, for example after a restore; this call caches it and
            // reattaches the relay.
            getFragment();
        }
    }

    public void onDestroyView() {
        releaseFragment();
        mListener = null;
        mFragmentManager = null;
    }

    private ExploreTopFragment getFragment() {
        if (mExploreTopFragment == null) {
            mExploreTopFragment = (ExploreTopFragment) mFragmentManager.findFragmentByTag("travel.opas.client.ui.explore.ExploreTopFragment.FRAGMENT_TAG");
            if (mExploreTopFragment == null) {
                mExploreTopFragment = ExploreTopFragment.getInstance();
            }
            // The relay is set on both found and newly created fragments.
            mExploreTopFragment.setListener(mFragmentListener);
        }
        return mExploreTopFragment;
    }
    private void releaseFragment() {
        if (mExploreTopFragment != null) {
            // Detaching stops the fragment from calling back into this view after onDestroyView.
            mExploreTopFragment.setListener(null);
        }
        mExploreTopFragment = null;
    }

    public void setListener(ExploreTopContainerListener listener) {
        mListener = listener;
    }

    public void showLocationButton() {
        // If the cache was released, this needs mFragmentManager to be set again through
        // applyFragmentManager.
        ExploreTopFragment fragment = getFragment();
        if (fragment != null) {
            fragment.showLocationButton();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Each callback checks mListener for null, so events before setListener or after onDestroyView
     * are dropped.
     */
    private ExploreTopFragment.ExploreTopFragmentListener mFragmentListener = new ExploreTopFragment.ExploreTopFragmentListener() {
        @Override
        public void onExploreTopFragmentRegionSearchTextChanged(String newText) {
            if (mListener != null) {
                mListener.onExploreTopContainerRegionSearchTextChanged(newText);
            }
        }

        @Override
        public void onExploreTopFragmentNewMode(int newMode, int oldMode) {
            if (mListener != null) {
                mListener.onExploreTopContainerNewMode(newMode, oldMode);
            }
        }
    };
}
