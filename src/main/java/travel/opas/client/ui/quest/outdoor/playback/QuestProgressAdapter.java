/*
 * Feeds a RecyclerView with an outdoor quest's progress: two headers, one section per reached
 * segment holding that segment's item uuids, and a footer. The constructor builds sections from
 * the binder's completed and active segments and registers listeners on the playback controller
 * and the binder. Those listeners turn segment, media, quiz, score, reset and completion events
 * into notify calls, and append a section when a segment turns active and has none yet.
 * mCurrentSegmentTask, chosen when a segment turns active, drives the header texts and decides
 * which hidden items still get a visible row. A nested controller fades the two header backgrounds
 * as the quest progress drawer moves, and onDestroy undoes every registration.
 */
package travel.opas.client.ui.quest.outdoor.playback;

import android.content.res.Resources;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IQuestSegment;

import travel.opas.client.R;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.playback.quest.outdoor.OutdoorQuestPlaybackListenerAdapter;
import travel.opas.client.ui.base.adapter.BaseSectionedRecyclerViewAdapter;
import travel.opas.client.ui.quest.outdoor.IOutdoorQuestPlaybackController;
import travel.opas.client.ui.quest.outdoor.behavior.ABehaviour;
import travel.opas.client.ui.quest.outdoor.behavior.DrawerBehaviour;
import travel.opas.client.ui.quest.outdoor.behavior.FABBehavior;
import travel.opas.client.ui.quest.outdoor.behavior.VisibilityController;
import travel.opas.client.ui.quest.outdoor.widget.OutdoorQuestProgressItemWidget;
import travel.opas.client.ui.quest.outdoor.widget.OutdoorQuestSegmentHeaderWidget;
import travel.opas.client.util.Log;

public class QuestProgressAdapter extends BaseSectionedRecyclerViewAdapter<QuestProgressAdapter.ViewHolder> implements IOutdoorQuestPlaybackController.NowPlayingListener {
    private static final String LOG_TAG = QuestProgressAdapter.class.getSimpleName();

    /**
     * View type numbers. getItemViewType compares the base class's result with VT_ITEM, so these
     * must keep matching the numbering that class returns. VT_ITEM_HIDDEN is produced only here,
     * by swapping VT_ITEM, and is inflated as an empty row.
     */
    private static final int VT_FIRST_HEADER = 0;
    private static final int VT_SECOND_HEADER = 1;
    private static final int VT_SECTION_HEADER = 2;
    private static final int VT_FOOTER = 3;
    private static final int VT_ITEM = 4;
    private static final int VT_ITEM_HIDDEN = 5;

    /**
     * Set in the constructor and nulled by onDestroy; after that getContentItem throws through
     * ensureConnected.
     */
    private IOutdoorQuestBinder mBinder;
    /**
     * The active segment's task: the item to reach or solve next and its kind. Only the segment
     * listener writes it, when a segment turns active and a candidate item is found. Otherwise it
     * keeps its previous value, and it stays null until then, updateSegments included.
     */
    private SegmentTask mCurrentSegmentTask;
    private IOutdoorQuestPlaybackController mPlaybackController;

    /**
     * Registered with the playback controller under "action_button", and handed every header
     * holder when that holder is bound.
     */
    private HeaderBackgroundController mHeaderBackgroundController = new HeaderBackgroundController();

    /**
     * Reacts to segments turning active or complete. Activation always refreshes both headers,
     * because their texts are chosen from mCurrentSegmentTask.
     */
    private IOutdoorQuestBinder.IOutdoorQuestSegmentsListener mQuestSegmentsListener = new IOutdoorQuestBinder.IOutdoorQuestSegmentsListener() {
        @Override
        public void onQuestSegmentUpdate(IOutdoorQuestBinder binder, IQuestSegment segment, IOutdoorQuestBinder.SegmentState state, long segmentChangedToken) {
            // Walks the segment's items in order and stops at the first one with a task. Each item
            // is tested for an open segment quiz, then open zones, then a quest closing quiz, then
            // closing zones, and the first test that passes picks the task type, using the HIDDEN
            // variant when the item object is hidden. For items [a, b] where only b has open
            // zones, a falls through to continue and b becomes a ZONE_OPEN_SEGMENT task.
            if (state == IOutdoorQuestBinder.SegmentState.ACTIVE) {
                String activeItemUuid = null;
                final String[] items = segment.getItems();
                for (String itemUuid : items) {
                    if (binder.childHasSegmentOpenQuiz(itemUuid, true, false)) {
                        activeItemUuid = itemUuid;
                        mCurrentSegmentTask = new SegmentTask(mBinder.getChildObject(itemUuid).isHidden() ? SegmentTask.Type.QUIZ_OPEN_SEGMENT_HIDDEN : SegmentTask.Type.QUIZ_OPEN_SEGMENT, itemUuid);
                    } else if (binder.childHasSegmentOpenZones(itemUuid)) {
                        activeItemUuid = itemUuid;
                        mCurrentSegmentTask = new SegmentTask(mBinder.getChildObject(itemUuid).isHidden() ? SegmentTask.Type.ZONE_OPEN_SEGMENT_HIDDEN : SegmentTask.Type.ZONE_OPEN_SEGMENT, itemUuid);
                    } else if (binder.childHasQuestCloseQuiz(itemUuid)) {
                        activeItemUuid = itemUuid;
                        mCurrentSegmentTask = new SegmentTask(mBinder.getChildObject(itemUuid).isHidden() ? SegmentTask.Type.QUIZ_CLOSE_QUEST_HIDDEN : SegmentTask.Type.QUIZ_CLOSE_QUEST, itemUuid);
                    } else if (binder.childHasQuestCloseZones(itemUuid)) {
                        activeItemUuid = itemUuid;
                        mCurrentSegmentTask = new SegmentTask(mBinder.getChildObject(itemUuid).isHidden() ? SegmentTask.Type.ZONE_CLOSE_QUEST_HIDDEN : SegmentTask.Type.ZONE_CLOSE_QUEST, itemUuid);
                    } else {
                        // Items with none of the four tasks are skipped. If no item qualifies,
                        // activeItemUuid stays null and mCurrentSegmentTask keeps its old value.
                        continue;
                    }
                    break;
                }

                // Append the segment section only if it is not present yet
                if (getSection(segment.getNumber()) == null) {
                    // activeItemUuid is passed on so the new section lists that item last. The
                    // inserted range is the segment's item count plus one row, starting at the new
                    // section's first position. Activating a segment that already has a section
                    // inserts nothing and only refreshes the headers.
                    appendSection(createSegmentSection(segment, activeItemUuid));
                    notifyItemRangeInserted(getSection(segment.getNumber()).getFirstPosition(), segment.getItems().length + 1);
                }
                notifyItemChanged(getHeaderPosition());
                notifyItemChanged(getSecondHeaderPosition());
            } else if (state == IOutdoorQuestBinder.SegmentState.COMPLETE) {
                Section section = getSection(segment.getNumber());
                if (section != null) {
                    // Refreshes one more row than the section's size, starting at its first
                    // position. A completed segment that never got a section is ignored.
                    notifyItemRangeChanged(section.getFirstPosition(), section.getSize() + 1);
                    if (section == getFirstSection()) {
                        // When the completed section is the first one, the row at position 0 is
                        // refreshed as well.
                        notifyItemChanged(0);
                    }
                    Section previous = section.getPreviousSection();
                    if (previous != null) {
                        // Also refreshes the row at the previous section's first position plus its
                        // size, because section header rows are bound with the number of the
                        // section that follows them.
                        notifyItemChanged(previous.getFirstPosition() + previous.getSize());
                    }
                }
            }
        }
    };

    /**
     * Refreshes an item's row when its audio or video has played or its quiz was answered. An item
     * that is in no section is only logged.
     */
    private IPlaybackGroupBinder.IPlaybackChildrenMediaListener mQuestChildrenMediaListener = new IPlaybackGroupBinder.IPlaybackChildrenMediaListener() {
        @Override
        public void onPlaybackChildAudioPlayed(IPlaybackGroupBinder binder, String childItemUuid) {
            int position = getSectionItemPosition(childItemUuid);
            if (position >= 0) {
                notifyItemChanged(position);
            } else {
                Log.e(LOG_TAG, "Item %s position not found", childItemUuid);
            }
            // After audio plays on an item with a segment opening or quest closing quiz, the
            // second header is re-bound, because its texts depend on mCurrentSegmentTask and
            // hasVisited.
            if (mBinder.childHasSegmentOpenQuiz(childItemUuid, true, true) || mBinder.childHasQuestCloseQuiz(childItemUuid)) {
                notifyItemChanged(getSecondHeaderPosition());
            }
        }

        @Override
        public void onPlaybackChildVideoPlayed(IPlaybackGroupBinder binder, String childItemUuid) {
            int position = getSectionItemPosition(childItemUuid);
            if (position >= 0) {
                notifyItemChanged(position);
            } else {
                Log.e(LOG_TAG, "Item %s position not found", childItemUuid);
            }
        }

        @Override
        public void onPlaybackChildQuizAnswered(IPlaybackGroupBinder binder, String childItemUuid) {
            int position = getSectionItemPosition(childItemUuid);

            if (position >= 0) {
                notifyItemChanged(position);
            } else {
                Log.e(LOG_TAG, "Item %s position not found", childItemUuid);
            }
        }
    };

    /**
     * The constructor registers this one instance both as a group playback listener and as a quest
     * playback listener, so it gets both kinds of callback.
     */
    private OutdoorQuestPlaybackListenerAdapter mQuestPlaybackListener = new OutdoorQuestPlaybackListenerAdapter() {
        @Override
        public void onPlaybackGroupObjectChanged(IPlaybackGroupBinder binder, String uuid, IPlaybackGroupBinder.ChildObjectState state) {
            int position = getSectionItemPosition(uuid);
            if (position >= 0) {
                notifyItemChanged(position);
            } else {
                Log.e(LOG_TAG, "Could not find changed item position, %s", uuid);
            }
            // A change to an object with an open segment quiz (checked with true, true) refreshes
            // both headers too.
            if (mBinder.childHasSegmentOpenQuiz(uuid, true, true)) {
                notifyItemChanged(getHeaderPosition());
                notifyItemChanged(getSecondHeaderPosition());
            }
        }

        @Override
        public void onQuestScoresUpdate(IOutdoorQuestBinder binder, int scores, int scoresDiff, int multiplier) {
            // A score change refreshes only the row directly before the second header.
            notifyItemChanged(getSecondHeaderPosition() - 1);
        }

        @Override
        public void onPlaybackGroupReset(IPlaybackGroupBinder binder) {
            // A reset rebuilds every section from the binder before the full refresh.
            // mCurrentSegmentTask is not touched here.
            updateSegments();
            notifyDataSetChanged();
        }

        @Override
        public void onQuestComplete(IOutdoorQuestBinder binder, boolean isComplete, long questCompleteToken) {
            if (isComplete) {
                // On completion every row is re-bound, because the headers switch to their
                // completed texts. A false flag changes nothing.
                notifyItemRangeChanged(0, getItemCount());
            }
        }
    };

    /**
     * getPlaybackBinder must already return a binder: updateSegments reads the completed and
     * active segments from it right away, before any binder listener is registered. Each
     * registration here has a matching unregister in onDestroy.
     */
    public QuestProgressAdapter(IOutdoorQuestPlaybackController controller, boolean showPluggedObjects) {
        super(showPluggedObjects);
        setHasHeader(true);
        setHasSecondHeader(true);
        setHasFooter(true);
        mPlaybackController = controller;
        mPlaybackController.registerBehaviourListener("action_button", mHeaderBackgroundController);
        mPlaybackController.registerNowPlayingListener(this);
        mBinder = mPlaybackController.getPlaybackBinder();
        updateSegments();
        mBinder.registerQuestSegmentsListener(mQuestSegmentsListener);
        mBinder.registerPlaybackChildrenMediaListener(mQuestChildrenMediaListener);
        mBinder.registerGroupPlaybackListener(mQuestPlaybackListener);
        mBinder.registerQuestPlaybackListener(mQuestPlaybackListener);
    }

    /**
     * Item rows can become empty hidden rows. Story navigation items always do, and hidden items
     * do unless they are the current task's object or have been visited. A hidden, unvisited item
     * x, while the task's object is y, gets VT_ITEM_HIDDEN; once x is visited or becomes the task
     * object it gets a full row.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = super.getItemViewType(position);
        if (viewType == VT_ITEM) {
            IMTGObject contentItem = getContentItem(position);
            if (contentItem.isStoryNavigation()) {
                viewType = VT_ITEM_HIDDEN;
            } else if (contentItem.isHidden()
                    && (mCurrentSegmentTask == null || !contentItem.getUuid().equals(mCurrentSegmentTask.getObjectUuid()))
                    && !mBinder.hasVisited(contentItem.getUuid())) {
                viewType = VT_ITEM_HIDDEN;
            }
        }
        return viewType;
    }

    /**
     * Inflates one layout per type, and ViewHolder picks its sub-views for the same type.
     * ViewHolder casts the roots of the item, section header and footer layouts to widget classes,
     * so those layouts need those widgets as their root.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = null;
        switch (viewType) {
            case VT_FIRST_HEADER:
                itemView = inflater.inflate(R.layout.list_header_quest_playback_progress_first, parent, false);
                break;
            case VT_SECOND_HEADER:
                itemView = inflater.inflate(R.layout.list_header_quest_playback_progress_second, parent, false);
                break;
            case VT_FOOTER:
                itemView = inflater.inflate(R.layout.list_footer_quest_playback_progress, parent, false);
                break;
            case VT_ITEM:
                itemView = inflater.inflate(R.layout.list_item_quest_playback_progress, parent, false);
                break;
            case VT_ITEM_HIDDEN:
                itemView = inflater.inflate(R.layout.list_item_empty, parent, false);
                break;
            case VT_SECTION_HEADER:
                itemView = inflater.inflate(R.layout.list_section_header_quest_playback_progress, parent, false);
                break;
        }
        return new ViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VT_FIRST_HEADER:
                // A completed quest takes priority over any task. With neither completion nor a
                // task, the heading and icon keep whatever they showed before.
                if (mBinder.isComplete()) {
                    holder.mIcon.setImageResource(R.drawable.ic_quests_goal_panel_done);
                    holder.mHeading.setText(R.string.outdoor_quest_progress_container_title_completed);
                    holder.mBackground.setActivated(true);
                } else if (mCurrentSegmentTask != null) {
                    holder.mHeading.setText(R.string.outdoor_quest_progress_container_title);
                    // The icon depends on whether the task's object has been visited yet.
                    holder.mIcon.setImageResource(mCurrentSegmentTask.getIconResource(mBinder.hasVisited(mCurrentSegmentTask.getObjectUuid())));
                    holder.mBackground.setActivated(false);
                }
                // Each bind hands the holder to the background controller. A new
                // VisibilityController, set from the drawer's current state, replaces any earlier
                // entry for the same holder.
                mHeaderBackgroundController.onAttachFirstHeaderView(holder);
                break;
            case VT_SECOND_HEADER:
                if (mBinder.isComplete()) {
                    holder.mTitle.setText(R.string.outdoor_quest_completed_title);
                    holder.mSummary.setText(R.string.outdoor_quest_completed_summary);
                    holder.mBackground.setActivated(true);
                } else {
                    if (mCurrentSegmentTask != null) {
                        // The title and summary resources are also chosen by whether the task's
                        // object has been visited.
                        holder.mTitle.setText(mCurrentSegmentTask.getObjectiveTitleResId(mBinder.hasVisited(mCurrentSegmentTask.getObjectUuid())));
                        holder.mSummary.setText(mCurrentSegmentTask.getObjectiveSummaryResId(mBinder.hasVisited(mCurrentSegmentTask.getObjectUuid())));
                    } else {
                        // Without a task only the summary is cleared; the title keeps what it had.
                        holder.mSummary.setText("");
                    }
                    holder.mBackground.setActivated(false);
                }
                mHeaderBackgroundController.onAttachSecondHeaderView(holder);
                break;
            case VT_ITEM:
                IMTGObject contentItem = getContentItem(position);
                holder.mItemView.onBind(mBinder, contentItem);
                break;
            case VT_ITEM_HIDDEN:
                // hidden items have nothing to bind
                break;
            case VT_SECTION_HEADER:
                Section section = (Section) getItemAtPosition(position);
                Section nextSection = section.getNextSection();
                // Binds the section's own segment number and the next section's number, or -1 for
                // the last section.
                holder.mSegmentHeaderView.onBind(mBinder, section.getId(), nextSection != null ? nextSection.getId() : -1);
                break;
            case VT_FOOTER:
                Section firstSection = getFirstSection();
                // The footer passes -1 as its own id, together with the first section's number, or
                // -1 when there are no sections.
                holder.mSegmentHeaderView.onBind(mBinder, -1, firstSection != null ? firstSection.getId() : -1);
                break;
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Header holders leave the controller's map when recycled, so later drawer movements no
        // longer touch them.
        if (holder.getItemViewType() == VT_FIRST_HEADER || holder.getItemViewType() == VT_SECOND_HEADER) {
            mHeaderBackgroundController.onDetachView(holder);
        }
    }

    /**
     * Takes an adapter position. Returns the item object only for item rows, hidden or not, and
     * null for headers, section headers and the footer. getItemViewType can run twice here, and
     * each run resolves the item through the binder.
     */
    public IMTGObject getItem(int contentPosition) {
        if (getItemViewType(contentPosition) == VT_ITEM || getItemViewType(contentPosition) == VT_ITEM_HIDDEN) {
            return getContentItem(contentPosition);
        }
        return null;
    }

    /**
     * Refreshes the row of the now playing uuid. A null descriptor, or a uuid that is in no
     * section, is ignored without logging.
     */
    @Override
    public void onNowPlayingChange(PlaybackDescriptor npd) {
        if (npd != null) {
            int position = getSectionItemPosition(npd.mUuid);
            if (position >= 0) {
                notifyItemChanged(position);
            }
        }
    }

    public SegmentTask getCurrentSegmentTask() {
        return mCurrentSegmentTask;
    }

    /**
     * Linear search through the sections in order, comparing each section item with equals.
     * Returns the section's first position plus the item's index, or -1 when no section holds it.
     * item must not be null.
     */
    private int getSectionItemPosition(Object item) {
        Section section = getFirstSection();
        while (section != null) {
            for (int i = 0; i < section.getSize(); i++) {
                if (item.equals(section.getItem(i))) {
                    return section.getFirstPosition() + i;
                }
            }
            section = section.getNextSection();
        }
        return -1;
    }

    /**
     * Rows hold uuid strings, and the uuid is resolved to the child object through the binder. A
     * position with no item gives null.
     */
    private IMTGObject getContentItem(int position) {
        ensureConnected();
        Object item = getItemAtPosition(position);
        return item != null ? mBinder.getChildObject((String) item) : null;
    }

    private void ensureConnected() {
        if (mBinder == null) {
            throw new RuntimeException("Binder is null");
        }
    }

    /**
     * Afterwards the binder and the header controller are null, so the adapter must not be bound
     * again. The unregistrations mirror the constructor.
     */
    public void onDestroy() {
        mHeaderBackgroundController.onDestroy();
        mHeaderBackgroundController = null;
        mPlaybackController.unregisterBehaviourListener("action_button", null);
        mPlaybackController.unregisterNowPlayingListener(this);
        mPlaybackController = null;
        mBinder.unregisterQuestSegmentsListener(mQuestSegmentsListener);
        mBinder.unregisterPlaybackChildrenMediaListener(mQuestChildrenMediaListener);
        mBinder.unregisterGroupPlaybackListener(mQuestPlaybackListener);
        mBinder.unregisterQuestPlaybackListener(mQuestPlaybackListener);
        mBinder = null;
    }

    /**
     * Rebuilds the sections: completed segments in the binder's order, then the active one if
     * there is one. No uuid is passed, so createSegmentSection finds each task item itself, and
     * mCurrentSegmentTask is left unchanged.
     */
    private void updateSegments() {
        clearSections();
        for (IQuestSegment segment : mBinder.getCompletedSegments()) {
            appendSection(createSegmentSection(segment, null));
        }
        IQuestSegment activeSegment = mBinder.getActiveSegment();
        if (activeSegment != null) {
            appendSection(createSegmentSection(activeSegment, null));
        }
    }

    /**
     * Without a given item, uses the first item that passes any of the four task checks, without
     * the listener's ordering by type. That item moves to the end, so items [a, b, c] with b
     * active give [a, c, b]. The count stays the same, because the uuid comes from the segment's
     * own items; if a uuid appears twice, only the first copy moves.
     */
    private SegmentSection createSegmentSection(IQuestSegment segment, String activeItemUuid) {
        if (activeItemUuid == null) {
            for (String itemUuid : segment.getItems()) {
                if (mBinder.childHasSegmentOpenQuiz(itemUuid, true, false) || mBinder.childHasSegmentOpenZones(itemUuid)
                        || mBinder.childHasQuestCloseQuiz(itemUuid) || mBinder.childHasQuestCloseZones(itemUuid)) {
                    activeItemUuid = itemUuid;
                    break;
                }
            }
        }
        List<String> segmentChildren = new ArrayList<>(Arrays.asList(segment.getItems()));
        if (activeItemUuid != null) {
            segmentChildren.remove(activeItemUuid);
            segmentChildren.add(activeItemUuid);
        }
        return new SegmentSection(segment.getNumber(), segmentChildren.toArray(new String[segment.getItems().length]));
    }

    /**
     * One holder class for every type. Only the fields for its type are set and the rest stay
     * null, which is why updateTextViews checks each field for null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;

        public TextView mHeading;
        public ImageView mIcon;
        public View mBackground;
        public TextView mTitle;
        public TextView mSummary;

        public OutdoorQuestProgressItemWidget mItemView;
        public OutdoorQuestSegmentHeaderWidget mSegmentHeaderView;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            mView = itemView;

            switch (viewType) {
                case VT_FIRST_HEADER:
                    // The first header's heading uses the app's R.id.title, while the second
                    // header uses android.R.id.title.
                    mHeading = itemView.findViewById(R.id.title);
                    mIcon = itemView.findViewById(android.R.id.icon);
                    mBackground = itemView.findViewById(android.R.id.background);
                    break;
                case VT_SECOND_HEADER:
                    mTitle = itemView.findViewById(android.R.id.title);
                    mSummary = itemView.findViewById(android.R.id.summary);
                    mBackground = itemView.findViewById(android.R.id.background);
                    break;
                case VT_ITEM:
                    mItemView = (OutdoorQuestProgressItemWidget) itemView;
                    break;
                case VT_SECTION_HEADER:
                case VT_FOOTER:
                    mSegmentHeaderView = (OutdoorQuestSegmentHeaderWidget) itemView;
                    break;
            }
        }
    }

    /**
     * Maps each attached header holder to a VisibilityController over its background. When the
     * drawer moves, it shows or hides those backgrounds and switches the header text styling.
     */
    private class HeaderBackgroundController implements ABehaviour.IDrawerBehaviourCallback<FABBehavior> {

        private int mObjectiveColorWithBackground;
        private int mObjectiveColorNormal;
        private int mTitleColorNormal;
        private int mTitleColorWithBackground;
        private boolean mColorsInitialized;
        private Map<QuestProgressAdapter.ViewHolder, VisibilityController> mAttachedControllers = new HashMap<>(4);

        public void onAttachFirstHeaderView(QuestProgressAdapter.ViewHolder viewHolder) {
            Pair<Float, VisibilityController.State> initialVisibilityState = getInitialVisibilityState();
            VisibilityController controller = new VisibilityController(viewHolder.mBackground, initialVisibilityState.first, 1f, initialVisibilityState.second);
            mAttachedControllers.put(viewHolder, controller);
            updateTextViews(initialVisibilityState.first == 1f);
        }

        public void onAttachSecondHeaderView(QuestProgressAdapter.ViewHolder viewHolder) {
            // Colors are read once, from the first second header bound. The normal colors are
            // whatever that layout's title and summary held at that moment, and the background
            // colors come from resources.
            if (!mColorsInitialized) {
                Resources res = viewHolder.mTitle.getContext().getResources();
                mObjectiveColorNormal = viewHolder.mSummary.getCurrentTextColor();
                mObjectiveColorWithBackground = res.getColor(R.color.white80);
                mTitleColorNormal = viewHolder.mTitle.getCurrentTextColor();
                mTitleColorWithBackground = res.getColor(android.R.color.white);
                mColorsInitialized = true;
            }

            Pair<Float, VisibilityController.State> initialVisibilityState = getInitialVisibilityState();
            VisibilityController controller = new VisibilityController(viewHolder.mBackground, initialVisibilityState.first, 1f, initialVisibilityState.second);
            mAttachedControllers.put(viewHolder, controller);
            updateTextViews(initialVisibilityState.first == 1f);
        }

        /**
         * Reads the drawer behaviour registered as "quest_progress", so it must be a
         * DrawerBehaviour. EXPANDED or EXPANDING gives alpha 1 and SHOWN; any other state gives
         * alpha 0 and HIDDEN.
         */
        private Pair<Float, VisibilityController.State> getInitialVisibilityState() {
            DrawerBehaviour behaviour = (DrawerBehaviour) mPlaybackController.getBehaviour("quest_progress");
            boolean isExpanded = false;
            switch (behaviour.getState()) {
                case EXPANDED:
                case EXPANDING:
                    isExpanded = true;
                    break;
            }
            Float alpha = isExpanded ? 1f : 0f;
            VisibilityController.State state = isExpanded ? VisibilityController.State.SHOWN : VisibilityController.State.HIDDEN;
            return new Pair<>(alpha, state);
        }

        public void onDetachView(QuestProgressAdapter.ViewHolder viewHolder) {
            mAttachedControllers.remove(viewHolder);
        }

        /**
         * Only the view with id quest_progress_drawer drives this callback.
         */
        @Override
        public boolean layoutDependsOn(View dependency) {
            return dependency.getId() == R.id.quest_progress_drawer;
        }

        @Override
        public void onDependentViewChanged(CoordinatorLayout parent, FABBehavior fabBehavior, View dependency) {
            // With no header attached there is nothing to update.
            if (mAttachedControllers.isEmpty()) {
                return;
            }
            DrawerBehaviour behavior = (DrawerBehaviour) mPlaybackController.getBehaviour("quest_progress");
            int halfExpandedTop = behavior.getHalfExpandedTop();
            int drawerTop = dependency.getTop();

            // The header backgrounds show once the drawer's top has moved up by more than
            // half of the drawer's half-expanded top. With a half-expanded top of 800, a drawer
            // top of 300 gives 500 > 400 and shows them, while a top of 500 gives 300 and hides
            // them. The halving is integer division.
            if (halfExpandedTop - drawerTop > halfExpandedTop / 2) {
                // Only controllers in the opposite state are switched, so a controller already in
                // the target state is not called again. Text styling is reapplied on every move.
                for (VisibilityController controller : mAttachedControllers.values()) {
                    if (controller != null) {
                        if (controller.getState() == VisibilityController.State.HIDDEN) {
                            controller.show(false, true);
                        }
                    }
                }
                updateTextViews(true);
            } else {
                for (VisibilityController controller : mAttachedControllers.values()) {
                    if (controller != null) {
                        if (controller.getState() == VisibilityController.State.SHOWN) {
                            controller.hide(false, true);
                        }
                    }
                }
                updateTextViews(false);
            }
        }

        /**
         * Drops every holder; called from the adapter's onDestroy.
         */
        private void onDestroy() {
            mAttachedControllers.clear();
        }

        /**
         * With true, the heading becomes INVISIBLE and keeps its space, while title and summary
         * take the background colors; false restores the heading and the captured colors. This
         * applies to every attached holder, not just the one being bound, and the colors stay 0
         * until a second header has been attached.
         */
        private void updateTextViews(boolean withBackground) {
            if (withBackground) {
                for (ViewHolder holder : mAttachedControllers.keySet()) {
                    if (holder.mHeading != null) {
                        holder.mHeading.setVisibility(View.INVISIBLE);
                    }
                    if (holder.mSummary != null) {
                        holder.mSummary.setTextColor(mObjectiveColorWithBackground);
                    }
                    if (holder.mTitle != null) {
                        holder.mTitle.setTextColor(mTitleColorWithBackground);
                    }
                }
            } else {
                for (ViewHolder holder : mAttachedControllers.keySet()) {
                    if (holder.mHeading != null) {
                        holder.mHeading.setVisibility(View.VISIBLE);
                    }
                    if (holder.mSummary != null) {
                        holder.mSummary.setTextColor(mObjectiveColorNormal);
                    }
                    if (holder.mTitle != null) {
                        holder.mTitle.setTextColor(mTitleColorNormal);
                    }
                }
            }
        }
    }

    /**
     * Section whose items are the segment's uuids in display order and whose id is the segment
     * number. Its size is fixed at construction from the array's length.
     */
    public static class SegmentSection extends Section {
        private final String[] mSegmentUuids;
        private final int mSegmentNumber;
        int mSize;

        public SegmentSection(int segmentNumber, String[] segmentUuids) {
            super();
            mSize = segmentUuids.length;
            mSegmentNumber = segmentNumber;
            mSegmentUuids = segmentUuids;
        }

        @Override
        public String getItem(int position) {
            // No bounds check other than the array's own.
            return mSegmentUuids[position];
        }

        @Override
        public int getId() {
            return mSegmentNumber;
        }

        @Override
        public int getSize() {
            return mSize;
        }
    }
}
