/*
 * Hosts a ViewPager over a DataRootDrawerPagerAdapter and reports two events to an optional
 * listener: a drawer item click passed up from the adapter's pages, and a page change the user
 * made by swiping. A selected page saved in a Bundle survives recreation. restoreData applies it
 * at once if the pager exists and the index fits the adapter. Otherwise it waits in
 * mRestoredSelectedItem until onCreateView or setData finds the pager present and enough pages. A
 * selection made from code is normally not reported, because only a drag followed by settling
 * marks the next selection as manual.
 */
package org.tellevik.framework.ui.widget.drawer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import org.tellevik.core2.IDataRoot;

import travel.opas.client.R;
import travel.opas.client.ui.base.map.DefaultDataRootMapTopDrawer;
import travel.opas.client.util.Log;

public class DataRootDrawerPager implements IDrawer, DefaultDataRootMapTopDrawer.DrawerListener {

    private static final String LOG_TAG = DataRootDrawerPager.class.getSimpleName();

    private DataRootDrawerPagerAdapter mTopDrawerAdapter;
    private DrawerPagerListener mListener;
    private ViewPager mViewPager;
    /**
     * -1 means nothing pending; a stored index is applied once and then cleared.
     */
    private int mRestoredSelectedItem = -1;
    private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        // Set when a drag ends in settling and cleared after every page selection, so only the
        // selection produced by that swipe is reported.
        private boolean mManualSelection;
        private int mLastState;

        @Override
        public void onPageSelected(int position) {
            // Example: a user drags (DRAGGING) and lets go (SETTLING), so the flag is set and this
            // position is reported. setCurrentItem from code never passes through DRAGGING, so it
            // reports nothing.
            if (mListener != null && mManualSelection) {
                mListener.onDrawerNewPageSelected(DataRootDrawerPager.this, position);
            }
            mManualSelection = false;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // settling right after dragging means the user swiped to another page
            if (state == ViewPager.SCROLL_STATE_SETTLING && mLastState == ViewPager.SCROLL_STATE_DRAGGING) {
                mManualSelection = true;
            }
            mLastState = state;
        }
    };

    public DataRootDrawerPager(DataRootDrawerPagerAdapter topDrawerAdapter) {
        mTopDrawerAdapter = topDrawerAdapter;
        // Clicks inside the adapter's pages come back through onDefaultTopDrawerClick.
        mTopDrawerAdapter.setListener(this);
    }


    @Override
    public final View onCreateView(Context context, LayoutInflater inflater, ViewGroup parent) {
        ViewGroup view =
                (ViewGroup) inflater.inflate(R.layout.top_drawer_pager, parent, false);
        mViewPager = view.findViewById(R.id.items);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        mViewPager.setAdapter(mTopDrawerAdapter);

        // A pending restore is applied without animation as soon as the pager exists and the index
        // is below the page count.
        if ((mRestoredSelectedItem >= 0) && (mRestoredSelectedItem < mTopDrawerAdapter.getCount())) {
            mViewPager.setCurrentItem(mRestoredSelectedItem, false);
            mRestoredSelectedItem = -1;
        }

        return view;
    }

    @Override
    public void applyContainer(DrawerContainer container) {
        return;
    }

    public void setData(IDataRoot root) {

        mTopDrawerAdapter.setData(root);
        if (mViewPager != null) {
            // Setting the adapter again makes the ViewPager destroy its current pages and build
            // them afresh from the new data.
            mViewPager.setAdapter(mTopDrawerAdapter);
        }

        // A restore that arrived before the data is applied here once the page count covers it.
        if (mViewPager != null && (mRestoredSelectedItem >= 0) && (mRestoredSelectedItem < mTopDrawerAdapter.getCount())) {
            mViewPager.setCurrentItem(mRestoredSelectedItem, false);
            mRestoredSelectedItem = -1;
        }
    }

    public void setListener(DrawerPagerListener listener) {
        mListener = listener;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mViewPager != null) {
            // Saved only when the view exists; a still-pending restored index is not written.
            outState.putInt("org.tellevik.framework.ui.widget.drawer.DrawerPager.EXTRA_SELECTED_ITEM", mViewPager.getCurrentItem());
        }
    }

    public void restoreData(Bundle savedInstanceState) {
        int selectedItem = savedInstanceState.getInt("org.tellevik.framework.ui.widget.drawer.DrawerPager.EXTRA_SELECTED_ITEM", -1);
        if ((mViewPager != null) && (selectedItem >= 0) && (selectedItem < mTopDrawerAdapter.getCount())) {
            mViewPager.setCurrentItem(selectedItem, false);
        } else {
            // Also keeps -1 or an index beyond the current page count; the range checks in
            // onCreateView and setData apply it later only if it becomes valid.
            mRestoredSelectedItem = selectedItem;
        }
    }

    public void setSelectedPosition(int position, boolean smoothScroll) {
        // Must be called after onCreateView, since mViewPager is used without a null check;
        // positions at or beyond the page count are ignored.
        if (position < mTopDrawerAdapter.getCount()) {
            if (mViewPager.getCurrentItem() != position) {
                // Without smoothScroll the pager jumps straight to the requested page.
                mViewPager.setCurrentItem(position, smoothScroll);
            }
        }
    }

    @Override
    public void onDefaultTopDrawerClick(DefaultDataRootMapTopDrawer item) {
        Log.d(LOG_TAG, "Item selected, uuid=" + item.getUuid());
        if (mListener != null) {
            // Relayed with this pager as the source.
            mListener.onDrawerItemClick(this, item);
        }
    }

    public interface DrawerPagerListener {
        void onDrawerItemClick(DataRootDrawerPager root, DefaultDataRootMapTopDrawer item);

        void onDrawerNewPageSelected(DataRootDrawerPager root, int position);
    }

}
