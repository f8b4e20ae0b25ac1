/*
 * Shows either quest details or the details of a single TA in a RecyclerView, whose adapter is
 * built from the playback binder; a flag passed at creation chooses the mode. The parent fragment
 * must implement IOutdoorQuestPlaybackController, which supplies the behaviours this fragment
 * listens to. Listeners for the "action_button" behaviour and for the matching drawer are
 * registered in onViewCreated and removed under the same keys in onDestroyView. Collapsing or
 * hiding the drawer scrolls the list back to the top, and dependent-view changes are forwarded to
 * the adapter.
 */
package travel.opas.client.ui.quest.outdoor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import travel.opas.client.R;
import travel.opas.client.ui.quest.outdoor.behavior.ABehaviour;
import travel.opas.client.ui.quest.outdoor.behavior.DrawerBehaviour;
import travel.opas.client.ui.quest.outdoor.behavior.FABBehavior;
import travel.opas.client.ui.quest.outdoor.details.OutdoorQuestDetailsAdapter;

/**
 * Fragment that displays quest or TA details
 */

public class OutdoorQuestPlaybackDetailsFragment extends AOutdoorQuestFragment implements ABehaviour.IDrawerBehaviourCallback<FABBehavior>, DrawerBehaviour.IDrawerStateChangeListener {
	/**
	 * Read in onCreate: true selects quest details, false selects TA details.
	 */
	private static final String EXTRA_IS_QUEST_DETAILS = OutdoorQuestPlaybackDetailsFragment.class.getName() + "#EXTRA_IS_PLAYBACK_DETAILS";

	private OutdoorQuestDetailsAdapter mAdapter;
	private IOutdoorQuestPlaybackController mPlaybackController;
	private RecyclerView mRecyclerView;
	private boolean mIsQuestDetails;

	public static OutdoorQuestPlaybackDetailsFragment getInstance(boolean isQuestDetails) {
		OutdoorQuestPlaybackDetailsFragment ret = new OutdoorQuestPlaybackDetailsFragment();
		Bundle args = new Bundle();
		args.putBoolean(EXTRA_IS_QUEST_DETAILS, isQuestDetails);
		ret.setArguments(args);
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fragment parent = getParentFragment();
		// Throws at creation rather than at the first use of the controller.
		if (!(parent instanceof IOutdoorQuestPlaybackController)) {
			throw new IllegalArgumentException("Parent fragment must implement IOutdoorQuestPlaybackController");
		}
		mPlaybackController = (IOutdoorQuestPlaybackController) parent;
		mIsQuestDetails = getArguments().getBoolean(EXTRA_IS_QUEST_DETAILS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_outdoor_quest_ta_details, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_ta_details);
		RecyclerView.LayoutManager lm = new LinearLayoutManager(view.getContext());
		mRecyclerView.setLayoutManager(lm);
		mRecyclerView.setHasFixedSize(false);

		RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
		// Turning off change animations stops updated rows from cross-fading when the adapter
		// reports an item change.
		if (animator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
		}

		// The binder may not be connected yet. In that case the adapter is set once the connection
		// arrives, and skipped if mQuestActivity or the view has been cleared by then.
		if (mQuestActivity.getPlaybackBinder() == null) {
			mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {
				@Override
				public void onPlaybackConnected() {
					if (mQuestActivity == null || mRecyclerView == null) {
						return;
					}
					setAdapter();
				}
			});
		} else {
			setAdapter();
		}
		// Paired with the unregister calls in onDestroyView; the behaviour keys used there must
		// match these, or the listeners stay registered after the view is gone.
		mPlaybackController.registerBehaviourListener("action_button", this);
		DrawerBehaviour behaviour = (DrawerBehaviour) mPlaybackController
			.getBehaviour(mIsQuestDetails ? "quest_details" : "ta_details");
		behaviour.registerDrawerStateChangeListener(this);
	}

	private void setAdapter() {
		// Needs a non-null binder and mRecyclerView; both callers above ensure this before
		// calling.
		mAdapter = new OutdoorQuestDetailsAdapter(mPlaybackController, mQuestActivity.getPlaybackBinder(), mIsQuestDetails);
		mRecyclerView.setAdapter(mAdapter);
	}

	@Override
	public void onDrawerStateChange(DrawerBehaviour behaviour, View drawerView, DrawerBehaviour.State oldState, DrawerBehaviour.State newState) {
		// For any closing or closed drawer state, the list returns to its first item with zero
		// offset, so the next opening starts at the top.
		if (newState == DrawerBehaviour.State.COLLAPSING || newState == DrawerBehaviour.State.COLLAPSED || newState == DrawerBehaviour.State.HIDDEN || newState == DrawerBehaviour.State.HIDING) {
			((LinearLayoutManager)mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
		}
	}

	@Override
	public boolean layoutDependsOn(View view) {
		// The dependency view id is chosen by the same mode flag that picks the drawer behaviour.
		if (mIsQuestDetails) {
			return view.getId() == R.id.outdoor_quest_details_view;
		} else {
			return view.getId() == R.id.outdoor_quest_ta_details_view;
		}
	}

	@Override
	public void onDependentViewChanged(CoordinatorLayout parent, FABBehavior child, View dependency) {
		// Changes that arrive before the adapter exists, while the binder is not yet connected,
		// are dropped.
		if (mAdapter != null) {
			mAdapter.onDependentViewChanged(parent, child, dependency);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mAdapter != null) {
			mAdapter.destroy();
			mAdapter = null;
		}
		// With this field null, a one-time connection listener that is still pending returns
		// without setting an adapter.
		mRecyclerView = null;
		mPlaybackController.unregisterBehaviourListener("action_button", this);
		DrawerBehaviour behaviour = (DrawerBehaviour) mPlaybackController
			.getBehaviour(mIsQuestDetails ? "quest_details" : "ta_details");
		behaviour.unregisterDrawerStateChangeListener(this);
	}

	/**
	 * Returns true whether or not an adapter exists; before one is set, the selection is not
	 * applied.
	 */
	public boolean setSelectedTa(String mtgObjectUuid, boolean animate) {
		if(mAdapter != null) {
			mAdapter.setTA(mtgObjectUuid, animate);
		}
		return true;
	}
}
