/*
 * A fragment that shows the details list inside a coordinator drawer, using its parent fragment as
 * the playback controller that supplies behaviours. On view creation it sets up the RecyclerView
 * and registers for the "action_button" behaviour and for state changes of the drawer behaviour
 * named "playback_details" or "ta_details", chosen by the argument flag; onDestroyView undoes both
 * registrations. The adapter comes from subclasses through createAdapter and is installed when a
 * subclass calls setAdapter. A uuid selected before that point is held in mSelectedUUID and passed
 * on at that time. Drawer state changes either scroll the list to the top or reopen the selected
 * object.
 */
package travel.opas.client.ui.outdoor.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.R;
import travel.opas.client.ui.base.behavior.ABehaviour;
import travel.opas.client.ui.outdoor.IBaseOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.behaviour.DrawerBehaviour;
import travel.opas.client.ui.outdoor.behaviour.FABBehaviour;

/**
 * Base class for outdoor quest ta details. The exact presentation logic is in the holder class - derived from AOutdoorBaseDetailsViewHolder.
 *
 */
public abstract class AOutdoorBaseDetailsFragment extends Fragment implements ABehaviour.IDrawerBehaviourCallback<FABBehaviour>, DrawerBehaviour.IDrawerStateChangeListener {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = AOutdoorBaseDetailsFragment.class.getSimpleName();
    /**
     * This is the Bundle key for the flag, prefixed with the class name so it stays distinct from
     * other argument keys.
     */
    protected static final String EXTRA_IS_PLAYBACK_DETAILS = AOutdoorBaseDetailsFragment.class.getName() + "#EXTRA_IS_PLAYBACK_DETAILS";

    private IBaseOutdoorPlaybackController mPlaybackController;
    private RecyclerView mRecyclerView;
    private boolean mIsPlaybackDetails;

    /**
     * Holds a uuid chosen while no adapter exists. setAdapter hands it to the adapter and then
     * clears it.
     */
    private String mSelectedUUID;
    private AOutdoorBaseDetailsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An arguments Bundle is required. If the flag is absent, it reads as false, which means
        // ta-details mode.
        mIsPlaybackDetails = getArguments().getBoolean(EXTRA_IS_PLAYBACK_DETAILS);

        final Fragment parentFragment = getParentFragment();
        // The fragment fails fast unless it is nested under a fragment that implements the
        // controller interface.
        if (parentFragment instanceof IBaseOutdoorPlaybackController) {
            mPlaybackController = (IBaseOutdoorPlaybackController) parentFragment;
        } else {
            throw new IllegalArgumentException("Parent fragment must implement IBaseOutdoorPlaybackController");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_outdoor_quest_ta_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.rv_ta_details);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mRecyclerView.setHasFixedSize(false);
        final RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        // Turning off change animations stops the item animator from running a change animation
        // each time the adapter's notifyItemChanged(0) rebinds the details row for a new
        // selection.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        mPlaybackController.registerBehaviourListener("action_button", this);
        // The cast requires the controller to return a DrawerBehaviour for these keys.
        // onDestroyView picks the same key again, so the listener is removed from the same
        // behaviour it was added to.
        final DrawerBehaviour behaviour = (DrawerBehaviour) mPlaybackController.getBehaviour(mIsPlaybackDetails ? "playback_details" : "ta_details");
        behaviour.registerDrawerStateChangeListener(this);
    }

    @Override
    public boolean layoutDependsOn(View dependency) {
        // Playback details follow the view with id bbar, and ta details follow the action button.
        return mIsPlaybackDetails ? dependency.getId() == R.id.bbar : dependency.getId() == R.id.action_button;
    }

    @Override
    public void onDependentViewChanged(CoordinatorLayout parent, FABBehaviour behaviour, View dependency) {
        // Dependent-view changes that arrive before setAdapter has created an adapter are dropped.
        if (mAdapter != null) {
            mAdapter.onDependentViewChanged(parent, behaviour, dependency);
        }
    }

    @Override
    public void onDrawerStateChange(DrawerBehaviour behaviour, View drawer, DrawerBehaviour.State oldState, DrawerBehaviour.State newState, boolean manual) {
        switch (newState) {
            case HIDDEN:
            case HIDING:
            case COLLAPSING:
            case COLLAPSED:
                //collapsing or hiding the drawer scrolls the details back to the top
                ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                break;
            case HALF_EXPANDED:
            case EXPANDED:
                // In ta mode, expanding the drawer sends the object the details holder currently
                // shows back to the controller. In playback mode, nothing happens.
                if (mAdapter != null && !mIsPlaybackDetails) {//ta details opened, reopen the selected object
                    final IMTGObject oldObjectDetails = mAdapter.getSelectedObject();
                    if (oldObjectDetails != null) {
                        mPlaybackController.onOpenObjectDetails(oldObjectDetails);
                    }
                }
                break;
        }
    }

    public void onCreateDetailsOptionsMenu(Menu menu) {
        if (mAdapter != null) {
            mAdapter.onCreateDetailsOptionsMenu(menu);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mAdapter != null) {
            mAdapter.destroy();
            mAdapter = null;
        }
        mRecyclerView = null;
        // Unregistration happens after the adapter has been released and the list reference
        // cleared.
        mPlaybackController.unregisterBehaviourListener("action_button", this);
        final DrawerBehaviour behaviour = (DrawerBehaviour) mPlaybackController.getBehaviour(mIsPlaybackDetails ? "playback_details" : "ta_details");
        behaviour.unregisterDrawerStateChangeListener(this);
    }

    public void moveToBottom() {
        if (mRecyclerView != null) {
            // Position 1 is the spacer row, so scrolling to it brings the end of the list into
            // view.
            mRecyclerView.getLayoutManager().scrollToPosition(1);
        }
    }

    /**
     * This always returns true. Before an adapter exists, the uuid is only stored for setAdapter
     * to use later.
     */
    public boolean setSelectedTa(String uuid) {
        if (mAdapter != null) {
            mAdapter.setTA(uuid);
        } else {
            mSelectedUUID = uuid;
        }

        return true;
    }

    public String getSelectedTA() {
        // Returns null until setAdapter has created an adapter.
        return mAdapter != null ? mAdapter.getSelectedUUID() : null;
    }

    protected void setAdapter() {
        // An existing adapter is reused. After onDestroyView has nulled it, a new one is built.
        if (mAdapter == null) {
            mAdapter = createAdapter(mPlaybackController, mIsPlaybackDetails);
        }
        // The adapter is attached only if the view already exists. If this runs earlier, it is
        // created but not shown.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mSelectedUUID != null) {
            mAdapter.setTA(mSelectedUUID);
            mSelectedUUID = null;
        }
    }

    protected abstract AOutdoorBaseDetailsAdapter createAdapter(IBaseOutdoorPlaybackController playbackController, boolean isPlaybackDetails);


}
