/*
 * Hosts the explore filter fragment inside a drawer view and relays its events.
 * applyFragmentManager must run first: it stores the manager and, if no fragment carries the
 * filter tag yet, adds one into this view's own id. getFragment lazily finds or creates that
 * fragment and hooks a listener that forwards close events to whatever listener is set later.
 * syncFilter and onActivityResult pass through to the same fragment.
 */
package travel.opas.client.ui.explore.filter;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.tellevik.framework.ui.widget.drawer.DrawerContainer;

public class ExploreFilterContainer extends DrawerContainer {

    private IExploreFilterViewListener mListener;
    private FragmentManager mFragmentManager;
    private ExploreFilterFragment mFilterFragment;

    /**
     * Must be called before syncFilter or onActivityResult, since getFragment reads
     * mFragmentManager. When the tagged fragment already exists, as after recreation, it only
     * caches it and re-attaches the forwarding listener.
     */
    public void applyFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;

        String filterFragmentTag = ExploreFilterFragment.FRAGMENT_TAG;

        Fragment fragment = mFragmentManager.findFragmentByTag(filterFragmentTag);

        if (fragment == null) {
            mFragmentManager.beginTransaction().add(getId(), getFragment(), filterFragmentTag).commit();
        } else {
            mFilterFragment = getFragment();
        }
    }

    public void setExploreFilterListener(IExploreFilterViewListener listener) {
        mListener = listener;
    }

    // Reloads the stored filter and languages into the fragment
    public void syncFilter() {
        ExploreFilterFragment fragment = getFragment();

        if (fragment != null) {
            fragment.syncFilter(getContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ExploreFilterFragment exploreFilterFragment = getFragment();

        if (exploreFilterFragment != null) {
            exploreFilterFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Caches the fragment on first call. The forwarding listener reads mListener at event time, so
     * setExploreFilterListener may be called before or after this.
     */
    private ExploreFilterFragment getFragment() {
        if (mFilterFragment == null) {
            mFilterFragment = (ExploreFilterFragment) mFragmentManager.findFragmentByTag(ExploreFilterFragment.FRAGMENT_TAG);

            if (mFilterFragment == null) {
                mFilterFragment = ExploreFilterFragment.getInstance();
            }

            mFilterFragment.setListener(new IExploreFilterViewListener() {
                @Override
                public void onFilterClose(boolean needReload) {
                    if (mListener != null) {
                        mListener.onFilterClose(needReload);
                    }
                }
            });
        }

        return mFilterFragment;
    }


    public interface IExploreFilterViewListener {
        void onFilterClose(boolean needReload);
    }

    public ExploreFilterContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
