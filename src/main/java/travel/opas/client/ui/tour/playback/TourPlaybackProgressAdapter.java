/*
 * Feeds a RecyclerView with a tour's playback progress list. Row 0 is a progress header, row 1 is
 * either a score header or a purchase preview header, and every later row is one tour child, shown
 * as a full item or a placeholder. Children are read from the tour binder once, sorted by location
 * number on a background thread, then published on the UI thread into the list the adapter reads.
 * Binder callbacks rebind single rows or the headers as media plays, child states change or the
 * tour completes, and a drawer behaviour callback restyles every bound header as collapsed or
 * expanded. The constructor registers all listeners, destroy() unregisters them and stops the
 * sorting thread, and toBundle() saves the sorted order and last location for a later adapter to
 * restore.
 */
package travel.opas.client.ui.tour.playback;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IPurchase;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.location.LocationError;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.purchase.PurchaseResourcesHelper;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.behavior.ABehaviour;
import travel.opas.client.ui.outdoor.IOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.behaviour.DrawerBehaviour;
import travel.opas.client.ui.outdoor.behaviour.FABBehaviour;
import travel.opas.client.ui.tour.playback.widget.OutdoorTourItemMediaStatusWidget;
import travel.opas.client.util.ValueFormat;

public class TourPlaybackProgressAdapter extends RecyclerView.Adapter<TourPlaybackProgressAdapter.ItemViewHolder> implements IPlaybackGroupBinder.IPlaybackChildrenMediaListener, ITourPlaybackBinder.IChildChangeListener,
        IPlaybackBinder.OnPlaybackStateChangeListener, ITourPlaybackBinder.ITourCompleteListener {

    private static final String LOG_TAG = TourPlaybackProgressAdapter.class.getSimpleName();

    /**
     * Tracks the bound header holders and the current drawer state, so headers bound later get the
     * same look. It is registered with the controller under "action_button" in the constructor and
     * removed in destroy().
     */
    private HeaderBackgroundController mHeadersBackgroundController = new HeaderBackgroundController();
    private final ChildrenHolder mChildrenHolder;
    private ITourPlaybackBinder mBinder;
    /**
     * Set to null in destroy(). The progress runnable posted by HeaderViewHolder checks for null,
     * so it does nothing if it runs after teardown.
     */
    private IOutdoorPlaybackController mPlaybackController;
    private final String mTourUuid;

    public TourPlaybackProgressAdapter(ITourPlaybackBinder binder, IOutdoorPlaybackController controller, Bundle savedInstanceState) {
        mPlaybackController = controller;
        mBinder = binder;

        // The saved state is the bundle made by toBundle(). The holder starts its sort at once, so
        // until the UI thread publishes it, a fresh adapter shows only the two headers.
        mChildrenHolder = new ChildrenHolder(mBinder.getChildren(),
                savedInstanceState != null ? savedInstanceState.getBundle("children_holder_saved_state") : null);

        mPlaybackController.registerBehaviourListener("action_button", mHeadersBackgroundController);
        // The holder must exist before it is registered for location updates, because child rows
        // read its last location to show distances.
        mPlaybackController.registerCurrentLocationChangeListener(mChildrenHolder);
        mBinder.registerPlaybackChildrenMediaListener(this);
        mBinder.registerChildChangeListener(this);
        mBinder.registerOnPlaybackChangeStateListener(this);
        mBinder.registerTourCompleteListener(this);
        mTourUuid = mBinder.getObjectUuid();
    }

    /**
     * Queues another pass of the background work. After the first pass the working order is not
     * re-sorted, so a later call only republishes that order and rebinds the child rows.
     */
    public void sortChildren() {
        mChildrenHolder.sortChildren();
    }

    @Override
    public int getItemCount() {
        // all children plus two headers
        return mChildrenHolder.getChildrenCount() + 2;
    }

    /**
     * View types are 0 for the progress header, 1 for the score header, 4 for the purchase preview
     * header, 2 for a full child row and 3 for a placeholder row. For example, position 1 of a
     * tour that is neither free nor paid gives 4 until playback reaches PLAYING, and 1 after that.
     */
    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return 0;
            case 1:
                if (mPlaybackController.isOutdoorObjectFreeOrPaid() || mBinder.getState() == PlaybackState.PLAYING) {
                    return 1;
                } else {
                    return 4;
                }
            default:
                IMTGObject child = getChildAtPosition(position);
                // A hidden child keeps the placeholder until the binder reports it visited, while
                // a story navigation child always uses it.
                if ((child.isHidden() && !mBinder.hasVisited(child.getUuid())) || child.isStoryNavigation()) {
                    return 3;
                } else {
                    return 2;
                }
        }

    }

    /**
     * Skips the two header rows, so position 5 maps to child index 3.
     */
    private int getContentItemIndex(int position) {
        return position - 2;
    }

    private IMTGObject getChildAtPosition(int position) {
        return mChildrenHolder.getChildAt(getContentItemIndex(position));
    }

    /**
     * An unknown type throws, so any new type returned by getItemViewType needs its own case here.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder;
        switch (viewType) {
            case 0:
                holder = new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_tour_playback_header, parent, false),
                        getProgressIndicatorByTourCategory(mBinder.getCategory()));
                break;
            case 1:
                holder = new SecondHeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_tour_playback_second_header, parent, false));
                break;
            case 2:
                holder = new TAViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_playback_ta, parent, false));
                break;
            case 3:
                holder = new HiddenTAViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_playback_ta_hidden, parent, false));
                break;
            case 4:
                holder = new TourPreviewHeader(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_tour_playback_preview_header, parent, false));
                break;
            default:
                throw new RuntimeException("unknown view type");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        IMTGObject child = null;
        // Header rows have no child, so they get a null object and no click listener.
        if (position > 1) {
            child = getChildAtPosition(position);
            String uuid = child.getUuid();
            // The listener captures the UUID, not the position, and looks the position up at click
            // time, so it stays correct after the sorted list is republished.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getPositionByUuid(uuid);
                    StatisticHelper.onItineraryItemSelected(mTourUuid, position);
                    mPlaybackController.onTaSelected(uuid, true);
                }
            });
        }
        holder.onBind(mBinder, child, position);

        // Headers are registered only after onBind, so their widget colour for the current
        // completion state is already set when the controller applies the collapsed or expanded
        // look.
        if (holder instanceof IHeaderViewHolder) {
            mHeadersBackgroundController.addHeaderHolder((IHeaderViewHolder) holder);
        }
    }

    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        super.onViewRecycled(holder);
        // Recycled headers leave the controller's set, so drawer moves no longer restyle views
        // that are being reused for other rows.
        if (holder instanceof IHeaderViewHolder) {
            mHeadersBackgroundController.removeHeaderHolder((IHeaderViewHolder) holder);
        }

    }

    @Override
    public void onPlaybackStateChanged(PlaybackDescriptor desc, IPlaybackBinder binder, PlaybackState fromState, PlaybackState toState, Bundle args) {
        // Row 1's view type depends on the PLAYING state, so rebinding it lets the preview header
        // give way to the score header.
        if (toState == PlaybackState.PLAYING) {
            notifyItemChanged(1);
        }
    }

    @Override
    public void onPlaybackChildAudioPlayed(IPlaybackGroupBinder binder, String uuid) {
        // Rebinds the child's row so its media status widget reflects the played audio.
        int position = getPositionByUuid(uuid);
        if (position > 0) {
            notifyItemChanged(position);
        }
    }

    @Override
    public void onPlaybackChildVideoPlayed(IPlaybackGroupBinder binder, String uuid) {
        int position = getPositionByUuid(uuid);
        if (position > 0) {
            notifyItemChanged(position);
        }
    }

    @Override
    public void onPlaybackChildQuizAnswered(IPlaybackGroupBinder binder, String uuid) {
        // A quiz answer changes the child's media status as well, so its row is rebound the same
        // way.
        int position = getPositionByUuid(uuid);
        if (position > 0) {
            notifyItemChanged(position);
        }
    }


    @Override
    public void onChildNewState(ITourPlaybackBinder binder, String uuid, IPlaybackGroupBinder.ChildObjectState state) {
        int position = getPositionByUuid(uuid);
        if (position > 0) {
            notifyItemChanged(position);
        }

        // Both headers show visited counts and completion, so they are rebound on every child
        // state change along with the child's own row.
        notifyItemChanged(0);
        notifyItemChanged(1);
    }

    /**
     * The nested key matches the one the constructor reads, so passing this bundle back as saved
     * state restores the children order and the last location.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBundle("children_holder_saved_state", mChildrenHolder.toBundle());
        return bundle;
    }

    /**
     * Undoes the constructor's registrations and stops the sort thread. Clearing the controller
     * reference makes the header progress runnable skip its work if it runs after this.
     */
    public void destroy() {

        mBinder.unregisterChildChangeListener(this);
        mBinder.unregisterPlaybackChildrenMediaListener(this);
        mBinder.unregisterChildChangeListener(this);
        mBinder.unregisterTourCompleteListener(this);
        mBinder.unregisterOnPlaybackChangeStateListener(this);

        mPlaybackController.unregisterBehaviourListener("action_button", mHeadersBackgroundController);
        mPlaybackController.unregisterCurrentLocationChangeListener(mChildrenHolder);
        mPlaybackController = null;

        mChildrenHolder.destroy();
    }

    @Override
    public void onTourComplete() {
        // Completion affects both headers: the progress indicator is hidden, and the score header
        // switches to its completed content.
        notifyItemRangeChanged(0, 2);
    }

    /**
     * Returns the indicator drawables as a pair. The first is the blue icon used while headers are
     * collapsed, and the second is the white icon used while expanded. Any category not listed
     * here, including "walk", gets the walking icons.
     */
    private static Pair<Integer, Integer> getProgressIndicatorByTourCategory(String category) {
        switch (category) {
            case "bike":
                return new Pair<>(R.drawable.ic_tours_progress_track_bicycle_icon_blue,
                        R.drawable.ic_tours_progress_track_bicycle_icon_white);
            case "boat":
                return new Pair<>(R.drawable.ic_tours_progress_track_boat_icon_blue,
                        R.drawable.ic_tours_progress_track_boat_icon_white);
            case "bus":
                return new Pair<>(R.drawable.ic_tours_progress_track_bus_icon_blue,
                        R.drawable.ic_tours_progress_track_bus_icon_white);
            case "car":
                return new Pair<>(R.drawable.ic_tours_progress_track_car_icon_blue,
                        R.drawable.ic_tours_progress_track_car_icon_white);
            case "running":
                return new Pair<>(R.drawable.ic_tours_progress_track_run_icon_blue,
                        R.drawable.ic_tours_progress_track_run_icon_white);
            case "train":
                return new Pair<>(R.drawable.ic_tours_progress_track_train_icon_blue,
                        R.drawable.ic_tours_progress_track_train_icon_white);
            case "horseriding":
                return new Pair<>(R.drawable.ic_tours_progress_track_horse_icon_blue,
                        R.drawable.ic_tours_progress_track_horse_icon_white);
            case "walk":
            default:
                return new Pair<>(R.drawable.ic_tours_progress_track_walk_icon_blue,
                        R.drawable.ic_tours_progress_track_walk_icon_white);
        }
    }

    private int getPositionByUuid(String uuid) {
        // Adds the two header rows to the child's sorted index, so index 0 maps to adapter
        // position 2.
        return mChildrenHolder.getPositionByUuid(uuid) + 2;
    }

    /**
     * A child row counts as last when no later row is a full child row, so trailing placeholder
     * rows are ignored. For example, with full rows at 2 and 3 and a placeholder at 4, position 3
     * is last and gets the closing background.
     */
    private boolean isLastVisibleTaPosition(int position) {
        if (position == getItemCount() - 1) {
            return true;
        }
        for (int i = position + 1; i < getItemCount(); ++i) {
            if (getItemViewType(i) == 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Owns the tour's children: a map from UUID to object, a working order sorted on a background
     * thread, and the published order the adapter reads. After construction only
     * mItemsChangedRunnable, on the UI thread, writes the published list, so rows never see an
     * order that is still being sorted.
     */
    private class ChildrenHolder implements ILocationProvider.ILocationChangeListener {
        private Map<String, IMTGObject> mChildrenMap;
        private List<String> mWorkingSortedChildren;
        private ArrayList<String> mSortedChildren;
        /**
         * Last known device location. The controller's location callback updates it, TAViewHolder
         * reads it to show distances, and it is saved and restored with the holder state.
         */
        private Location mLocation;
        /**
         * Set after the first sort, so later sortChildren() calls keep the working order and only
         * republish it.
         */
        private boolean mDoneInitialSort;
        private final HandlerThread mBackgroundThread;
        private final Handler mBackgroundHandler;
        private final Handler mUiHandler;

        public ChildrenHolder(IDataRoot dataRoot, Bundle savedInstanceState) {
            Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);

            // A restored order is shown right away. The working order is still rebuilt from the
            // data root below and replaces the restored one once the first sort is published.
            if (savedInstanceState != null && savedInstanceState.containsKey("saved_state_sorted_children")) {
                mSortedChildren = savedInstanceState.getStringArrayList("saved_state_sorted_children");
            } else {
                mSortedChildren = new ArrayList<>(dataRoot.getListSize());
            }

            mLocation = savedInstanceState != null ? savedInstanceState.<Location>getParcelable("saved_state_las_location") : null;

            mWorkingSortedChildren = new ArrayList<>(dataRoot.getListSize());
            mChildrenMap = new HashMap<>(dataRoot.getListSize());

            // Builds the map and the working order in data root order. A repeated UUID would keep
            // the last object in the map but appear twice in the order.
            for (int i = 0; i < dataRoot.getListSize(); i++) {
                IMTGObject object = model.getMTGObject(dataRoot.getListElement(JsonElement.class, i));
                String uuid = object.getUuid();
                mChildrenMap.put(object.getUuid(), object);
                mWorkingSortedChildren.add(uuid);
            }
            // The sort runs on its own looper thread. mUiHandler binds to the looper of the thread
            // that builds the holder, which must be the UI thread because its runnable notifies
            // the adapter.
            mBackgroundThread = new HandlerThread(LOG_TAG);
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
            mUiHandler = new Handler();
            sortChildren();
        }


        @Override
        public void onLocationChanged(Location location) {
            // Only stores the location; rows show the new distance when they are next bound.
            mLocation = location;
        }

        /**
         * Quitting the looper discards any queued sort, and clearing the UI handler drops a
         * publish that has not run yet.
         */
        public void destroy() {
            if (mBackgroundThread != null) {
                mBackgroundThread.quit();
            }
            mUiHandler.removeCallbacksAndMessages(null);
        }


        @Override
        public void onLocationError(LocationError error) {

        }

        /**
         * Searches the published list, so a child is found only after the first publish, and -1 is
         * returned when it is absent.
         */
        public int getPositionByUuid(String uuid) {
            return mSortedChildren.indexOf(uuid);
        }

        public void sortChildren() {
            if (mBackgroundHandler != null) {
                mBackgroundHandler.post(mChildrenSortRunnable);
            }
        }

        public int getChildrenCount() {
            return mSortedChildren.size();
        }

        /**
         * The index must be below getChildrenCount(), and the object comes from the map built in
         * the constructor.
         */
        public IMTGObject getChildAt(int index) {
            return mChildrenMap.get(mSortedChildren.get(index));
        }


        /**
         * Runs on the background thread and touches only the working list, then hands publishing
         * to the UI thread.
         */
        private Runnable mChildrenSortRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mDoneInitialSort) {
                    sortByNumber();
                    mDoneInitialSort = true;
                }
                mUiHandler.post(mItemsChangedRunnable);
            }
        };

        private Runnable mItemsChangedRunnable = new Runnable() {
            @Override
            public void run() {
                // shownCount is the number of child rows the adapter currently knows about. With a
                // restored order of 5 children, it is 5, so those rows are rebound in the new
                // order and nothing is inserted if the count matches.
                int shownCount = mSortedChildren.size();
                mSortedChildren.clear();
                mSortedChildren.addAll(mWorkingSortedChildren);
                // The child rows already shown change, and the rest are inserted after them. Until
                // this runs, mSortedChildren is empty on a fresh start, so only the two headers are
                // shown and all children are inserted.
                notifyItemRangeChanged(2, shownCount);
                notifyItemRangeInserted(2 + shownCount, mSortedChildren.size() - shownCount);
            }
        };


        /**
         * Saves the published order rather than the working one, so a restore shows what the
         * adapter was showing.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("saved_state_sorted_children", mSortedChildren);
            bundle.putParcelable("saved_state_las_location", mLocation);
            return bundle;
        }

        /**
         * Returns the child's location number, or -1 when it has no location or the number does
         * not parse. For example, "12" gives 12 and "A3" gives -1.
         */
        private int getNumber(IMTGObject mtgObject) {
            int number = -1;
            try {
                ILocation location = mtgObject.getLocation();
                if (location != null) {
                    String num = location.getNumber();
                    number = Integer.valueOf(num);
                }
            } catch (NumberFormatException e) {
            }
            return number;
        }

        /**
         * Children with a positive number are ordered ascending, and children with no number go
         * before numbered ones. For example, numbers "3", none, "1" give none, 1, 3. A number of 0
         * counts as no number, and children with equal numbers keep their list order.
         */
        private void sortByNumber() {
            Collections.sort(mWorkingSortedChildren, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    int numL = getNumber(mChildrenMap.get(lhs));
                    int numR = getNumber(mChildrenMap.get(rhs));
                    if (numL > 0 && numR > 0) {
                        return Integer.compare(numL, numR);
                    } else if (numL <= 0 && numR > 0) {
                        return -1;
                    } else if (numL > 0) {
                        return 1;
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Reacts to drawer movement through the coordinator layout: each change restyles all bound
     * headers and sets whether the progress action bar is shown.
     */
    private class HeaderBackgroundController implements ABehaviour.IDrawerBehaviourCallback<FABBehaviour> {
        private boolean mIsCollapsed = true;
        /**
         * A set, so binding the same holder again does not add it twice.
         */
        private HashSet<IHeaderViewHolder> mHeaderHolders = new HashSet<>();

        /**
         * Applies the current state at once, so a header bound while the drawer is open is not
         * left in collapsed colours.
         */
        public void addHeaderHolder(IHeaderViewHolder holder) {
            mHeaderHolders.add(holder);
            if (mIsCollapsed) {
                holder.onCollapsed();
            } else {
                holder.onExpanded();
            }
        }

        public void removeHeaderHolder(IHeaderViewHolder holder) {
            mHeaderHolders.remove(holder);
        }

        @Override
        public boolean layoutDependsOn(View dependency) {
            // Only moves of the playback progress container trigger onDependentViewChanged.
            return dependency.getId() == R.id.playback_progress_container;
        }

        @Override
        public void onDependentViewChanged(CoordinatorLayout parent, FABBehaviour behaviour, View dependency) {
            // Looks up the drawer behaviour on each call. It must be a DrawerBehaviour registered
            // as "playback_progress", or the cast fails.
            DrawerBehaviour drawerBehaviour = (DrawerBehaviour) mPlaybackController.getBehaviour("playback_progress");
            // Headers switch to expanded once the drawer has moved up by more than half of the
            // half-expanded top. For example, with a half-expanded top of 800 and a drawer top of
            // 300, the offset is 500, which is more than 400, so they expand.
            int offset = drawerBehaviour.getHalfExpandedTop() - dependency.getTop();
            if (offset > drawerBehaviour.getHalfExpandedTop()/2) {
                mIsCollapsed = false;
                for (IHeaderViewHolder holder : mHeaderHolders) {
                    holder.onExpanded();
                }
            } else {
                mIsCollapsed = true;
                for (IHeaderViewHolder holder : mHeaderHolders) {
                    holder.onCollapsed();
                }
            }
            // The progress action bar shows only when the drawer sits exactly at the fully
            // expanded top.
            mPlaybackController.setProgressActionBarShown(dependency.getTop() == drawerBehaviour.getExpandedTop());
        }
    }

    /**
     * Implemented by the three header holders, so the background controller can restyle them
     * without knowing their concrete type.
     */
    private interface IHeaderViewHolder {
        void onCollapsed();

        void onExpanded();
    }


    /**
     * Base holder for every row; onBind receives a null object for the two header rows.
     */
    public abstract static class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void onBind(ITourPlaybackBinder binder, IMTGObject object, int position);
    }

    /**
     * Placeholder for hidden unvisited children and story navigation children. Nothing is bound,
     * so the layout alone decides how it looks.
     */
    public static class HiddenTAViewHolder extends ItemViewHolder {

        public HiddenTAViewHolder(View view) {
            super(view);
        }

        @Override
        public void onBind(ITourPlaybackBinder binder, IMTGObject object, int position) {
        }
    }

    /**
     * Top header with a progress strip whose horizontal offset shows the share of visited
     * children.
     */
    public class HeaderViewHolder extends ItemViewHolder implements IHeaderViewHolder {
        private TextView mTitle;
        private final int mMinWidth;
        private ImageView mTourProgressIndicator;
        private ImageView mTourProgressIndicatorBackground;
        private Pair<Integer, Integer> mProgressIndicator;
        private int mWidgetColor;
        private View mUpHint;

        public HeaderViewHolder(View view, Pair<Integer, Integer> progressIndicator) {
            super(view);
            mTitle = view.findViewById(android.R.id.title);
            mTourProgressIndicator = view.findViewById(R.id.tour_progress_indicator);
            mTourProgressIndicatorBackground = view.findViewById(R.id.tour_progress_indicator_background);
            // mMinWidth keeps part of the strip visible even at zero progress.
            mMinWidth = view.getResources().getDimensionPixelSize(R.dimen.outdoor_tour_min_progress_width);
            mProgressIndicator = progressIndicator;
            mUpHint = view.findViewById(R.id.up_hint);
        }

        @Override
        public void onCollapsed() {
            itemView.setBackgroundColor(itemView.getResources().getColor(android.R.color.white));
            mTourProgressIndicator.setBackgroundResource(mProgressIndicator.first);
            mTitle.setTextColor(itemView.getResources().getColor(R.color.black_40));
            mTourProgressIndicatorBackground.setBackgroundColor(itemView.getResources().getColor(R.color.outdoor_tour_progress_background_normal));
            mUpHint.setVisibility(View.VISIBLE);
        }

        @Override
        public void onExpanded() {
            // mWidgetColor is set by onBind, which runs before the controller calls this for a new
            // binding.
            itemView.setBackgroundColor(mWidgetColor);
            mTourProgressIndicator.setBackgroundResource(mProgressIndicator.second);
            mTitle.setTextColor(itemView.getResources().getColor(android.R.color.white));
            mTourProgressIndicatorBackground.setBackgroundColor(itemView.getResources().getColor(R.color.outdoor_tour_progress_background_selected));
            mUpHint.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onBind(ITourPlaybackBinder binder, IMTGObject object, int position) {
            // Progress is hidden when the tour is neither free nor paid, or is already complete,
            // and the controller's own progress display is turned off too.
            if (!mPlaybackController.isOutdoorObjectFreeOrPaid() || mBinder.isComplete()) {
                mTourProgressIndicator.setVisibility(View.GONE);
                mPlaybackController.enableTourProgress(false);
            } else {
                // Fraction of children visited, for example 3 of 12 gives 0.25.
                float progress = (float) binder.getVisitedTACount() / binder.getTotalTACount();
                // Posted to the next animation frame so the strip has its measured width.
                ViewCompat.postOnAnimation(mTourProgressIndicator, new Runnable() {
                    @Override
                    public void run() {
                        if (mPlaybackController != null ) {
                            // Shifts the strip left so that mMinWidth plus progress times the
                            // remaining width shows. With a width of 400, mMinWidth of 40 and
                            // progress 0.25, the shift is -400 + 40 + 360 * 0.25 = -270, leaving
                            // 130 px visible.
                            ViewCompat.setTranslationX(mTourProgressIndicator, -mTourProgressIndicator.getWidth() + mMinWidth + (mTourProgressIndicator.getWidth() - mMinWidth) * progress);
                            mPlaybackController.enableTourProgress(true);
                            mPlaybackController.setTourProgress(progress);
                            mTourProgressIndicator.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            // Green once the tour is complete and bright blue before that, used as the expanded
            // background.
            mWidgetColor = ContextCompat.getColor(itemView.getContext(), binder.isComplete()? R.color.green : R.color.bright_blue);
        }
    }

    /**
     * Score header that shows visited over total and either motivation text or a completed
     * message. Its button opens results through the controller.
     */
    public class SecondHeaderViewHolder extends ItemViewHolder implements IHeaderViewHolder {

        private TextView mScore;
        private TextView mShowResultsButton;
        private TextView mMotivationText;
        private View mBackground;
        private String mFormatString;
        private int mWidgetColor;
        private int mTextColorExpanded;
        private TextView mHintSortedBy;
        private View mContentViewActive;
        private View mContentViewCompleted;
        private TextView mCompleteTitle;
        private TextView mCompleteMessage;
        private int mCompleteTitleTextColor;
        private int mCompleteMessageTextColor;

        public SecondHeaderViewHolder(View view) {
            super(view);
            mScore = view.findViewById(R.id.tour_progress_score);
            mShowResultsButton = view.findViewById(R.id.show_results_button);
            mBackground = view.findViewById(R.id.progress_background);
            mFormatString = view.getContext().getString(R.string.tour_progress_items_completed);
            mShowResultsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPlaybackController.onShowResults();
                }
            });
            mMotivationText = view.findViewById(R.id.motivation_text);
            mHintSortedBy = view.findViewById(R.id.hint_sorted_by);
            mContentViewActive = view.findViewById(R.id.content_active);
            mContentViewCompleted = view.findViewById(R.id.content_completed);
            mCompleteTitle = view.findViewById(R.id.complete_title);
            mCompleteMessage = view.findViewById(R.id.complete_message);

            // Captures the layout's own colours so onCollapsed can restore them after onExpanded
            // has turned them white.
            mCompleteTitleTextColor = mCompleteTitle.getCurrentTextColor();
            mCompleteMessageTextColor = mCompleteMessage.getCurrentTextColor();

            mTextColorExpanded = view.getResources().getColor(android.R.color.white);
        }

        @Override
        public void onBind(ITourPlaybackBinder binder, IMTGObject object, int position) {
            // The format string takes the visited count then the total count, for example 3 and
            // 12.
            mScore.setText(String.format(mFormatString, binder.getVisitedTACount(), binder.getTotalTACount()));
            mWidgetColor = ContextCompat.getColor(itemView.getContext(), binder.isComplete()? R.color.green : R.color.bright_blue);
            mHintSortedBy.setVisibility(View.INVISIBLE);
            // Completed and active content swap visibility rather than being rebuilt, and
            // INVISIBLE keeps both in the layout.
            if (mBinder.isComplete()) {
                mShowResultsButton.setText(R.string.tour_show_results);
                mContentViewActive.setVisibility(View.INVISIBLE);
                mContentViewCompleted.setVisibility(View.VISIBLE);
            } else {
                mShowResultsButton.setText(R.string.tour_show_progress);
                mContentViewActive.setVisibility(View.VISIBLE);
                mContentViewCompleted.setVisibility(View.INVISIBLE);
                // The first motivation phrase replaces the starting phrase once at least one child
                // is visited.
                if (mBinder.getVisitedTACount() > 0) {
                    mMotivationText.setText(R.string.tours_motivation_phrase_one);
                } else {
                    mMotivationText.setText(R.string.tours_motivation_phrase_started);
                }
            }
        }

        @Override
        public void onCollapsed() {
            mBackground.setBackgroundColor(itemView.getResources().getColor(android.R.color.white));
            mScore.setTextColor(itemView.getResources().getColor(android.R.color.black));
            mMotivationText.setTextColor(itemView.getResources().getColor(R.color.black_40));
            mShowResultsButton.setTextColor(mWidgetColor);
            mCompleteTitle.setTextColor(mCompleteTitleTextColor);
            mCompleteMessage.setTextColor(mCompleteMessageTextColor);
        }

        @Override
        public void onExpanded() {
            mBackground.setBackgroundColor(mWidgetColor);
            mScore.setTextColor(mTextColorExpanded);
            mMotivationText.setTextColor(mTextColorExpanded);
            mShowResultsButton.setTextColor(mTextColorExpanded);
            mCompleteTitle.setTextColor(mTextColorExpanded);
            mCompleteMessage.setTextColor(mTextColorExpanded);
        }
    }

    /**
     * Preview header shown in row 1 for a tour that is not yet free or paid. Its purchase button
     * starts a purchase or reports one already in progress.
     */
    public class TourPreviewHeader extends ItemViewHolder implements IHeaderViewHolder {

        private final TextView mTitle;
        private final TextView mDescription;
        private final TextView mPurchaseButton;

        public TourPreviewHeader(View view) {
            super(view);
            mTitle = view.findViewById(android.R.id.title);
            mDescription = view.findViewById(android.R.id.summary);
            mPurchaseButton = view.findViewById(R.id.tour_purchase_button);
            // The purchase state is read at click time, so a purchase already under way is
            // reported instead of being started again.
            mPurchaseButton.setOnClickListener(v -> {
                if (!mPlaybackController.getOutdoorObject().isBeingPurchased()) {
                    mPlaybackController.startOutdoorObjectPurchase();
                }else{
                    mPlaybackController.showPurchaseIsBeingProcessed();
                }
            });
        }

        @Override
        public void onBind(ITourPlaybackBinder binder, IMTGObject object, int position) {
            IMTGObject outdoorObject = mPlaybackController.getOutdoorObject();
            IPurchase purchase = outdoorObject.getPurchase();
            // When there is neither a purchase in progress nor purchase info, the button keeps
            // whatever text it already had.
            if(outdoorObject.isBeingPurchased()){
                mPurchaseButton.setText(R.string.purchase_processing);
            }
            else if (purchase != null) {
                // The price text is the currency symbol joined directly to the price.
                mPurchaseButton.setText(itemView.getResources().getString(R.string.tour_buy_for,
                        PurchaseResourcesHelper.getCurrencySymbol(purchase.getCurrency()) + purchase.getPrice()));
            }
        }

        @Override
        public void onCollapsed() {
            mTitle.setTextColor(itemView.getResources().getColor(android.R.color.black));
            mDescription.setTextColor(itemView.getResources().getColor(R.color.black80));
            mPurchaseButton.setTextColor(itemView.getResources().getColor(R.color.bright_blue));
            itemView.setBackgroundColor(itemView.getResources().getColor(android.R.color.white));
        }

        @Override
        public void onExpanded() {
            mTitle.setTextColor(itemView.getResources().getColor(android.R.color.white));
            mDescription.setTextColor(itemView.getResources().getColor(R.color.white80));
            mPurchaseButton.setTextColor(itemView.getResources().getColor(android.R.color.white));
            itemView.setBackgroundColor(itemView.getResources().getColor(R.color.bright_blue));
        }
    }


    /**
     * Full child row with a title, media status, and a pin that reflects playing or completion. It
     * also shows the location number while the child is active and the distance from the last
     * known location.
     */
    public class TAViewHolder extends ItemViewHolder {

        private TextView mTitle;
        private OutdoorTourItemMediaStatusWidget mMediaStatusWidget;
        private View mPin;
        private TextView mDistance;
        private TextView mNumber;

        public TAViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(android.R.id.title);
            mMediaStatusWidget = view.findViewById(R.id.tour_item_media_status_widget);
            mNumber = view.findViewById(R.id.number_text_view);
            mPin = view.findViewById(android.R.id.icon);
            mDistance = view.findViewById(R.id.distance_text_view);
        }

        @Override
        public void onBind(ITourPlaybackBinder binder, IMTGObject object, int position) {

            IContent content = object.getFirstContent();
            mTitle.setText(content.getTitle());
            mMediaStatusWidget.onBind(binder, object);
            // Cleared first because holders are reused; only an active child that is not playing
            // shows its number again.
            mNumber.setText(null);

            // A playing child's pin takes precedence over its state, and below only the ACTIVE and
            // COMPLETE states set a pin.
            if (binder.isChildPlaying(object.getUuid())) {
                mPin.setBackgroundResource(R.drawable.ic_tours_list_pin_now_playing);
            } else {
                switch (binder.getChildObjectState(object.getUuid())) {
                    case ACTIVE:
                        mPin.setBackgroundResource(R.drawable.ic_tours_list_pin);
                        String numberStr = object.getLocation() != null ? object.getLocation().getNumber() : null;
                        mNumber.setText(numberStr);
                        if (numberStr != null) {
                            // Numbers longer than two characters use the smaller size, so "7" and
                            // "42" get 15dp and "105" gets 11dp.
                            mNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, numberStr.length() > 2 ? 11 : 15);
                        }
                        break;
                    case COMPLETE:
                        mPin.setBackgroundResource(R.drawable.ic_tours_list_pin_visited);
                        break;
                }
            }

            // Scans every later row on each bind, so the cost grows with the number of rows after
            // this one.
            if (isLastVisibleTaPosition(position)) {
                itemView.setBackgroundResource(R.drawable.outdoor_tour_progress_item_background_last);
            } else {
                itemView.setBackgroundResource(R.drawable.outdoor_tour_progress_item_background);
            }

            ILocation location = object.getLocation();
            // Distance shows only with a known, non-default device location and a child location.
            // Otherwise the view is hidden, so a recycled row shows no stale value.
            if (mChildrenHolder.mLocation != null && !LocationUtils.isDefaultLocation(mChildrenHolder.mLocation) && location != null) {
                float distance = LocationUtils.distance(mChildrenHolder.mLocation.getLatitude(), mChildrenHolder.mLocation.getLongitude(), location.getLatitude(), location.getLongitude());
                mDistance.setText(ValueFormat.distanceToString(itemView.getContext(), distance));
                mDistance.setVisibility(View.VISIBLE);
            } else {
                mDistance.setVisibility(View.GONE);
            }
        }

    }
}
