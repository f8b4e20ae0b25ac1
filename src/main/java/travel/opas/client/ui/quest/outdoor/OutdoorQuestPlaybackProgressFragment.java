/*
 * Shows quest progress as a reversed single-column list inside a drawer owned by the parent
 * fragment, which acts as the playback controller, and keeps the list's last adapter item (drawn
 * at the top) in view while the drawer is collapsed or half expanded. Setup waits for the playback
 * connection when the activity has no binder yet, then builds the list, reads the drawer state and
 * registers for drawer state changes. Taps on rows of view type 4 either show the current
 * objective or select the object through the controller. A custom layout manager queues adapter
 * change notifications and applies them one per handler message, re-checking the top after each
 * and after every smooth scroll.
 */
package travel.opas.client.ui.quest.outdoor;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayDeque;
import java.util.Queue;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.R;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.ui.base.widget.RecyclerItemClickListener;
import travel.opas.client.ui.quest.outdoor.behavior.DrawerBehaviour;
import travel.opas.client.ui.quest.outdoor.playback.QuestProgressAdapter;
import travel.opas.client.ui.quest.outdoor.playback.SegmentTask;

/**
 * Must be a child of a fragment implementing IOutdoorQuestPlaybackController. The list, adapter
 * and drawer state are only set once initViewAfterCreation has run.
 */
public class OutdoorQuestPlaybackProgressFragment extends AOutdoorQuestFragment implements DrawerBehaviour.IDrawerStateChangeListener {
    private RecyclerView mRecyclerView;
    private QuestProgressAdapter mAdapter;
    private IOutdoorQuestPlaybackController mPlaybackController;
    /**
     * Last known state of the "quest_progress" drawer, read in initViewAfterCreation and replaced
     * on every drawer callback; it decides whether syncListScroll and checkTop move the list.
     */
    private DrawerBehaviour.State mBehaviourState;
    /**
     * Returns true only when the tap selected an object, so every other tap is left unconsumed.
     */
    private RecyclerItemClickListener.OnItemClickListener mItemClickListener = new RecyclerItemClickListener.OnItemClickListener() {
        @Override
        public boolean onItemClick(View view, int position) {
            QuestProgressAdapter adapter = (QuestProgressAdapter) mRecyclerView.getAdapter();
            // Only rows of view type 4 carry selectable objects; taps on any other row pass
            // through.
            if (adapter.getItemViewType(position) != 4) {
                return false;
            }

            IMTGObject mtgObject = adapter.getItem(position);

            if (mtgObject == null) {
                return false;
            }

            IPlaybackGroupBinder playbackBinder = mPlaybackController.getPlaybackBinder();

            // A hidden object that has not been visited cannot be opened. If it is the target of
            // the current segment task, the controller shows the objective instead, but the tap is
            // still reported as not handled.
            if (mtgObject.isHidden() && !playbackBinder.hasVisited(mtgObject.getUuid())) {
                if (mtgObject.isHidden()) {
                    SegmentTask task = adapter.getCurrentSegmentTask();

                    if (task != null && mtgObject.getUuid().equals(task.getObjectUuid())) {
                        mPlaybackController.onShowObjective();
                    }
                }
                return false;
            }

            // Visible or already visited objects are selected by their uuid.
            mPlaybackController.onTaSelected(mtgObject.getUuid(), true);
            return true;
        }
    };

    public static OutdoorQuestPlaybackProgressFragment getInstance() {
        return new OutdoorQuestPlaybackProgressFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is the parent fragment, not the activity; attaching this fragment
        // anywhere else fails at creation with IllegalArgumentException.
        Fragment parentFragment = getParentFragment();
        if (!(parentFragment instanceof IOutdoorQuestPlaybackController)) {
            throw new IllegalArgumentException("Parent fragment must implement IOutdoorQuestPlaybackController interface");
        }
        mPlaybackController = (IOutdoorQuestPlaybackController) parentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_outdoor_quest_playback_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a binder the setup is deferred to a one-time listener fired on connection;
        // otherwise it runs at once.
        if (mQuestActivity.getPlaybackBinder() == null) {
            mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {
                @Override
                public void onPlaybackConnected() {
                    // The connection can arrive after the activity reference, the view or the
                    // controller is cleared; setup is then skipped.
                    if(mQuestActivity == null || getView() == null || mPlaybackController == null){
                        return;
                    }

                    initViewAfterCreation();
                }
            });
        } else {
            initViewAfterCreation();
        }
    }

    private void initViewAfterCreation() {
        initViews();
        // The state is read before registering so syncListScroll below already has a value; later
        // changes arrive through onDrawerStateChange.
        mBehaviourState = ((DrawerBehaviour) mPlaybackController.getBehaviour("quest_progress")).getState();
        mPlaybackController.registerDrawerStateChangeListener("quest_progress", this);
        syncListScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same deferral as in onViewCreated, so the list is re-pinned on every resume. The
        // listener checks the activity and the view before scrolling.
        if (mQuestActivity.getPlaybackBinder() == null) {
            mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {
                @Override
                public void onPlaybackConnected() {
                    if(mQuestActivity == null || getView() == null){
                        return;
                    }

                    syncListScroll();
                }
            });
        } else {
            syncListScroll();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters with the same key used at registration so the controller stops calling into
        // a fragment whose list is gone. Clearing mRecyclerView makes the later scroll and top
        // checks skip their work.
        mPlaybackController.unregisterDrawerStateChangeListener("quest_progress", this);
        mRecyclerView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter outlives the view and is released only here.
        mPlaybackController = null;
        if (mAdapter != null) {
            mAdapter.onDestroy();
            mAdapter = null;
        }
    }

    private void syncListScroll() {
        // Each listed state jumps straight to the top; states not listed leave the scroll position
        // unchanged.
        switch (mBehaviourState) {
            case HALF_EXPANDING:
            case HALF_EXPANDED:
            case COLLAPSING:
            case COLLAPSED:
            case HIDING:
            case HIDDEN:
                scrollToTop();
                break;
        }
    }

    private void scrollToTop(){
        if(mRecyclerView != null){
            // With a reversed layout the last adapter position is drawn at the top. For example,
            // with 5 items the list jumps to position 4.
            mRecyclerView.scrollToPosition(mAdapter.getItemCount() -1);
        }
    }

    private void initViews() {
        mRecyclerView = getView().findViewById(android.R.id.list);
        mAdapter = new QuestProgressAdapter(mPlaybackController, true);
        mRecyclerView.setAdapter(mAdapter);
        ListLayoutManager layoutManager = new ListLayoutManager();
        mRecyclerView.setLayoutManager(layoutManager);
        // Routes taps through RecyclerItemClickListener to mItemClickListener above.
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), mItemClickListener));
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every item gets zero offsets, so no spacing is added between rows.
                outRect.set(0, 0, 0, 0);
            }
        });
    }

    @Override
    public void onDrawerStateChange(DrawerBehaviour behaviour, View view, DrawerBehaviour.State oldState, DrawerBehaviour.State newState) {
        mBehaviourState = newState;
        // May start a smooth scroll back to the top if the new state is one that checkTop handles.
        checkListTop();
    }

    private void checkListTop(){
        if(mRecyclerView != null) {
            ListLayoutManager layoutManager = (ListLayoutManager) mRecyclerView.getLayoutManager();
            layoutManager.checkTop();
        }
    }

    /**
     * Single-span vertical staggered grid laid out in reverse. Every item change notification is
     * deferred through ItemsChangePacer instead of being applied at once.
     */
    private class ListLayoutManager extends StaggeredGridLayoutManager {
        private ItemsChangePacer mChangePacer = new ItemsChangePacer();
        private final int mCheckTopDelay = 10; // delay in ms before re-checking the top after a smooth scroll
        /**
         * Item count from the last layout pass; it stays -1 until the first layout, and checkTop
         * then falls back to the adapter's count.
         */
        private int mCurrentRecyclerViewItems = -1;
        private Runnable mCheckTopRunnable = new Runnable() {
            @Override
            public void run() {
               checkTop();
            }
        };

        public ListLayoutManager() {
            super(1, VERTICAL);
            setReverseLayout(true);
            setGapStrategy(GAP_HANDLING_NONE);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            super.onLayoutChildren(recycler, state);
            mCurrentRecyclerViewItems = state.getItemCount();
        }

        @Override
        public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
            super.onDetachedFromWindow(view, recycler);
            // Detaching drops queued commands and any pending top check, so nothing runs later
            // against the detached view.
            mChangePacer.stop();
            view.removeCallbacks(mCheckTopRunnable);
        }

        @Override
        public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
            // A batch insert is split into single-item commands. For example, 3 items at position
            // 2 become adds at 2, 3 and 4, each applied in its own handler message with a top
            // check after it.
            for (int i = 0; i < itemCount; i++) {
                mChangePacer.addOnItemsAddedCommand(recyclerView, positionStart + i, 1);
            }
        }

        @Override
        public void onItemsChanged(RecyclerView recyclerView) {
            mChangePacer.addOnItemsChangedCommand(recyclerView);
        }

        @Override
        public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
            mChangePacer.addOnItemsUpdatedCommand(recyclerView, positionStart, itemCount);
        }

        @Override
        public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount, Object payload) {
            // The payload is dropped; payload updates take the plain update path.
            onItemsUpdated(recyclerView, positionStart, itemCount);
        }

        @Override
        public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
            mChangePacer.addOnItemsRemovedCommand(recyclerView, positionStart, itemCount);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    // Only a vertical vector is produced, with a y component of 1 or -1 taken from
                    // calculateScrollDirectionForPosition.
                    final int direction = calculateScrollDirectionForPosition(targetPosition);
                    if (direction == 0) {
                        return null;
                    }
                    return new PointF(0, direction);
                }

                @Override
                protected void onStop() {
                    super.onStop();
                    if(mRecyclerView != null) {
                        // When a scroll stops, the top is checked again after mCheckTopDelay ms.
                        // Removing the earlier callback first keeps at most one check pending. If
                        // the list is still not aligned, checkTop starts another scroll, so this
                        // repeats until the top lines up or the drawer leaves the handled states.
                        mRecyclerView.removeCallbacks(mCheckTopRunnable);
                        mRecyclerView.postDelayed(mCheckTopRunnable, mCheckTopDelay);
                    }
                }
            };

            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        // 1 scrolls up, -1 scrolls down (the layout is reversed)
        private int calculateScrollDirectionForPosition(int position) {
            // With no child laid out yet, the direction defaults to 1.
            if (getChildCount() == 0) {
                return 1;
            }

            final int firstChildPos = getFirstChildPosition();
            // Compares the target with the adapter position of the child at index 0. For example,
            // with that child at position 7 and a target of 9, the result is -1.
            return position < firstChildPos ? 1 : -1;
        }

        private int getFirstChildPosition() {
            final int childCount = getChildCount();
            return childCount == 0 ? 0 : getPosition(getChildAt(0));
        }

        private void checkTop(){
            // Only these four states re-pin the list; unlike syncListScroll, HIDING and HIDDEN are
            // not handled here.
            switch (mBehaviourState){
                case COLLAPSING:
                case COLLAPSED:
                case HALF_EXPANDING:
                case HALF_EXPANDED:
                    View child = getChildAt(0);
                    // A scroll is needed when the child's top differs from the RecyclerView's top,
                    // or when that child is not the last item from the last layout. For example,
                    // with 10 items and the child showing position 8, the list scrolls to 9.
                    if((mRecyclerView != null) && (child != null) && ((child.getTop() != mRecyclerView.getTop()) || (mRecyclerView.getChildLayoutPosition(child) != (mCurrentRecyclerViewItems-1)))){
                        // Uses the adapter's count when no layout has recorded an item count yet.
                        int position = (mCurrentRecyclerViewItems < 0 ? mAdapter.getItemCount() : mCurrentRecyclerViewItems) -1;
                        mRecyclerView.smoothScrollToPosition(position);
                    }
            }
        }

        @Override
        public boolean isAutoMeasureEnabled() {
            return true;
        }

        /**
         * FIFO queue of notifications. Only one command is posted to the handler at a time, and
         * mRunning stays true from the first post until schedule finds the queue empty.
         */
        private class ItemsChangePacer{
            /**
             * Built without a Looper argument, so it posts to the looper of the thread that
             * created the layout manager.
             */
            private Handler mExecuteHandler = new Handler();
            private Queue<Command> mQueue = new ArrayDeque<>();
            private boolean mRunning;

            public void addOnItemsRemovedCommand(RecyclerView recyclerView, int positionStart, int itemCount) {
                addCommand(new OnItemsRemovedCommand(recyclerView, positionStart, itemCount));
            }

            public void addOnItemsChangedCommand(RecyclerView recyclerView){
                addCommand(new OnItemsChangedCommand(recyclerView));
            }

            public void addOnItemsAddedCommand(RecyclerView recyclerView, int positionStart, int itemCount){
                addCommand(new OnItemsAddedCommand(recyclerView, positionStart, itemCount));
            }

            public void addOnItemsUpdatedCommand(RecyclerView recyclerView, int positionStart, int itemCount){
                addCommand(new OnItemsUpdatedCommand(recyclerView, positionStart, itemCount));
            }

            public void stop(){
                // Drops every queued command and any posted command that has not run yet.
                if (!mQueue.isEmpty()) {
                    mQueue.clear();
                }
                mExecuteHandler.removeCallbacksAndMessages(null);
            }

            private void addCommand(Command command){
                mQueue.offer(command);
                // Starts the chain only when idle. Otherwise the command waits until the running
                // command's run calls schedule.
                if(!mRunning){
                    schedule();
                }
            }

            private void schedule() {
                if (!mQueue.isEmpty()) {
                    mRunning = true;
                    Command command = mQueue.remove();
                    mExecuteHandler.post(command);
                } else {
                    mRunning = false;
                }
            }

            private abstract class Command implements Runnable{
                protected RecyclerView mRecyclerView;
                protected int mPositionStart;
                protected int mItemCount;

                public Command(RecyclerView recyclerView, int positionStart, int itemCount) {
                    mRecyclerView = recyclerView;
                    mPositionStart = positionStart;
                    mItemCount = itemCount;
                }

                protected abstract void execute();

                @Override
                public void run() {
                    execute();
                    // Scheduling after execute runs commands strictly in arrival order, one per
                    // message.
                    schedule();
                }
            }

            private class OnItemsAddedCommand extends Command{
                public OnItemsAddedCommand(RecyclerView recyclerView, int positionStart, int itemCount) {
                    super(recyclerView, positionStart, itemCount);
                }

                @Override
                public void execute() {
                    // Calls StaggeredGridLayoutManager's own handler directly, because the
                    // overridden onItemsAdded would only queue the change again. The RecyclerView
                    // reference is then dropped, and checkTop re-pins the list after the change.
                    ListLayoutManager.super.onItemsAdded(mRecyclerView, mPositionStart, mItemCount);
                    mRecyclerView = null;
                    checkTop();
                }
            }

            private class OnItemsRemovedCommand extends Command {
                public OnItemsRemovedCommand(RecyclerView recyclerView, int positionStart, int itemCount) {
                    super(recyclerView, positionStart, itemCount);
                }

                @Override
                public void execute() {
                    // Same pattern as the add command: apply the base removal, drop the reference,
                    // then check the top.
                    ListLayoutManager.super.onItemsRemoved(mRecyclerView, mPositionStart, mItemCount);
                    mRecyclerView = null;
                    checkTop();
                }
            }

            private class OnItemsChangedCommand extends Command{
                public OnItemsChangedCommand(RecyclerView recyclerView) {
                    // A whole-data change has no range, so start and count are passed as 0.
                    super(recyclerView, 0, 0);
                }

                @Override
                public void execute() {
                    ListLayoutManager.super.onItemsChanged(mRecyclerView);
                    mRecyclerView = null;
                    checkTop();
                }
            }

            private class OnItemsUpdatedCommand extends Command{
                public OnItemsUpdatedCommand(RecyclerView recyclerView, int positionStart, int itemCount) {
                    super(recyclerView, positionStart, itemCount);
                }

                @Override
                public void execute() {
                    // The base update is applied without the payload, since the command stores
                    // none.
                    ListLayoutManager.super.onItemsUpdated(mRecyclerView, mPositionStart, mItemCount);
                    mRecyclerView = null;
                    checkTop();
                }
            }
        }
    }
}
