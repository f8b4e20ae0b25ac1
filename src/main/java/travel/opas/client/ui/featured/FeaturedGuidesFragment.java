/*
 * Shows the featured guides as a grid and moves between progress, content, empty and error states
 * as the shared list canister changes. The data lives with the host activity, reached through the
 * IMainActivity.IFeaturedContent taken in onAttach. The adapter and the state listener are
 * registered on it in onActivityCreated and removed in onDestroyView. On a first start, an error
 * or an empty list sends the user straight to explore, and the grid gets a full-width explore
 * footer.
 */
package travel.opas.client.ui.featured;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.retry.AErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.fragment.ProgressFragment;
import travel.opas.client.ui.base.widget.SearchMenuBuilder;
import travel.opas.client.ui.error.MTGObjectErrorFragment;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.ui.search.RecentSearchQueryAdapter;
import travel.opas.client.util.Log;

public class FeaturedGuidesFragment extends ProgressFragment implements MTGObjectErrorFragment.IMTGObjectErrorFragmentListener {

	private static final String LOG_TAG = FeaturedGuidesFragment.class.getSimpleName();

	private final static String FIRST_START_EXTRA = "first_start_extra";
	private RecyclerView mListView;
	private View mContentView;

	private FeaturedGuidesRecyclerAdapter mFeaturedListAdapter;
	private IMainActivity.IFeaturedContent mFeaturedInterface;
	private SearchableInfo mSearchableInfo;
	private RecentSearchQueryAdapter mQueryAdapter;
	private boolean mFirstStart;
	private View mEmptyView;
	private AErrorStrategy mImageLoadErrorStrategy;

	/**
	 * Drives the progress, empty and error states from canister callbacks; the adapter is
	 * registered as a separate listener and fills the grid itself.
	 */
	private SimpleCanisterListener mCanisterListener = new SimpleCanisterListener(false) {
		@Override
		public void onAttachedToCanister(ICanister canister) {
			// Fetches only when the canister has neither data nor an error, so reattaching reuses
			// a loaded list or a recorded error instead of fetching again.
			if (!canister.hasData() && !canister.hasError()) {
				mFeaturedInterface.request(true);
			}
		}

		@Override
		public void onCanisterLoading(ICanister canister, boolean isLoading, Bundle fetchExtras) {
			super.onCanisterLoading(canister, isLoading, fetchExtras);
			// Only the start of loading hides the content; onCanisterUpdated shows it again.
			if (isLoading) {
				setContentShown(false);
			}
		}

		@Override
		public void onCanisterUpdated(ICanister canister, long token, Bundle extra) {
			super.onCanisterUpdated(canister, token, extra);

			ListDataRootCanister listCanister = (ListDataRootCanister) canister;
			// On first start a failed or empty result is never displayed: the fragment hands over
			// to explore and skips all state updates below.
			if (mFirstStart && (listCanister.hasError() || (listCanister.hasData() && listCanister.getData().getListSize() == 0))) {
				goToExplore();
				return;
			}

			if (listCanister.hasError()) {
				final int errorType;
				MTGObjectExError error = listCanister.getError();
				// Only tanker errors with codes 1 and 2 get a dedicated error screen (type 1)
				switch (error.getErrorSource()) {
					case 7: {
						switch (error.getTankerError().getErrorCode()) {
							case 1:
							case 2: {
								errorType = 1;
								break;
							}
							default: {
								errorType = -1;
								break;
							}
						}
						break;
					}
					default: {
						errorType = -1;
						break;
					}
				}

				// Errors left at -1 fall back to the plain empty view with its explore button,
				// while a matched type shows the error fragment instead.
				if (errorType != -1) {
					setContentEmpty(false, true);
					final MTGObjectErrorFragment fragment = MTGObjectErrorFragment.getInstance(errorType);
					setErrorFragment(getChildFragmentManager(), fragment);
				} else {
					setContentEmpty(true);
				}
			} else {
				setContentEmpty(false, false);
			}
			// Animates the content in only while resumed; otherwise it appears without animation.
			if (isResumed()) {
				setContentShown(true);
			} else {
				setContentShownNoAnimation(true);
			}
		}

	};

	public static FeaturedGuidesFragment createFragment(boolean isFirstStart) {
		FeaturedGuidesFragment fragment = new FeaturedGuidesFragment();
		Bundle args = new Bundle();
		args.putBoolean(FIRST_START_EXTRA, isFirstStart);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// The host must implement IMainActivity; any other context fails at once with a
			// RuntimeException.
			if (activity instanceof IMainActivity) {
				mFeaturedInterface = ((IMainActivity) activity).getFeaturedContentInterface();
			} else {
				throw new RuntimeException("Parent activity has to support IFeaturedActivity interface");
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IFeaturedActivity");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() != null) {
			StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_featured);
		}
	}

	@Override
	public void onPause() {
		// The cast holds because GridLayoutManager is a LinearLayoutManager. The scroll depth is
		// sent as a 1-based count, so position 5 is reported as 6, and nothing is sent when no
		// item is visible.
		if (mListView != null) {
			LinearLayoutManager llm = (LinearLayoutManager) mListView.getLayoutManager();
			int position = llm.findLastVisibleItemPosition();
			if (position != RecyclerView.NO_POSITION) {
				StatisticHelper.onLeaveFeaturedGuides(getContext(), position + 1);
			}
		}
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The canister listeners are removed in onDestroyView, which runs before detach, so
		// clearing the interface here does not strand them.
		mFeaturedInterface = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mFirstStart = args != null && args.getBoolean(FIRST_START_EXTRA, false);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so mFeaturedListAdapter already exists when it is
		// registered.
		addCanisterListeners();
		FragmentActivity activity = getActivity();
		// onDestroyView closes and clears the query adapter, so it is rebuilt here for each new
		// view.
		if (mQueryAdapter == null) {
			SearchManager sm = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
			mSearchableInfo = sm.getSearchableInfo(activity.getComponentName());
			mQueryAdapter = new RecentSearchQueryAdapter(activity, mSearchableInfo);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// No search item is added while the menu drawer is open or before the host interface is
		// set.
		if (mFeaturedInterface == null || mFeaturedInterface.isMenuDrawerOpen()) {
			return;
		}
		if (getActivity() != null) {
			SearchMenuBuilder searchMenuBuilder = new SearchMenuBuilder();
			searchMenuBuilder.searchableInfo(mSearchableInfo);
			searchMenuBuilder.suggestionsAdapter(mQueryAdapter);
			searchMenuBuilder.maxWidth(getResources().getDimensionPixelSize(R.dimen.max_search_view_width));
			searchMenuBuilder.build(inflater, menu);
		} else {
			Log.w(LOG_TAG, "unable to create options menu, activity not attached");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View superView = super.onCreateView(inflater, container, savedInstanceState);

		// The list layout is inflated separately and passed to the progress base in onViewCreated;
		// the base's own view is what gets returned.
		mContentView = inflater.inflate(R.layout.fragment_featured_guides, null, false);
		mListView = (RecyclerView) mContentView.findViewById(android.R.id.list);
		int columnsCount = getActivity().getResources().getInteger(R.integer.tours_museums_grid_num_columns);
		final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnsCount, LinearLayoutManager.VERTICAL, false);
		layoutManager.setSpanSizeLookup(
				new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						// On first start the last adapter position is the footer and spans every
						// column. For example, with 2 columns and 4 guides plus the footer,
						// position 4 spans 2 and every other position spans 1.
						if (mListView != null) {
							int adaptedItemsCount = mListView.getAdapter().getItemCount();
							return mFirstStart && position == adaptedItemsCount - 1 ? columnsCount : 1;
						} else {
							return 0;
						}
					}
				});
		mListView.setLayoutManager(layoutManager);

		if (mImageLoadErrorStrategy == null) {
			// We need to create this strategy only once
			mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());
		}
		// The adapter gets the same first-start flag, so it adds the footer item that the span
		// lookup above widens.
		mFeaturedListAdapter = new FeaturedGuidesRecyclerAdapter(getActivity(), mFeaturedInterface, mImageLoadErrorStrategy, mFirstStart);
		// The base shows this view when the list is empty; its button goes to explore, the same
		// target as the first-start fallback.
		mEmptyView = inflater.inflate(R.layout.featured_empty_view, container, false);
		mEmptyView.findViewById(R.id.button_explore_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToExplore();
			}
		});
		Resources resources = getActivity().getResources();
		mListView.addItemDecoration(new FeaturedGuidesItemDecoration(columnsCount, resources.getDimensionPixelSize(R.dimen.featured_guides_divider_size)));
		mListView.setAdapter(mFeaturedListAdapter);
		return superView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The listeners are removed before the adapter reference is dropped, because removal needs
		// the same adapter instance that was added.
		removeCanisterListeners();
		mListView.setAdapter(null);
		mListView = null;
		// Clearing it here lets the null check in onCreateView build a fresh strategy for the next
		// view.
		if (mImageLoadErrorStrategy != null) {
			mImageLoadErrorStrategy.destroy();
			mImageLoadErrorStrategy = null;
		}
		mFeaturedListAdapter = null;
		if (mQueryAdapter != null) {
			mQueryAdapter.close();
			mQueryAdapter = null;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setContentView(mContentView);
		setEmptyView(mEmptyView);
		setContentEmpty(false);
		setContentShown(true);
	}

	private void addCanisterListeners() {
		mFeaturedInterface.addCanisterListener(mFeaturedListAdapter);
		mFeaturedInterface.addCanisterListener(mCanisterListener);
	}

	private void removeCanisterListeners() {
		mFeaturedInterface.removeCanisterListener(mFeaturedListAdapter);
		mFeaturedInterface.removeCanisterListener(mCanisterListener);
	}

	@Override
	public void onRefresh() {
		// Asks the host to fetch the featured list again, with the same true flag used when an
		// attached canister has nothing.
		mFeaturedInterface.request(true);
	}

	private void goToExplore() {
		mFeaturedInterface.switchToExplore();
	}
}
