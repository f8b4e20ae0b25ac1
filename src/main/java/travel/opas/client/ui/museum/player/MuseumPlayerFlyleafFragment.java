/*
 * Shows a museum playlist as swipeable pages inside one ViewPager, built once the parent playlist
 * data arrives through a canister listener registered with the museum activity. When the parent
 * UUID differs from the museum's UUID it is treated as a collection and gets three pages
 * (collection page, player, final slide); otherwise it gets two (player, final slide). The
 * selected item UUID and forced activation type are one-shot values: the adapter hands them to the
 * player page either when it builds that page or when the page becomes primary, then clears them.
 * Results, loading and error states pass through the base progress fragment's content, loading and
 * error views.
 */
package travel.opas.client.ui.museum.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;

import travel.opas.client.R;
import travel.opas.client.ui.base.widget.ExtendedViewPager;
import travel.opas.client.ui.error.MTGObjectErrorFragment;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.AMuseumProgressFragment;
import travel.opas.client.util.Log;

/**
 * Hosts the pager and exposes navigation calls (showItem, moveToBegin, moveToEnd, restart) that
 * map playlist positions onto page indexes.
 */
public class MuseumPlayerFlyleafFragment extends AMuseumProgressFragment implements MTGObjectErrorFragment.IMTGObjectErrorFragmentListener {

    private static final String LOG_TAG = MuseumPlayerFlyleafFragment.class.getSimpleName();

    /**
     * Pending selection for the player page; set to null once a player page has received it, so a
     * recreated page does not re-apply it.
     */
    private String mSelectedUUID;
    private String mParentUUID;
    /**
     * Consumed and cleared by the adapter's getForcePlayActivationType, so it applies to at most
     * one player page.
     */
    private String mForcePlayActivationType;
    private ExtendedViewPager mViewPager;

    /**
     * The argument keys written here are read back in onCreate; selectedUUID and
     * forcePlayActivationType may be null.
     */
    public static MuseumPlayerFlyleafFragment getInstance(String parentUUID, String selectedUUID, String forcePlayActivationType) {
        MuseumPlayerFlyleafFragment fragment = new MuseumPlayerFlyleafFragment();
        Bundle args = new Bundle();
        args.putString("parent_uuid_extra", parentUUID);
        args.putString("selected_uuid_extra", selectedUUID);
        args.putString("force_play_activation_type_extra", forcePlayActivationType);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mParentUUID = args.getString("parent_uuid_extra");
        mSelectedUUID = args.getString("selected_uuid_extra");
        mForcePlayActivationType = args.getString("force_play_activation_type_extra");
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        // The layout's root view is the pager itself, hence the direct cast.
        View contentView = inflater.inflate(R.layout.fragment_museum_player_flyleaf, null, false);
        mViewPager = (ExtendedViewPager) contentView;

        // Restores the pager state saved in onSaveInstanceState under the same key.
        if (savedInstanceState != null) {
            mViewPager.onRestoreInstanceState(savedInstanceState.getParcelable("view_pager_data_extra"));
        }

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Makes the action bar background fully transparent and hides its title over the pager.
        mActionBarView.setBackgroundAlpha(0);
        mActionBarView.setShowTitle(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mViewPager != null) {
            // Forwards the result to whichever page the adapter last recorded in setPrimaryItem,
            // since the pages are child fragments of this one.
            FlyleafPagerAdapter flyleafPagerAdapter = (FlyleafPagerAdapter) mViewPager.getAdapter();
            if (flyleafPagerAdapter != null) {
                Fragment currentFragment = flyleafPagerAdapter.getCurrentFragment();
                if (currentFragment != null) {
                    currentFragment.onActivityResult(requestCode, resultCode, data);
                } else Log.w(LOG_TAG, "onActivityResult: view pager current fragment not found");
            } else Log.w(LOG_TAG, "onActivityResult: view pager adapter not found");
        } else Log.w(LOG_TAG, "onActivityResult: view pager not found");
    }

    @Override
    public void onRefresh() {
        // Same request as addCanisterListeners but with true instead of false as the second
        // argument.
        mMuseumActivity.requestPlayListParent(mParentUUID, true);
    }

    public void startExhibition() {
        // The player is page 1 in a collection (after the collection page) and page 0 otherwise.
        if (isCollectionPlaylist())
            mViewPager.setCurrentItem(1, true);
        else
            mViewPager.setCurrentItem(0, true);
    }

    public void restart(String parentUUID, String selectedUUID, String forcePlayActivationType) {
        // Listeners are removed before the UUID fields change, so removal uses the old parent
        // UUID; clearing the adapter makes setUpViewPager build a fresh one whose page count
        // matches the new parent.
        setContentShown(false);
        removeCanisterListeners();
        mParentUUID = parentUUID;
        mSelectedUUID = selectedUUID;
        mForcePlayActivationType = forcePlayActivationType;
        mViewPager.setAdapter(null);
        addCanisterListeners();
    }

    public void moveToBegin() {
        // In a collection, going back means showing the collection page and setting paging mode 1;
        // outside a collection there is no earlier page, so the activity's home action runs
        // instead.
        if (isCollectionPlaylist()) {
            mViewPager.setCurrentItem(0, true);
            enablePaging(1);
        } else {
            if (mMuseumActivity != null)
                mMuseumActivity.onHomeAction();
        }
    }

    public void moveToEnd() {
        // The final slide is always the last page, e.g. index 2 of 3 for a collection, index 1 of
        // 2 otherwise.
        int page = isCollectionPlaylist() ? 2 : 1;
        mViewPager.setCurrentItem(page, true);
        enablePaging(2);
    }

    public void enablePaging(int enabledDirections) {
        // Guarded because this can be called before the content view exists.
        if (mViewPager != null) {
            mViewPager.setPagingEnabled(enabledDirections);
        }
    }

    @Override
    protected void addCanisterListeners() {
        // The listener is registered first so it receives the result of the request that follows.
        mMuseumActivity.addPlayListParentCanisterListener(mParentCanisterListener, mParentUUID);
        mMuseumActivity.requestPlayListParent(mParentUUID, false);
    }

    @Override
    protected void removeCanisterListeners() {
        mMuseumActivity.removePlayListParentCanisterListener(mParentCanisterListener, mParentUUID);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pager state is saved under the key read back in onCreateContentView.
        if (mViewPager != null)
            outState.putParcelable("view_pager_data_extra", mViewPager.onSaveInstanceState());

        super.onSaveInstanceState(outState);
    }

    public void showItem(String uuid, String activationType) {

        FlyleafPagerAdapter flyleafPagerAdapter = (FlyleafPagerAdapter) mViewPager.getAdapter();
        if (flyleafPagerAdapter != null) {
            // Choosing the parent itself drops any selection and shows page 0.
            if (mParentUUID.equals(uuid)) {
                mSelectedUUID = null;
                mViewPager.setCurrentItem(0);
            } else {
                mSelectedUUID = uuid;
                mForcePlayActivationType = activationType;

                // If the player is already on screen it gets the selection directly; otherwise
                // startExhibition scrolls to the player page and setPrimaryItem or getItem
                // delivers the stored values.
                Fragment currentFragment = flyleafPagerAdapter.getCurrentFragment();
                if (currentFragment instanceof MuseumPlayerFragment) {
                    MuseumPlayerFragment playerFragment = (MuseumPlayerFragment) currentFragment;
                    playerFragment.setSelectedUuid(uuid, activationType);
                } else {
                    startExhibition();
                }
            }
        } else {
            // Without an adapter the values are only stored; the adapter will read them when it is
            // created.
            mSelectedUUID = uuid;
            mForcePlayActivationType = activationType;
            Log.e(LOG_TAG, "Adapter is not set");
        }
    }

    private boolean isCollectionPlaylist() {
        // Collection mode is decided purely by comparing the parent UUID with the museum's UUID.
        return !mParentUUID.equals(mMuseumActivity.getMuseumUUID());
    }

    private void setUpViewPager() {
        // The first data update creates the adapter; later updates only refresh the existing
        // pages.
        if (mViewPager.getAdapter() == null) {
            FlyleafPagerAdapter flyleafPagerAdapter = new FlyleafPagerAdapter();
            mViewPager.setOnPageChangeListener(flyleafPagerAdapter);
            mViewPager.setAdapter(flyleafPagerAdapter);
            // Called by hand because no scroll event has fired yet, so the action bar starts fully
            // visible.
            flyleafPagerAdapter.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);

            // Outside a collection the player is already page 0, so only a collection needs to
            // scroll to it.
            if (isCollectionPlaylist() && mSelectedUUID != null) {
                startExhibition();
            }
        } else {
            mViewPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Acts both as page source and as the pager's page-change listener, and tracks the current
     * primary page.
     */
    private class FlyleafPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        private Fragment mCurrentFragment;

        public FlyleafPagerAdapter() {
            // Uses the child fragment manager so pages are nested inside this fragment.
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            AMuseumProgressFragment fragment = null;

            // Mapping: collection gives 0 collection page, 1 player, 2 final slide; otherwise 0
            // player, 1 final slide.
            switch (position) {
                case 0:
                    if (isCollectionPlaylist()) {
                        fragment = CollectionPageFragment.getInstance(mParentUUID);
                    } else {
                        fragment = MuseumPlayerFragment.getInstance(mParentUUID, mSelectedUUID, getForcePlayActivationType());
                    }
                    break;
                case 1:
                    if (isCollectionPlaylist()) {
                        fragment = MuseumPlayerFragment.getInstance(mParentUUID, mSelectedUUID, getForcePlayActivationType());
                    } else {
                        fragment = MuseumPlayerFinalSlideFragment.getInstance(mParentUUID);
                    }
                    break;
                case 2:
                    fragment = MuseumPlayerFinalSlideFragment.getInstance(mParentUUID);
                    break;
            }

            // The selection has been passed into this player's arguments, so it is cleared to keep
            // it from being applied again.
            if (fragment instanceof MuseumPlayerFragment) {
                mSelectedUUID = null;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return isCollectionPlaylist() ? 3 : 2;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Hides the action bar while the pager is dragging or settling and shows it again when
            // idle.
            mActionBarView.setAlpha(state == ViewPager.SCROLL_STATE_IDLE ? 1f : 0f);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            // Records the visible page for onActivityResult and showItem, and pushes a
            // still-pending selection into an existing player page.
            mCurrentFragment = (Fragment) object;
            if (mCurrentFragment instanceof MuseumPlayerFragment) {
                if (mSelectedUUID != null) {
                    MuseumPlayerFragment playerFragment = (MuseumPlayerFragment) mCurrentFragment;
                    playerFragment.setSelectedUuid(mSelectedUUID, getForcePlayActivationType());
                    mSelectedUUID = null;
                }
            }
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        /**
         * Read-and-clear: returns the stored type once, then null on later calls until it is set
         * again.
         */
        private String getForcePlayActivationType() {
            String activationType = null;
            if (mForcePlayActivationType != null) {
                activationType = mForcePlayActivationType;
                mForcePlayActivationType = null;
            }
            return activationType;
        }
    }


    @Override
    public void onDestroyOptionsMenu() {
        // Removes the favorite action from the shared action bar before the base class tears down
        // the menu.
        mActionBarView.removeAction(R.id.menuFavorite);
        super.onDestroyOptionsMenu();
    }

    private SimpleCanisterListener mParentCanisterListener = new SimpleCanisterListener(false) {

        @Override
        public void onAttachedToCanister(ICanister canister) {
            // Resets the inherited token to 0 before the base attach logic runs.
            mToken = 0;

            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterLoading(ICanister canister, boolean loading, Bundle fetchExtras) {
            super.onCanisterLoading(canister, loading, fetchExtras);
            // Only the start of loading is shown here; leaving the loading state happens through
            // showContent or showError in onCanisterUpdated.
            if (loading)
                showLoading();
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            // Updates can arrive after the fragment is detached from the activity; the UI is not
            // touched then.
            if (mMuseumActivity == null) {
                Log.w(LOG_TAG, "museum activity is not attached, unable to update UI");
                return;
            }

            MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister;
            MTGObjectExError error = museumCanister.getError();
            IDataRoot museumData = museumCanister.getData();

            // An error takes precedence over data; if both are null the current state is left
            // unchanged.
            if (error != null)
                showError(error);
            else if (museumData != null) {
                setUpViewPager();
                showContent();
            }

        }
    };
}
