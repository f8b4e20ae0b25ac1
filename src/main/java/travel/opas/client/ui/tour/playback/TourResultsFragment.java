/*
 * Shows the results of an outdoor tour. A horizontal two-page pager holds a summary page, which
 * contains a vertical pager (overview and statistics) plus share and rate buttons, and an authors'
 * closing-message page. Page contents come from the playback binder, so pages built before
 * playback exists are filled later in onPlaybackCreated. Score text and the pie chart animate the
 * first time the drawer expands, and a saved flag stops that animation from replaying after
 * recreation. Sharing draws an offscreen copy of the summary into a PNG and sends it through a
 * chooser. Rating uses the user's review, which a canister listener caches.
 */
package travel.opas.client.ui.tour.playback;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.ICity;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ICountry;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;
import org.tellevik.framework.utils.BitmapUtils;
import org.tellevik.framework.utils.FileUtils;

import travel.opas.client.R;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.ui.base.widget.PieProgressBar;
import travel.opas.client.ui.outdoor.AOutdoorFragment;
import travel.opas.client.ui.outdoor.IOutdoorPlaybackActivity;
import travel.opas.client.ui.outdoor.IOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.behaviour.DrawerBehaviour;
import travel.opas.client.ui.review.RateDialogFragment;
import travel.opas.client.util.HtmlHelper;
import travel.opas.client.util.Log;

/**
 * Hears playback creation from the host activity and tour completion from the binder; the parent
 * fragment must implement IOutdoorPlaybackController, and onCreate enforces this.
 */
public class TourResultsFragment extends AOutdoorFragment<ITourPlaybackBinder> implements IOutdoorPlaybackActivity.IPlaybackCreationListener, ITourPlaybackBinder.ITourCompleteListener {

    /**
     * Bundle key for the "scores already animated" flag; prefixing the class name keeps it apart
     * from other keys in the same saved state.
     */
    private static final String SAVED_STATE_SCORES_ANIMATED = TourResultsFragment.class.getName() + "#SAVED_STATE_SCORES_ANIMATED";
    private static final String LOG_TAG = TourResultsFragment.class.getSimpleName();

    /**
     * Activated while the tour is in progress and deactivated once it is complete, so the layout
     * can style the two states differently.
     */
    private View mBackgroundContainer;
    /**
     * Bound each time the horizontal pager instantiates its summary page, and nulled when that
     * page or the whole view is destroyed, so callers must null-check it.
     */
    private ViewPager mVerticalViewPager;
    private VerticalPagerAdapter mVerticalPagerAdapter;
    private ViewPager mHorizontalViewPager;
    private HorizontalPagerAdapter mHorizontalPagerAdapter;
    private IOutdoorPlaybackController mPlaybackController;
    /**
     * Created once per fragment instance rather than per view, so mScoresAnimated and the score
     * numbers outlive a destroyed and recreated view.
     */
    private ScoresHolder mScoresHolder = new ScoresHolder();

    /**
     * Holds the latest review of the current user; the rate button reads it to choose which dialog
     * to open.
     */
    private MyReviewListener mMyReviewListener = new MyReviewListener();
    /**
     * Consulted and cleared when a result with request code 1000 arrives.
     */
    private String mSharedImagePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof IOutdoorPlaybackController) {
            mPlaybackController = (IOutdoorPlaybackController) parentFragment;
        } else {
            // Fails at creation instead of with a null pointer later, because navigation, drawer
            // registration and teardown all go through this controller.
            throw new IllegalArgumentException("Parent fragment must implement IOutdoorPlaybackController interface");
        }
        // Restores the flag so that a recreated summary page shows final scores at once rather
        // than counting up again.
        if (savedInstanceState != null) {
            mScoresHolder.mScoresAnimated = savedInstanceState.getBoolean(SAVED_STATE_SCORES_ANIMATED);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with removeCanisterListeners in onDestroyView; until an update arrives, the
        // cached review stays null.
        addCanisterListeners();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_outdoor_results, container, false);

        mBackgroundContainer = view.findViewById(R.id.container);
        // Both adapters are created before either pager uses them; the vertical pager lives inside
        // the horizontal summary page and takes mVerticalPagerAdapter only when that page is
        // instantiated.
        mHorizontalPagerAdapter = new HorizontalPagerAdapter();
        mVerticalPagerAdapter = new VerticalPagerAdapter();
        mHorizontalViewPager = (ViewPager) view.findViewById(R.id.horizontal_pager);
        mHorizontalViewPager.setAdapter(mHorizontalPagerAdapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tag "playback_results" must match the one passed when unregistering in
        // onDestroyView.
        mPlaybackController.registerDrawerStateChangeListener("playback_results", mDrawerStateListener);
        // Registered after the view exists, because onPlaybackCreated touches mBackgroundContainer
        // and the pager adapters.
        mOutdoorPlaybackActivity.addPlaybackCreationListener(this);
        view.findViewById(R.id.navigation_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlaybackController.onNavigationUp();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Teardown mirrors the registrations; the binder can be null here if playback was never
        // created.
        removeCanisterListeners();
        ITourPlaybackBinder binder = getPlaybackBinder();
        if (binder != null) {
            binder.unregisterTourCompleteListener(this);
        }
        mOutdoorPlaybackActivity.removePlaybackCreationListener(this);
        mPlaybackController.unregisterDrawerStateChangeListener("playback_results", mDrawerStateListener);
        // Drops the page views held by the adapters; onCreateView builds new adapters for the next
        // view.
        if (mVerticalPagerAdapter != null) {
            mVerticalPagerAdapter.destroy();
            mVerticalPagerAdapter = null;
        }
        if (mHorizontalPagerAdapter != null) {
            mHorizontalPagerAdapter.destroy();
            mHorizontalPagerAdapter = null;
        }
        // Unbinds the holder's views but keeps its animation flag and score numbers.
        mScoresHolder.onDestroy();
        mHorizontalViewPager = null;
        mVerticalViewPager = null;
    }

    private void addCanisterListeners() {
        mOutdoorPlaybackActivity.addMTGObjectCanisterListener(mMyReviewListener);
    }

    private void removeCanisterListeners() {
        mOutdoorPlaybackActivity.removeMTGObjectCanisterListener(mMyReviewListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_STATE_SCORES_ANIMATED, mScoresHolder.mScoresAnimated);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only here, not in onDestroyView, because onDestroyView still calls it to
        // unregister the drawer listener.
        mPlaybackController = null;
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Back first leaves the authors page (horizontal item 1), then the statistics page
        // (vertical item 1); otherwise it returns false so the caller handles back.
        if (mHorizontalViewPager != null && mHorizontalViewPager.getCurrentItem() == 1) {
            mHorizontalViewPager.setCurrentItem(0);
            handled = true;
        } else if (mVerticalViewPager != null && mVerticalViewPager.getCurrentItem() == 1) {
            mVerticalViewPager.setCurrentItem(0);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code passed to the share chooser in shareResults; other codes go to
        // the default handling.
        if (requestCode == 1000) {
            if (mSharedImagePath != null) {
                File f = new File(mSharedImagePath);
                // A failed delete is only logged, and the path is still cleared so no later retry
                // happens.
                boolean fileDeleted = f.delete();
                if (!fileDeleted) {
                    Log.w(LOG_TAG, "Could not deleted temp file with shared image");
                }
                mSharedImagePath = null;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPlaybackCreationError(PlaybackError e) {

    }

    @Override
    public void onPlaybackCreated() {
        ITourPlaybackBinder binder = getPlaybackBinder();
        if (binder != null) {
            // A tour already complete needs no completion listener; otherwise the fragment
            // registers so onTourComplete can switch the page to its finished state.
            if (binder.isComplete()) {
                mBackgroundContainer.setActivated(false);
            } else {
                mBackgroundContainer.setActivated(true);
                binder.registerTourCompleteListener(this);
            }
            // Refills pages that were instantiated before a binder existed, since their builders
            // skip filling when the binder is null.
            if (mVerticalPagerAdapter != null) {
                mVerticalPagerAdapter.onPlaybackCreated();
            }
            if (mHorizontalPagerAdapter != null) {
                mHorizontalPagerAdapter.onPlaybackCreated();
            }
        }
    }

    @Override
    public void onTourComplete() {
        mBackgroundContainer.setActivated(false);
        if (mVerticalPagerAdapter != null) {
            // Only the summary page is rebuilt, so it shows the closing line and the completed
            // title.
            initSummaryPage(mVerticalPagerAdapter.mSummaryPage, false);
        }
    }

    private DrawerBehaviour.IDrawerStateChangeListener mDrawerStateListener = new DrawerBehaviour.IDrawerStateChangeListener() {
        @Override
        public void onDrawerStateChange(DrawerBehaviour behaviour, View drawerView, DrawerBehaviour.State oldState, DrawerBehaviour.State newState, boolean byUser) {
            // Scores refresh only when the drawer reaches EXPANDED; the first such refresh starts
            // the count-up animation.
            if (newState == DrawerBehaviour.State.EXPANDED) {
                updateScores();
            }
        }
    };

    private void updateScores() {
        ITourPlaybackBinder binder = getPlaybackBinder();
        mScoresHolder.updateSummaryScores(getContext(), binder);
        mScoresHolder.updateStatisticsScores(getContext(), binder);
    }

    private View.OnClickListener mOnAuthorsMessage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mHorizontalViewPager != null) {
                // Item 1 of the horizontal pager is the authors' closing-message page.
                mHorizontalViewPager.setCurrentItem(1);
            }
        }
    };

    private View.OnClickListener mOnShare = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareResults();
        }
    };

    private View.OnClickListener mOnRate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IMTGObject object = mOutdoorPlaybackActivity.getOutdoorObject();
            IContent content = object.getFirstContent();
            String rootHash = object.getHash();
            String contentUri = content.getUri();
            String title = content.getTitle();
            JsonElement myReview = mMyReviewListener.mMyReview;
            // Three cases. If the user has a review and the block window has passed, a dialog with
            // content ids lets them rate again, prefilled. Inside the window, the dialog gets only
            // the old rating and text. With no review, it opens empty with rating -1.
            if (myReview != null) {
                ModelReview modelReview = Models.mInstance.getModel(ModelReview.class);
                int rating = modelReview.getRating(myReview);
                String text = modelReview.getText(myReview);
                long localTime = modelReview.getLocalTime(myReview);
                int expiration = v.getContext().getResources().getInteger(R.integer.review_block_expiration);
                long now = System.currentTimeMillis();
                // localTime is compared in System.currentTimeMillis units. With an expiration of
                // 60000 and a review saved 30000 ms ago, 30000 < 60000 picks the restricted
                // dialog.
                if (now - localTime >= expiration) {
                    RateDialogFragment fragment = RateDialogFragment.newInstance(TourResultsFragment.this, contentUri, rootHash, rating, text, title);
                    fragment.show(getFragmentManager(), "rate_dialog");
                } else {
                    RateDialogFragment fragment = RateDialogFragment.newInstance(TourResultsFragment.this, rating, text);
                    fragment.show(getFragmentManager(), "rate_dialog");
                }
            } else {
                RateDialogFragment fragment = RateDialogFragment.newInstance(TourResultsFragment.this, contentUri, rootHash, -1, null, title);
                fragment.show(getFragmentManager(), "rate_dialog");
            }
        }
    };

    /**
     * Serves both the on-screen summary (share false) and the offscreen share image (share true);
     * it needs a non-null binder and outdoor object.
     */
    private void initSummaryPage(View view, boolean share) {
        IMTGObject object = mOutdoorPlaybackActivity.getOutdoorObject();
        IContent content = object.getFirstContent();
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView authors = (TextView) view.findViewById(R.id.authors);
        TextView region = (TextView) view.findViewById(R.id.region);
        TextView provider = (TextView) view.findViewById(R.id.provider);
        TextView titleStatus = (TextView) view.findViewById(android.R.id.title);
        ITourPlaybackBinder binder = getPlaybackBinder();
        String closingLine = content.getClosingLine();
        // The closing line replaces the title only once the tour is complete and the line is
        // non-empty; then region and provider hide, and tapping opens the authors page.
        if (binder.isComplete() && !TextUtils.isEmpty(closingLine)) {
            title.setText(HtmlHelper.fromHtmlOrOriginal(closingLine));
            authors.setVisibility(View.VISIBLE);
            region.setVisibility(View.GONE);
            provider.setVisibility(View.GONE);
            if (!share) {
                title.setOnClickListener(mOnAuthorsMessage);
                authors.setOnClickListener(mOnAuthorsMessage);
            }
        } else {
            title.setText(content.getTitle());
            provider.setText(object.getContentProvider().getName());
            authors.setVisibility(View.GONE);
            ICountry country = object.getCountry();
            if (country != null) {
                ICity city = object.getCity();
                if (city != null) {
                    // City and country go through a format string, and the result is trimmed of
                    // leading and trailing whitespace before display.
                    String format = getString(R.string.outdoor_quest_results_region_format, city.getTitle(), country.getTitle());
                    region.setText(format.trim());
                } else {
                    region.setText(country.getTitle());
                }
                region.setVisibility(View.VISIBLE);
            } else {
                region.setVisibility(View.GONE);
            }
        }
        TextView maxScores = (TextView) view.findViewById(R.id.max_scores);
        TextView scores = (TextView) view.findViewById(R.id.scores);
        PieProgressBar scoresProgress = (PieProgressBar) view.findViewById(R.id.scores_progress);
        // Resets the pie to zero before setting the value that applies.
        scoresProgress.startDeterminate(0);
        // Final values appear at once if the animation already ran, or for the static share image;
        // otherwise the page shows zero and waits for the drawer to expand. Example: score 40 ×
        // multiplier 2 with max 100 shows 80 and a fraction of 0.8.
        if (mScoresHolder.mScoresAnimated || share) {
            int maxScore = binder.getMaxScore();
            maxScores.setText(getString(R.string.outdoor_quest_results_score_max, maxScore));
            int s = binder.getScore() * binder.getScoreMultiplier();
            scores.setText(String.valueOf(s));
            // Float division means a max score of zero gives Infinity or NaN, not an exception.
            float fraction = s / (float) maxScore;
            scoresProgress.setNewProgress(fraction);
        } else {
            scores.setText(String.valueOf(0));
            scoresProgress.setNewProgress(0);
        }
        if (binder.isComplete()) {
            titleStatus.setText(R.string.tour_results_title_completed);
        } else {
            titleStatus.setText(R.string.tour_results_title_in_progress);
        }
        // Only the on-screen page's views go to the holder so the animation drives them; the share
        // image hides its button bar instead.
        if (!share) {
            mScoresHolder.mSummaryMaxScore = maxScores;
            mScoresHolder.mSummaryScore = scores;
            mScoresHolder.mSummaryScoresProgress = scoresProgress;
        } else {
            View buttonBar = view.findViewById(R.id.button_bar);
            buttonBar.setVisibility(View.INVISIBLE);
        }
    }

    private void shareResults() {
        FragmentActivity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent, since this page is only drawn into a bitmap and never attached
        // to the window.
        View page = inflater.inflate(R.layout.outdoor_results_page_share, null);
        int paddingLeft = page.getPaddingLeft();
        int paddingRight = page.getPaddingRight();
        Resources res = getResources();
        // Side padding comes from the layout, while top and bottom padding are replaced by the
        // action bar size and the button bar height.
        int paddingTop = res.getDimensionPixelOffset(R.dimen.action_bar_size);
        int paddingBottom = res.getDimensionPixelOffset(R.dimen.outdoor_results_button_bar_height);
        page.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // Final because the asynchronous URI callback below reads it to pick the share text.
        final boolean tourComplete = getPlaybackBinder().isComplete();
        int bgResId = tourComplete ? R.drawable.outdoor_results_background_completed : R.drawable.outdoor_results_background_inprogress;
        page.setBackgroundResource(bgResId);
        initSummaryPage(page, true);
        // Rendered at portrait screen dimensions so the image has the same shape in any
        // orientation.
        int[] dims = getShareImageDimensions();
        Bitmap bitmap = BitmapUtils.loadBitmapFromView(page, dims[0], dims[1]);
        try {
            // Android's PNG compression is lossless and ignores the quality argument of 80.
            FileUtils.getImageSharingUri(getActivity(), bitmap, Bitmap.CompressFormat.PNG, 80, new FileUtils.UriReadyListener() {
                @Override
                public void onUriReady(String imagePath, Uri imageUri) {
                    String title = mOutdoorPlaybackActivity.getOutdoorObject().getFirstContent().getTitle();
                    String text = getShareText(tourComplete, title);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setData(imageUri);
                    shareIntent.setType("image/png");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    FragmentActivity activity = getActivity();
                    String chooserTitle = TourResultsFragment.this.getString(R.string.tour_results_share_chooser_title);
                    // Started on the activity with request code 1000, the code onActivityResult
                    // checks.
                    activity.startActivityForResult(Intent.createChooser(shareIntent, chooserTitle), 1000);
                }

                @Override
                public void onError() {
                    Toast.makeText(getActivity(), R.string.outdoor_quest_results_share_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (IOException ex) {
            // A synchronous IOException and an asynchronous onError both show the same error
            // toast.
            Toast.makeText(getActivity(), R.string.outdoor_quest_results_share_error, Toast.LENGTH_LONG).show();
        }
    }

    private String getShareText(boolean tourComplete, String title) {
        String text;
        // Completed and in-progress tours use different share strings, each formatted with the
        // tour title.
        if (tourComplete) {
            text = getString(R.string.outdoor_quest_results_share_text, title);
        } else {
            text = getString(R.string.tour_in_progress_share_text, title);
        }
        return text;
    }

    /**
     * Puts the shorter screen side first and the longer second. A 1920×1080 landscape screen
     * yields [1080, 1920], and a square screen keeps both values.
     */
    private int[] getShareImageDimensions() {
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        final Point screenSize = new Point();
        display.getSize(screenSize);
        int[] dimensions = new int[2];
        if (screenSize.x < screenSize.y) {
            dimensions[0] = screenSize.x;
            dimensions[1] = screenSize.y;
        } else {
            dimensions[0] = screenSize.y;
            dimensions[1] = screenSize.x;
        }
        return dimensions;
    }

    /**
     * Position 0 is the summary page holding the vertical pager; every other position gets the
     * authors' message page.
     */
    private class HorizontalPagerAdapter extends PagerAdapter {

        private View mAuthorsMessagePage;

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v;
            switch (position) {
                case 0:
                    v = getSummaryPage(container);
                    break;
                default:
                    v = getAuthorsMessagePage(container);
                    break;
            }
            container.addView(v);
            return v;
        }

        private View getSummaryPage(ViewGroup container) {
            FragmentActivity activity = getActivity();
            View page = activity.getLayoutInflater().inflate(R.layout.outdoor_tour_results_page_summary, container, false);
            // Each instantiation rebinds the fragment's vertical pager field to the new page's
            // pager and its shared adapter.
            mVerticalViewPager = (ViewPager) page.findViewById(R.id.vertical_pager);
            mVerticalViewPager.setAdapter(mVerticalPagerAdapter);
            View share = page.findViewById(R.id.share);
            share.setOnClickListener(mOnShare);
            View rate = page.findViewById(R.id.rate);
            rate.setOnClickListener(mOnRate);
            return page;
        }

        private View getAuthorsMessagePage(ViewGroup container) {
            FragmentActivity activity = getActivity();
            mAuthorsMessagePage = activity.getLayoutInflater().inflate(R.layout.outdoor_results_page_authors_message, container, false);
            // Without a binder the message is left empty; onPlaybackCreated fills it later through
            // the stored page.
            ITourPlaybackBinder binder = getPlaybackBinder();
            if (binder != null) {
                initAuthorsMessagePage(mAuthorsMessagePage);
            }
            return mAuthorsMessagePage;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View v = (View) object;
            switch (position) {
                case 0:
                    // Clears the field only if it still points at this page's pager, so a newer
                    // summary page's pager is not lost.
                    if (v.findViewById(R.id.vertical_pager) == mVerticalViewPager) {
                        mVerticalViewPager = null;
                    }
                    break;
                default:
                    break;
            }
            container.removeView(v);
        }

        private void initAuthorsMessagePage(View page) {
            IMTGObject object = mOutdoorPlaybackActivity.getOutdoorObject();
            // Skips filling when the outdoor object is not available yet.
            if (object != null) {
                TextView authorsMessage = (TextView) page.findViewById(R.id.authors_message_text);
                authorsMessage.setText(HtmlHelper.fromHtmlOrOriginal(object.getFirstContent().getClosingLine()));
                HtmlHelper.linkify(authorsMessage, Linkify.WEB_URLS);
            }
        }

        /**
         * Drops the stored page so it is not kept after the fragment's view is gone.
         */
        public void destroy() {
            mAuthorsMessagePage = null;
        }

        public void onPlaybackCreated() {
            if (mAuthorsMessagePage != null) {
                initAuthorsMessagePage(mAuthorsMessagePage);
            }
        }
    }

    /**
     * Position 0 is the summary overview with scores, and every other position is the statistics
     * page; both pages are remembered for later refills.
     */
    private class VerticalPagerAdapter extends PagerAdapter {

        private View mSummaryPage;
        private View mStatisticsPage;

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v;
            switch (position) {
                case 0:
                    v = getSummaryPage(container);
                    break;
                default:
                    v = getStatisticsPage(container);
                    break;
            }
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private View getSummaryPage(ViewGroup container) {
            FragmentActivity activity = getActivity();
            // Keeps the latest instance so playback creation and tour completion can refill it.
            mSummaryPage = activity.getLayoutInflater().inflate(R.layout.outdoor_results_page_summary_overview, container, false);
            ITourPlaybackBinder binder = getPlaybackBinder();
            if (binder != null) {
                initSummaryPage(mSummaryPage, false);
            }
            return mSummaryPage;
        }

        private View getStatisticsPage(ViewGroup container) {
            FragmentActivity activity = getActivity();
            mStatisticsPage = activity.getLayoutInflater().inflate(R.layout.outdoor_tour_results_page_statistics, container, false);
            ITourPlaybackBinder binder = getPlaybackBinder();
            if (binder != null) {
                updateStatisticsPage(mStatisticsPage);
            }
            return mStatisticsPage;
        }

        /**
         * Refills whichever statistics page was last instantiated.
         */
        private void updateStatisticsPage() {
            updateStatisticsPage(mStatisticsPage);
        }

        private void updateStatisticsPage(View page) {
            // Rebinds the holder's statistics views to this page before filling them, so updates
            // always land on the current page.
            mScoresHolder.mStatisticsVisitedCount = (TextView) page.findViewById(R.id.visited_count);
            mScoresHolder.mStatisticsVisitedScore = (TextView) page.findViewById(R.id.visited_score);
            mScoresHolder.mStatisticsMultiplier = (TextView) page.findViewById(R.id.multiplier);
            mScoresHolder.mStatisticsTotalScore = (TextView) page.findViewById(R.id.total_score);
            mScoresHolder.updateStatisticsScores(getContext(), getPlaybackBinder());
        }

        /**
         * Drops stored pages when the fragment's view is destroyed.
         */
        void destroy() {
            mSummaryPage = null;
            mStatisticsPage = null;
        }

        public void onPlaybackCreated() {
            if (mSummaryPage != null) {
                initSummaryPage(mSummaryPage, false);
            }
            if (mStatisticsPage != null) {
                updateStatisticsPage();
            }
        }
    }

    private class MyReviewListener extends SimpleCanisterListener {

        JsonElement mMyReview;

        public MyReviewListener() {
            super(false);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            // The cast assumes every canister this listener is attached to is a DataRootCanister.
            DataRootCanister c = (DataRootCanister) canister;
            IDataRoot dataRoot = c.getData();
            // With no data root the previously cached review is kept.
            if (dataRoot != null) {
                Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
                JsonElement element = dataRoot.getData(JsonElement.class);
                IMTGObject object = model.getMTGObject(element);
                mMyReview = object.getMyReview();
            }
        }
    }

    /**
     * Static, so it holds no implicit fragment reference; pages bind its view fields, and
     * onDestroy unbinds them.
     */
    private static class ScoresHolder {

        private boolean mScoresAnimated;
        /**
         * Target fraction for the pie: total score divided by max score.
         */
        private float mMaxScoresFraction;
        private int mTotalScore;
        /**
         * Animation start time in SystemClock.elapsedRealtime milliseconds.
         */
        private long mProgressStartTime;

        private PieProgressBar mSummaryScoresProgress;
        private TextView mSummaryMaxScore;
        private TextView mSummaryScore;

        private TextView mStatisticsVisitedCount;
        private TextView mStatisticsVisitedScore;
        private TextView mStatisticsMultiplier;
        private TextView mStatisticsTotalScore;

        /**
         * Runs each frame for 2500 ms: f = elapsed / 2500, capped at 1, scales both the pie and
         * the number. With a total of 80 and a fraction of 0.8, at 1250 ms f is 0.5, showing 0.4
         * and 40. It reposts until f reaches 1 and stops if the pie view is unbound.
         */
        private Runnable mScoresChartAnimationRunnable = new Runnable() {
            @Override
            public void run() {
                if (mSummaryScoresProgress != null) {
                    long duration = 2500;
                    float f = Math.min((SystemClock.elapsedRealtime() - mProgressStartTime) / (float) duration, 1);
                    mSummaryScoresProgress.setNewProgress(mMaxScoresFraction * f);
                    // Uses the exact total on the last frame, so truncation cannot leave the
                    // number one short.
                    int score = f < 1 ? (int) (mTotalScore * f) : mTotalScore;
                    mSummaryScore.setText(String.valueOf(score));
                    if (f < 1) {
                        mSummaryScoresProgress.postOnAnimation(this);
                    }
                }
            }
        };

        /**
         * Does nothing until a summary page has bound all three views. The first call starts the
         * animation and sets the flag; later calls write the current values directly.
         */
        public void updateSummaryScores(Context context, ITourPlaybackBinder binder) {
            if (mSummaryScore != null && mSummaryMaxScore != null && mSummaryScoresProgress != null) {
                if (!mScoresAnimated) {
                    mScoresAnimated = true;
                    mTotalScore = binder.getScore() * binder.getScoreMultiplier();
                    int maxScore = binder.getMaxScore();
                    mMaxScoresFraction = mTotalScore / (float) maxScore;
                    mSummaryMaxScore.setText(context.getString(R.string.outdoor_quest_results_score_max, maxScore));
                    mProgressStartTime = SystemClock.elapsedRealtime();
                    mSummaryScoresProgress.postOnAnimation(mScoresChartAnimationRunnable);
                } else {
                    // Recomputed on every call because the binder's score or multiplier may have
                    // changed since the animation ran.
                    int score = mTotalScore = binder.getScore() * binder.getScoreMultiplier();
                    mSummaryScore.setText(String.valueOf(score));
                    int maxScore = binder.getMaxScore();
                    mMaxScoresFraction = mTotalScore / (float) maxScore;
                    mSummaryScoresProgress.setNewProgress(mMaxScoresFraction);
                }
            }
        }

        /**
         * Fills visited count, base score, multiplier and the total (score × multiplier) when
         * every statistics view is bound. The multiplier is activated while the tour is still in
         * progress.
         */
        public void updateStatisticsScores(Context context, ITourPlaybackBinder binder) {
            if (mStatisticsVisitedCount != null && mStatisticsVisitedScore != null && mStatisticsMultiplier != null && mStatisticsTotalScore != null) {
                int visitedCount = binder.getVisitedTACount();
                String visitedLocations = context.getString(R.string.outdoor_quest_results_score_locations_title, visitedCount);
                mStatisticsVisitedCount.setText(visitedLocations);
                String visitedScore = context.getString(R.string.outdoor_quest_results_scores_statistics_1, binder.getScore());
                mStatisticsVisitedScore.setText(visitedScore);
                int multiplier = binder.getScoreMultiplier();
                String multiplierText = context.getString(R.string.outdoor_quest_results_multiplier, multiplier);
                mStatisticsMultiplier.setText(multiplierText);
                mStatisticsMultiplier.setActivated(!binder.isComplete());
                int score = binder.getScore();
                String totalScore = context.getString(R.string.outdoor_quest_results_scores_statistics_3, score, multiplier, score * multiplier);
                mStatisticsTotalScore.setText(totalScore);
            }
        }

        /**
         * Unbinds views only; mScoresAnimated and the score fields stay for the next view.
         */
        public void onDestroy() {
            mSummaryScore = null;
            mSummaryMaxScore = null;
            mSummaryScoresProgress = null;
            mStatisticsVisitedCount = null;
            mStatisticsVisitedScore = null;
            mStatisticsMultiplier = null;
            mStatisticsTotalScore = null;
        }
    }
}
