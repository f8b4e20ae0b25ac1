/*
 * Hosts user stories in a two-tab pager, with drafts at position 0 and published at position 1,
 * plus a floating add button and analytics screen views. The page listener keeps the add button
 * visible only on drafts. Entering the published tab calls deletePublishedDrafts and clears the
 * recent-publication count. The host activity is cast on attach and delivers background-task
 * callbacks, and the published-count result updates the published tab title. The current tab is
 * tracked in mIsDraftsOpen and saved in instance state, so screen views are not reported twice.
 */
package travel.opas.client.ui.user.story;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.user.story.list.backround.IUserStoryListBackgroundTaskListener;
import travel.opas.client.ui.user.story.list.backround.UserStoryListBackgroundTaskTag;
import travel.opas.client.userstory.service.UserStoryService;

public class UserStoryListFragment extends Fragment implements IUserStoryListBackgroundTaskListener {
    public static final String FRAGMENT_TAG = UserStoryListFragment.class.getName() + ".FRAGMENT_TAG";

    private static final String EXTRA_DRAFTS_OPEN = "extra_drafts_open";

    private IUserStoryListActivity mUserStoryListActivity;

    private FloatingActionButton mButtonAddStory;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    private UserStoryListViewPagerAdapter mViewPagerAdapter;

    /**
     * Starts true to match the pager's first page. The flag flips only on an actual tab change, so
     * the same screen view is not sent twice.
     */
    private boolean mIsDraftsOpen = true;
    /**
     * This count is shown in parentheses on the published tab title; zero hides it.
     */
    private int mRecentlyPublishedCount = 0;

    public static UserStoryListFragment getInstance() {
        return new UserStoryListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement IUserStoryListActivity, or this cast throws ClassCastException.
        mUserStoryListActivity = (IUserStoryListActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mUserStoryListActivity.registerUserStoryListBackgroundTaskListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_story_list, container, false);

        // A fresh start opens on drafts; a restored state keeps the saved flag and defaults to
        // true if it is absent.
        mIsDraftsOpen = savedInstanceState == null || savedInstanceState.getBoolean(EXTRA_DRAFTS_OPEN, true);

        mButtonAddStory = (FloatingActionButton) v.findViewById(R.id.button_add_story);
        mButtonAddStory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(UserStoryEditorActivity.getLaunchIntent(getContext(), null));
            }
        });

        mViewPagerAdapter = new UserStoryListViewPagerAdapter(getChildFragmentManager());

        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Last scroll state and selected page, kept so the scroll callbacks can decide the
            // button's visibility.
            int mState;
            int mPosition;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The button hides as soon as a drag actually moves the page; it is shown again
                // for drafts once the scroll settles.
                if (mState == ViewPager.SCROLL_STATE_DRAGGING && positionOffsetPixels > 0) {
                    mButtonAddStory.hide();
                }
            }

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
                switch (position) {
                    case 0:
                        mButtonAddStory.show();
                        if (!mIsDraftsOpen) {
                            mIsDraftsOpen = true;
                            StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_user_stories_drafts);
                        }
                        break;
                    case 1:
                        if (mIsDraftsOpen) {
                            mIsDraftsOpen = false;
                            StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_user_stories_published);
                        }

                        mButtonAddStory.hide();
                        // Selecting the published tab deletes published drafts, resets the count
                        // to zero and redraws the tab title without it.
                        UserStoryService.deletePublishedDrafts(getContext());

                        mRecentlyPublishedCount = 0;
                        mViewPagerAdapter.refreshPageTitle(position);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mState = state;
                // Settling and idle both re-apply the rule for the current page, restoring the
                // button that a drag may have hidden.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                    case ViewPager.SCROLL_STATE_SETTLING:
                        switch (mPosition) {
                            case 0:
                                mButtonAddStory.show();
                                break;
                            case 1:
                                mButtonAddStory.hide();
                                break;
                        }
                }
            }
        });

        mTabLayout = (TabLayout) v.findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(mViewPager);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen for the restored or last selected tab each time the fragment starts.
        StatisticHelper.sendScreenView(getActivity(), mIsDraftsOpen ? R.string.ga_screen_user_stories_drafts : R.string.ga_screen_user_stories_published);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_DRAFTS_OPEN, mIsDraftsOpen);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering here pairs with onActivityCreated; views and the adapter are then dropped
        // so they are not held past the view.
        mUserStoryListActivity.unregisterUserStoryListBackgroundTaskListener(this);
        if (mButtonAddStory != null) {
            mButtonAddStory.setOnClickListener(null);
        }
        mButtonAddStory = null;
        mViewPagerAdapter = null;
        mViewPager = null;
        mTabLayout = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mUserStoryListActivity = null;
    }

    public void showDrafts() {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(0);
        }
    }

    @Override
    public boolean onBackgroundTaskStarted(UserStoryListBackgroundTaskTag tag, Bundle args) {
        switch (tag) {
            case PUBLISHED_TOURIST_ATTRACTION_COUNT:
                return true;
            default:
                // NOTE: ignore other tags
                return false;
        }
    }

    @Override
    public boolean onBackgroundTaskStopped(UserStoryListBackgroundTaskTag tag, Bundle args) {
        switch (tag) {
            case PUBLISHED_TOURIST_ATTRACTION_COUNT:
                return true;
            default:
                // NOTE: ignore other tags
                return false;
        }
    }

    @Override
    public boolean onBackgroundTaskResult(UserStoryListBackgroundTaskTag tag, Bundle result) {
        // If the published tab is not showing, the result becomes the tab count, or 0 when the key
        // is missing. If it is showing, published drafts are deleted instead, as selecting that
        // tab does, and false is returned.
        switch (tag) {
            case PUBLISHED_TOURIST_ATTRACTION_COUNT:
                if (mViewPager.getCurrentItem() != 1) {
                    mRecentlyPublishedCount = result != null && result.containsKey("extra_key_count") ? result.getInt("extra_key_count") : 0;
                    mViewPagerAdapter.refreshPageTitle(1);

                    return true;
                } else {
                    UserStoryService.deletePublishedDrafts(getContext());
                }
                return false;
            default:
                // NOTE: ignore other tags
                return false;
        }
    }

    /**
     * Builds the two tab fragments and their titles; FragmentPagerAdapter calls getItem only when
     * it has no existing fragment for a position.
     */
    private class UserStoryListViewPagerAdapter extends FragmentPagerAdapter {

        UserStoryListViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return UserStoryListDraftsFragment.getInstance();
                case 1:
                    return UserStoryListPublishedFragment.getInstance();
                default:
                    throw new IllegalStateException("wrong position");
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.user_story_drafts_list);
                case 1:
                    // For example, a count of 3 gives the published title followed by (3),
                    // formatted with the default locale.
                    return mRecentlyPublishedCount > 0 ?
                            String.format(Locale.getDefault(), "%1$s (%2$d)", getString(R.string.user_story_published_list), mRecentlyPublishedCount) :
                            getString(R.string.user_story_published_list);
                default:
                    throw new IllegalStateException("wrong position");
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells ViewPager to treat every item as changed whenever
            // notifyDataSetChanged runs.
            return POSITION_NONE;
        }

        void refreshPageTitle(int position) {
            // Titles are set directly on the tab rather than through a data-set change, so the
            // pages are not rebuilt; a missing tab is skipped.
            TabLayout.Tab tab = mTabLayout.getTabAt(position);
            if (tab != null) {
                tab.setText(getPageTitle(position));
            }
        }
    }
}
