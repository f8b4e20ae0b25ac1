/*
 * Shows the results screen of a finished outdoor quest inside a parent fragment that must
 * implement IOutdoorQuestPlaybackController. A two-page horizontal pager holds a summary page and
 * the closing-line page. The summary page nests a vertical pager with a score overview and a
 * statistics page. Quest data and scores come from the playback binder, which may connect after
 * the pages are built, so page setup is deferred through one-time connection listeners. The score
 * pie animates once, when the drawer expands. Sharing renders a second, off-screen copy of the
 * summary into a bitmap. Rating opens a dialog that is pre-filled from the user's review, which a
 * canister listener keeps up to date.
 */
package travel.opas.client.ui.quest.outdoor;

import android.content.Intent;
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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.ICity;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ICountry;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;
import org.tellevik.framework.utils.BitmapUtils;
import org.tellevik.framework.utils.FileUtils;

import travel.opas.client.R;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.ui.base.widget.PieProgressBar;
import travel.opas.client.ui.quest.outdoor.behavior.DrawerBehaviour;
import travel.opas.client.ui.review.RateDialogFragment;
import travel.opas.client.util.HtmlHelper;
import travel.opas.client.util.Log;

@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public class OutdoorQuestResultsFragment extends AOutdoorQuestFragment implements View.OnClickListener {
	private static final String LOG_TAG = OutdoorQuestResultsFragment.class.getSimpleName();

	// Bundle key for mScoresAnimated. It is prefixed with the class name so it cannot collide with
	// keys that other fragments put in the same saved state.
	private static final String SAVED_STATE_SCORES_ANIMATED = OutdoorQuestResultsFragment.class.getName() + "#SAVED_STATE_SCORES_ANIMATED";

// ------------------------------------------------------------------------------------------------------
// member variables

	private IOutdoorQuestPlaybackController mPlaybackController;

	// Outer pager. Page 0 is the summary and page 1 is the closing-line message; both
	// onBackPressed and the closing-line click handler move between these two indexes.
	private ViewPager mHorizontalViewPager;
	// Vertical pager inside the summary page. It is set only while that page exists and is cleared
	// in destroyItem, so it can be null while this fragment's view is alive.
	private ViewPager mVerticalViewPager;
	private VerticalPagerAdapter mVerticalPagerAdapter;
	// True once the score animation has run or been skipped. It is saved across recreation so the
	// animation runs at most once and later page rebuilds show the final score directly.
	private boolean mScoresAnimated;
	// Start time from SystemClock.elapsedRealtime. The animation frames measure elapsed time
	// against it.
	private long mProgressStartTime;
	// This field and the two TextViews below point into the on-screen summary overview page and
	// are assigned by initSummaryPage when it is not building the share copy. They are nulled in
	// onDestroyView, and animateScores uses them later.
	private PieProgressBar mScoresProgress;
	private TextView mScoreProgressText;
	private TextView mMaxTotalScore;
	// Path of a temporary shared image. It is deleted when the share chooser returns.
	private String mSharedImagePath;

	// Created with the fragment so it can be added in onActivityCreated and removed in
	// onDestroyView. Its cached review is read by mOnRate.
	private MyReviewListener mMyReviewListener = new MyReviewListener();

// ------------------------------------------------------------------------------------------------------
// factory methods

	public static OutdoorQuestResultsFragment getInstance() {
		return new OutdoorQuestResultsFragment();
	}

// ------------------------------------------------------------------------------------------------------
// lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fragment parent = getParentFragment();
		// The controller supplies the drawer listener registration and up-navigation, so any other
		// parent fails fast here.
		if (!(parent instanceof IOutdoorQuestPlaybackController)) {
			throw new IllegalArgumentException("Parent fragment must implement IOutdoorQuestPlaybackController interface");
		}
		mPlaybackController = (IOutdoorQuestPlaybackController) parent;

		// restore scores status
		if (savedInstanceState != null) {
			// Only the animation flag is restored. Everything else is rebuilt from the playback
			// binder when the pages are instantiated.
			mScoresAnimated = savedInstanceState.getBoolean(SAVED_STATE_SCORES_ANIMATED);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The review listener is attached here and detached in onDestroyView. A new view created
		// for the same fragment registers again in the matching onActivityCreated.
		addCanisterListeners();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_outdoor_quest_results, container, false);

		mHorizontalViewPager = result.findViewById(R.id.pager);
		// The horizontal adapter is a field initialiser, so it already exists here. The vertical
		// adapter is created on the next line and is picked up later by the summary page's
		// getSummaryPage.
		mHorizontalViewPager.setAdapter(mHorizontalPagerAdapter);
		mVerticalPagerAdapter = new VerticalPagerAdapter();

		result.findViewById(R.id.button_close).setOnClickListener(this);
		return result;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The key "quest_results" must match the one passed to unregister in onDestroyView,
		// because the listener calls animateScores, which touches views that only exist while the
		// view is alive.
		mPlaybackController.registerDrawerStateChangeListener("quest_results", mDrawerStateListener);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Teardown mirrors setup. The canister listener and the drawer listener are both removed
		// before the view references are dropped, so late callbacks find null views instead of
		// stale ones.
		removeCanisterListeners();

		mPlaybackController.unregisterDrawerStateChangeListener("quest_results", mDrawerStateListener);

		mHorizontalViewPager = null;
		mVerticalViewPager = null;
		mScoresProgress = null;
		mScoreProgressText = null;
		mMaxTotalScore = null;
		// The adapter's onDestroy calls the binder to unregister its playback listener, so it is
		// skipped when no binder is available.
		if (mVerticalPagerAdapter != null && getPlaybackBinder() != null) {
			mVerticalPagerAdapter.onDestroy();
		}
		mVerticalPagerAdapter = null;
	}

	private void addCanisterListeners() {
		mQuestActivity.addMyReviewCanisterListener (mMyReviewListener);
	}

	private void removeCanisterListeners() {
		mQuestActivity.removeMyReviewCanisterListener (mMyReviewListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(SAVED_STATE_SCORES_ANIMATED, mScoresAnimated);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cleared last. The close-button handler checks this field for null.
		mPlaybackController = null;
	}

	@Override
	public boolean onBackPressed() {
		// check if not the first page of horizontal pager
		if (mHorizontalViewPager != null && mHorizontalViewPager.getCurrentItem() == 1) {
			mHorizontalViewPager.setCurrentItem(0);
			return true;
		}
		// check if not the first page of the vertical pager
		if (mVerticalViewPager != null && mVerticalViewPager.getCurrentItem() == 1) {
			mVerticalViewPager.setCurrentItem(0);
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1000 is the request code shareResults passes when it starts the share chooser. The
		// temporary image is deleted whatever the result code, and a failed delete is only logged.
		if (requestCode == 1000) {
			// free resources
			if (mSharedImagePath != null) {
				if (!new File(mSharedImagePath).delete()) {
					Log.w(LOG_TAG, "Could not deleted temp file with shared image");
				}
				mSharedImagePath = null;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

// ------------------------------------------------------------------------------------------------------
// other

	/** OnClick handler for close button. */
	@Override
	public void onClick(View v) {
		//noinspection SwitchStatementWithTooFewBranches
		switch (v.getId()) {
			case R.id.button_close:
				if (mPlaybackController != null) {
					// The controller may already be null after onDestroy, so the click is ignored
					// in that case.
					mPlaybackController.onNavigationUp();
				}
				break;
		}
	}

	/** On drawer expanding, start animating scores progress. */
	private void animateScores() {
		// animate score progress
		if (!mScoresAnimated) {
			// The drawer can report expansion after the view is gone. Returning here leaves
			// mScoresAnimated false, so a later expansion can still animate.
			if (getView() == null) {
				// view has been destroyed, do not animate score progress
				return;
			}
			mScoresAnimated = true;
			// The shown total is the raw score times the multiplier. For example, 40 points with
			// multiplier 2 gives 80, and against a maximum of 100 that fills the pie to 0.8.
			final int totalScore = getPlaybackBinder().getScores() * getPlaybackBinder().getScoresMultiplier();

			final int maxScores = getPlaybackBinder().getMaxScores();
			final float maxScoresFraction = (float) totalScore / maxScores;
			mMaxTotalScore.setText(getString(R.string.outdoor_quest_results_score_max, maxScores));
			mProgressStartTime = SystemClock.elapsedRealtime();
			// Each frame sets the pie and the counter from elapsed time over a fixed 2500 ms. It
			// re-posts itself until progress reaches 1.
			mScoresProgress.postOnAnimation(new Runnable() {
				@Override
				public void run() {
					// Stops the loop if the view was destroyed mid-animation.
					if (mScoresProgress != null) {
						float now = SystemClock.elapsedRealtime() - mProgressStartTime;
						// Example: 1250 ms elapsed gives progress 0.5. With a total of 80 the
						// counter reads 40, and the pie shows 0.5 times 0.8, which is 0.4.
						float progress = now / 2500;
						progress = Math.min(progress, 1f);
						mScoresProgress.setNewProgress(progress * maxScoresFraction);
						// The final frame shows the exact total rather than a truncated product of
						// the fraction.
						mScoreProgressText.setText(String.valueOf(progress < 1 ? (int) (progress * totalScore) : totalScore));
						if (progress < 1) {
							mScoresProgress.postOnAnimation(this);
						}
					}
				}
			});
		}
	}

// ------------------------------------------------------------------------------------------------------
// internal methods

	private View.OnClickListener mOnAuthorsMessage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mHorizontalViewPager != null) {
				// Jumps to the closing-line page. This listener is attached only when the quest
				// has a closing line.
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
			// Reads the hash, URI and title that the rate dialog needs to identify the quest when
			// posting a review.
			IMTGObject questObject = getQuestObject();
			IContent content = getQuestObject().getFirstContent();
			String hash = questObject.getHash();
			String uri = content.getUri();
			String title = content.getTitle();

			// The latest review reported by the review canister, or null if none has arrived.
			JsonElement myReview = mMyReviewListener.mMyReview;
			if (myReview != null) {
				// edit existing review
				ModelReview model = Models.mInstance.getModel(ModelReview.class);
				int rating = model.getRating(myReview);
				String text = model.getText(myReview);
				long localTime = model.getLocalTime(myReview);
				long reviewBlockExpiration = v.getContext().getResources().getInteger(R.integer.review_block_expiration);

				// The branch depends on how recently the review was stored locally. Within the
				// configured review_block_expiration window, the dialog gets only the rating and
				// text; after it, the dialog also gets the quest URI, hash and title.
				if (System.currentTimeMillis() - localTime < reviewBlockExpiration) {
					RateDialogFragment.newInstance(OutdoorQuestResultsFragment.this, rating, text)
							.show(getFragmentManager(), "rate_dialog");
				} else {
					RateDialogFragment.newInstance(OutdoorQuestResultsFragment.this, uri, hash, rating, text, title)
							.show(getFragmentManager(), "rate_dialog");
				}
			} else {
				// create new review
				RateDialogFragment.newInstance(OutdoorQuestResultsFragment.this, uri, hash, -1, null, title)
						.show(getFragmentManager(), "rate_dialog");
			}
		}
	};

	private DrawerBehaviour.IDrawerStateChangeListener mDrawerStateListener = new DrawerBehaviour.IDrawerStateChangeListener() {
		@Override
		public void onDrawerStateChange(DrawerBehaviour behaviour, View drawerView, DrawerBehaviour.State oldState, DrawerBehaviour.State newState) {
			// Only the transition to EXPANDED triggers animation, and animateScores itself ensures
			// that happens once.
			if (newState == DrawerBehaviour.State.EXPANDED) {
				animateScores();
			}
		}
	};

	private PagerAdapter mHorizontalPagerAdapter = new PagerAdapter() {
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page;
			// Position 0 is the summary and any other position is the closing-line page, because
			// getCount is 2.
			if (position == 0) {
				page = getSummaryPage(container);
			} else {
				page = getAuthorsMessagePage(container);
			}
			// A PagerAdapter must add the page to the container itself. Returning the view lets
			// isViewFromObject match it by identity.
			container.addView(page);
			return page;
		}

		private View getSummaryPage(ViewGroup container) {
			View result = getActivity().getLayoutInflater().inflate(R.layout.outdoor_quest_results_page_summary, container, false);

			mVerticalViewPager = result.findViewById(R.id.pager_vertical);
			// Each new summary page replaces mVerticalViewPager, and destroyItem only clears it if
			// the destroyed page still owns it.
			mVerticalViewPager.setAdapter(mVerticalPagerAdapter);

			// share and rate buttons
			result.findViewById(R.id.button_share).setOnClickListener(mOnShare);
			result.findViewById(R.id.button_rate).setOnClickListener(mOnRate);
			return result;
		}

		private View getAuthorsMessagePage(ViewGroup container) {
			final View result = getActivity().getLayoutInflater().inflate(R.layout.outdoor_quest_results_page_authors_message, container, false);
			// Without a binder the quest data is not yet available, so the page is returned empty
			// and filled once playback connects.
			if (getPlaybackBinder() == null) {
				mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {
					@Override
					public void onPlaybackConnected() {
						// The connection can arrive after the fragment detached. Initialising then
						// would use a null activity reference.
						if (mQuestActivity == null) {
							// looks like we are not attached to window anymore
							return;
						}
						initAuthorsMessagePage(result);
					}
				});
			} else {
				initAuthorsMessagePage(result);
			}
			return result;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View toRemove = (View) object;
			// Clears the reference only if the removed page holds the current vertical pager, so a
			// newer summary page's pager is not lost.
			if (position == 0 && toRemove.findViewById(R.id.pager_vertical) == mVerticalViewPager) {
				mVerticalViewPager = null;
			}
			container.removeView(toRemove);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		private void initAuthorsMessagePage(View page) {
			IMTGObject questObject = getQuestObject();
			TextView message = page.findViewById(R.id.message);
			// The closing line is shown as HTML where possible, and its web URLs become clickable
			// links.
			message.setText(HtmlHelper.fromHtmlOrOriginal(questObject.getFirstContent().getClosingLine()));
			HtmlHelper.linkify(message, Linkify.WEB_URLS);
		}
	};

	private class VerticalPagerAdapter extends PagerAdapter {
		/**
		 * Last inflated statistics page. The playback listener fills it when the quest completes.
		 */
		private View mStatisticsPage;
		/**
		 * Guards against registering the playback listener twice and tells onDestroy whether there
		 * is anything to unregister.
		 */
		private boolean mConnectedToService;

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page;
			if (position == 0) {
				page = getSummaryPage(container);
			} else {
				page = getStatisticsPage(container);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public void onDestroy() {
			// Unregisters only if initStatisticsPage registered. Calling it again does nothing.
			if (mConnectedToService) {
				getPlaybackBinder().unregisterQuestPlaybackListener(mQuestPlaybackListener);
				mConnectedToService = false;
			}
		}

		private View getSummaryPage(ViewGroup container) {
			final View result = getActivity().getLayoutInflater().inflate(R.layout.outdoor_quest_results_page_summary_overview, container, false);
			if (getPlaybackBinder() == null) {
				mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {
					@Override
					public void onPlaybackConnected() {
						if (mQuestActivity == null) {
							// looks like we are not attached to window anymore
							return;
						}
						// False means the on-screen variant, so score views are stored for
						// animation and the closing line becomes clickable.
						initSummaryPage(result, false);
					}
				});
			} else {
				initSummaryPage(result, false);
			}
			return result;
		}

		private View getStatisticsPage(ViewGroup container) {
			// Kept in a field rather than a local because the statistics are written later, from
			// the playback callback, not during inflation.
			mStatisticsPage = getActivity().getLayoutInflater().inflate(R.layout.outdoor_quest_results_page_statistics, container, false);
			if (getPlaybackBinder() == null) {
				mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {
					@Override
					public void onPlaybackConnected() {
						if (mQuestActivity == null) {
							// looks like we are not attached to window anymore
							return;
						}
						initStatisticsPage();
					}
				});
			} else {
				// The page stays empty until the binder reports the quest as complete through
				// onQuestComplete.
				initStatisticsPage();
			}
			return mStatisticsPage;
		}

		private void initStatisticsPage() {
			if (!mConnectedToService) {
				getPlaybackBinder().registerQuestPlaybackListener(mQuestPlaybackListener);
				mConnectedToService = true;
			}
		}

		private void updateStatisticsPage(View page) {
			final IOutdoorQuestBinder playback = getPlaybackBinder();

			// cache fields
			String[] childrenVisited = playback.getChildrenVisited();
			// A null array counts as zero visits, and the binder score query is skipped when
			// nothing was visited.
			int numberOfVisitedPois = childrenVisited != null ? childrenVisited.length : 0;
			// Locations and quizzes are summed separately. The two boolean flags passed here are
			// the reverse of those used for the quiz sum below.
			int scoresLocations = numberOfVisitedPois > 0 ? playback.getChildrenScores(childrenVisited, false, true) : 0;

			// locations
			TextView visitedLocationsText = page.findViewById(R.id.shared_results_locations_text);
			visitedLocationsText.setText(getString(R.string.outdoor_quest_results_score_locations_title, numberOfVisitedPois));
			TextView locationsScoresText = page.findViewById(R.id.shared_results_locations_scores_text);
			locationsScoresText.setText(getString(R.string.outdoor_quest_results_scores_statistics_1, scoresLocations));

			// quizzes
			String[] childrenAnswered = playback.getChildrenQuizAnswered();
			int numberOfAnsweredQuizes = childrenAnswered != null ? childrenAnswered.length : 0;
			int scoresQuizzes = numberOfAnsweredQuizes > 0 ? playback.getChildrenScores(childrenAnswered, true, false) : 0;
			TextView answeredQuizesText = page.findViewById(R.id.shared_results_quizzes_text);
			answeredQuizesText.setText(getString(R.string.outdoor_quest_results_score_quizzes_title, numberOfAnsweredQuizes));
			TextView quizzesScoresText = page.findViewById(R.id.shared_results_quizzes_scores_text);
			quizzesScoresText.setText(getString(R.string.outdoor_quest_results_scores_statistics_1, scoresQuizzes));

			// multiplier
			final int multiplier = playback.getScoresMultiplier();
			TextView multiplierValueText = page.findViewById(R.id.shared_results_multiplier_value);
			multiplierValueText.setText(getString(R.string.outdoor_quest_results_multiplier, multiplier));

			// total sum
			final int totalScore = playback.getScores();
			TextView totalText = page.findViewById(R.id.shared_results_total_text);
			// Shows the raw total, the multiplier and their product. For example, 40, 2 and 80
			// match the number animated on the overview page.
			totalText.setText(getString(R.string.outdoor_quest_results_scores_statistics_3, totalScore, multiplier, totalScore * multiplier));
		}

		private IOutdoorQuestBinder.IOutdoorQuestPlaybackListener mQuestPlaybackListener = new IOutdoorQuestBinder.IOutdoorQuestPlaybackListener() {
			@Override
			public void onQuestComplete(IOutdoorQuestBinder playbackBinder, boolean completed, long questCompleteToken) {
				// update statistics page
				if (mStatisticsPage != null && completed) {
					updateStatisticsPage(mStatisticsPage);
				}
			}

			@Override
			public void onQuestScoresUpdate(IOutdoorQuestBinder playbackBinder, int scores, int scoresDiff, int multiplier) { }
		};
	}

	// Fills either the on-screen overview or the off-screen share copy, chosen by forShare. Only
	// the on-screen copy stores its views in fields and gets click handlers.
	private void initSummaryPage(View view, boolean forShare) {
		// cache fields
		IMTGObject questObject = getQuestObject();
		IContent content = questObject.getFirstContent();

		// title, provider and region
		TextView title = view.findViewById(R.id.quest_title);
		TextView message = view.findViewById(R.id.shared_results_message_subtitle);
		TextView region = view.findViewById(R.id.quest_region);
		TextView provider = view.findViewById(R.id.shared_results_content_provider);
		String closingLine = content.getClosingLine();
		// With no closing line, the header shows the title, the provider and the region. With one,
		// the closing line replaces all three and a subtitle is shown.
		if (TextUtils.isEmpty(closingLine)) {
			// title
			title.setText(content.getTitle());

			// provider
			provider.setText(questObject.getContentProvider().getName());

			// message
			message.setVisibility(View.GONE);

			// region
			ICountry country = questObject.getCountry();
			// The region reads as city plus country when both exist, as the country alone when
			// there is no city, and is hidden when there is no country.
			if (country != null) {
				ICity city = questObject.getCity();
				if (city != null) {
					region.setText(getString(R.string.outdoor_quest_results_region_format, city.getTitle(), country.getTitle()));
				} else {
					region.setText(country.getTitle());
				}
				region.setVisibility(View.VISIBLE);
			} else {
				region.setVisibility(View.GONE);
			}
		} else {
			title.setText(HtmlHelper.fromHtmlOrOriginal(closingLine));
			message.setVisibility(View.VISIBLE);
			region.setVisibility(View.GONE);
			provider.setVisibility(View.GONE);
			// The share copy is a static image, so it gets no click listeners.
			if (!forShare) {
				title.setOnClickListener(mOnAuthorsMessage);
				message.setOnClickListener(mOnAuthorsMessage);
			}
		}

		// score progress
		TextView totalScoreText = view.findViewById(R.id.shared_results_total_score_text);
		TextView maxScoreText = view.findViewById(R.id.quest_max_score);
		PieProgressBar progress = view.findViewById(R.id.shared_results_total_score_inner_pie);
		// The pie starts in determinate mode at zero before either branch sets its value.
		progress.startDeterminate(0);
		// Before the first animation the on-screen copy starts at zero and gets its maximum label
		// from animateScores. The share copy and any rebuild after animation show the final values
		// at once.
		if (!mScoresAnimated && !forShare) {
			totalScoreText.setText(String.valueOf(0));
			progress.setNewProgress(0);
		} else {
			// final result, show it without animation
			final int maxScore = getPlaybackBinder().getMaxScores();
			maxScoreText.setText(getString(R.string.outdoor_quest_results_score_max, maxScore));
			final int totalScore = getPlaybackBinder().getScores() * getPlaybackBinder().getScoresMultiplier();
			totalScoreText.setText(String.valueOf(totalScore));
			progress.setNewProgress((float) totalScore / maxScore);
		}

		// Only the on-screen copy's views are kept for animateScores. Keeping the share copy's
		// views would point the animation at views that are never displayed.
		if (!forShare) {
			// save fields
			mMaxTotalScore = maxScoreText;
			mScoreProgressText = totalScoreText;
			mScoresProgress = progress;
		} else {
			// hide quest signature
			view.findViewById(R.id.quest_signature).setVisibility(View.INVISIBLE);
		}
	}

	private void shareResults() {
		// first, inflate view from layout
		View result = getActivity().getLayoutInflater().inflate(R.layout.outdoor_quest_results_page_share, null);
		// Top and bottom padding equal the action bar and button bar heights, so the image keeps
		// the on-screen spacing even though those bars are not drawn.
		result.setPadding(result.getPaddingLeft(),
							getResources().getDimensionPixelOffset(R.dimen.action_bar_size),
							result.getPaddingRight(),
							getResources().getDimensionPixelOffset(R.dimen.outdoor_results_button_bar_height));
		result.setBackgroundResource(R.drawable.outdoor_results_background_completed);
		// The share copy shows the final score right away, even if the animation has not run yet.
		initSummaryPage(result, true);

		int[] sizes = getShareImageDimensions();
		// The view is drawn at portrait screen size, whatever the current orientation.
		Bitmap bitmap = BitmapUtils.loadBitmapFromView(result, sizes[0], sizes[1]);

		try {
			// The callback gets a shareable URI for the saved PNG. A failure is reported through
			// onError or the caught IOException, and both show the same toast.
			FileUtils.getImageSharingUri(getActivity(), bitmap, Bitmap.CompressFormat.PNG, 80, new FileUtils.UriReadyListener() {
				@Override
				public void onUriReady(String filename, Uri uri) {
					String text = getString(R.string.outdoor_quest_results_share_text, getQuestObject().getFirstContent().getTitle());
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setData(uri);
					shareIntent.setType("image/png");
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					// The chooser is started from the activity with request code 1000, which
					// onActivityResult checks.
					getActivity().startActivityForResult(Intent.createChooser(shareIntent,
							getString(R.string.outdoor_quest_results_share_chooser_title)), 1000);
				}

				@Override
				public void onError() {
					Toast.makeText(getActivity(), R.string.outdoor_quest_results_share_error, Toast.LENGTH_LONG).show();
				}
			});
		} catch (IOException e) {
			Toast.makeText(getActivity(), R.string.outdoor_quest_results_share_error, Toast.LENGTH_LONG).show();
		}
	}

	private class MyReviewListener extends SimpleCanisterListener {
		/**
		 * The user's review as raw JSON, read by mOnRate. It stays null until the canister reports
		 * a list with an element.
		 */
		JsonElement mMyReview;

		public MyReviewListener() {
			super(false);
		}

		@Override
		public void onCanisterUpdated(ICanister canister, long changeId, Bundle changeBundle) {
			super.onCanisterUpdated(canister, changeId, changeBundle);
			DataRootCanister dataCanister = (DataRootCanister) canister;
			IDataRoot root = dataCanister.getData();
			// Only list data is read, and only its first element is cached. An empty list keeps
			// the previously cached review.
			if (root.isList()) {
				Iterator<JsonElement> iterator = root.getIterator(JsonElement.class);
				if (iterator.hasNext()) {
					mMyReview = iterator.next();
				}
			}
		}
	}

	private int[] getShareImageDimensions() {
		// choose dimensions
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point windowSize = new Point();
		display.getSize(windowSize);

		int bitmapWidth = windowSize.x;
		int bitmapHeight = windowSize.y;
		// Swaps landscape sizes into portrait. For example, a 1920 by 1080 window yields 1080 wide
		// by 1920 high, and a portrait window is returned unchanged.
		if (bitmapWidth >= bitmapHeight) {
			// do swap
			int t = bitmapHeight;
			bitmapHeight = bitmapWidth;
			bitmapWidth = t;
		}
		return new int[] {bitmapWidth, bitmapHeight};
	}
}
