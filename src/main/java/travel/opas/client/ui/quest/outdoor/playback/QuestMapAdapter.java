/*
 * Supplies map pins for the children of an outdoor quest binder and keeps them current as playback
 * changes. getMarkerOptions picks each pin's bitmap from the child's playing, visited, hidden and
 * segment state and from whether the quest is complete, using preloaded pairs of normal and
 * selected bitmaps. The constructor registers this adapter and an inner listener with the binder
 * and the playback controller. Segment updates, now-playing changes, object changes, resets and
 * quest completion each call a notify method so the affected rows are rebuilt. onDestroy
 * unregisters all of them and nulls the binder, after which getMarkerOptions throws.
 */
package travel.opas.client.ui.quest.outdoor.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.util.SparseArray;

import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IQuestSegment;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.playback.quest.outdoor.OutdoorQuestPlaybackListenerAdapter;
import travel.opas.client.ui.base.adapter.BaseMapDataRootAdapter;
import travel.opas.client.ui.base.map.PinOptions;
import travel.opas.client.ui.quest.outdoor.IOutdoorQuestPlaybackController;

public class QuestMapAdapter extends BaseMapDataRootAdapter implements IOutdoorQuestBinder.IOutdoorQuestSegmentsListener, IOutdoorQuestPlaybackController.NowPlayingListener {
    /**
     * Bitmap pairs indexed by pin kind, each pair holding the normal bitmap first and the selected
     * one second; used for children of an active segment.
     */
    private final SparseArray<Pair<Bitmap, Bitmap>> mActiveSegmentBitmaps = new SparseArray<>(5);
    /**
     * Uses the same index layout as the active table, with the variants used for children of a
     * completed segment.
     */
    private final SparseArray<Pair<Bitmap, Bitmap>> mCompleteSegmentBitmaps = new SparseArray<>(5);
    /**
     * Refers to the very same SparseArray as mActiveSegmentBitmaps, so the puts made through this
     * name in the constructor fill the active table, and a completed quest draws its pins from
     * that table.
     */
    private final SparseArray<Pair<Bitmap, Bitmap>> mQuestCompletedBitmaps = mActiveSegmentBitmaps;
    private final Pair<Bitmap, Bitmap> mNowPlayingBitmaps;
    /**
     * Anchor for unselected pins, x 0.5 and y 0.5.
     */
    private final float[] mAnchorInfoNormal = {0.5f, 0.5f};
    /**
     * Anchor for the selected pin: x stays 0.5 while y moves to 0.95, so the selected bitmap is
     * attached at a different point than a normal one.
     */
    private final float[] mAnchorInfoSelected = {0.5f, 0.95f};
    private IOutdoorQuestBinder mBinder;
    private QuestPlaybackListener mQuestPlaybackListener;
    private IOutdoorQuestPlaybackController mPlaybackController;

    public QuestMapAdapter(Context context, IOutdoorQuestBinder binder, IOutdoorQuestPlaybackController playbackController) {
        super(binder.getChildren());
        mBinder = binder;
        mBinder.registerQuestSegmentsListener(this);
        // One inner listener object is registered for both group and quest playback events, so
        // onDestroy has to unregister it from both.
        mQuestPlaybackListener = new QuestPlaybackListener();
        mBinder.registerGroupPlaybackListener(mQuestPlaybackListener);
        mBinder.registerQuestPlaybackListener(mQuestPlaybackListener);
        mPlaybackController = playbackController;
        mPlaybackController.registerNowPlayingListener(this);
        mNowPlayingBitmaps = new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin_playing),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin_playing_selected));
        // Index layout shared by both tables, as getMarkerOptions reads it: 0 plain, 1 visited, 2
        // and 3 zone-gated unvisited and visited, 4 and 5 quiz unvisited and visited, 6 hidden
        // with zones, 7 hidden without.
        mQuestCompletedBitmaps.put(0, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin_selected)));
        mQuestCompletedBitmaps.put(1, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin_visited), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin_visited_selected)));
        mQuestCompletedBitmaps.put(2, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_key), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_key_selected)));
        mQuestCompletedBitmaps.put(3, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_key_visited), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_key_visited_selected)));
        mQuestCompletedBitmaps.put(4, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_quiz), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_quiz_selected)));
        mQuestCompletedBitmaps.put(5, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_quiz_visited), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_quiz_visited_selected)));
        mQuestCompletedBitmaps.put(6, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin_hidden_visited), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin_hidden_visited_selected)));
        mQuestCompletedBitmaps.put(7, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin_visited), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin_visited_selected)));
        mCompleteSegmentBitmaps.put(0, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_passed), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_passed_selected)));
        mCompleteSegmentBitmaps.put(1, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_visited_passed), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_visited_passed_selected)));
        mCompleteSegmentBitmaps.put(2, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_key_passed), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_key_passed_selected)));
        mCompleteSegmentBitmaps.put(3, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_key_visited_passed), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_key_visited_passed_selected)));
        mCompleteSegmentBitmaps.put(4, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_quiz_passed), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_quiz_passed_selected)));
        mCompleteSegmentBitmaps.put(5, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_quiz_visited_passed), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_quiz_visited_passed_selected)));
        mCompleteSegmentBitmaps.put(6, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_hidden_visited_passed), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_hidden_visited_passed_selected)));
        mCompleteSegmentBitmaps.put(7, new Pair<Bitmap, Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_visited_passed), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_quests_map_pin_visited_passed_selected)));
    }

    @Override
    public ILocation getSelectedItemLocation() {
        // A negative selection means nothing is selected, so null is returned instead of a
        // location.
        int selectedItem = getSelectedItem();
        if (selectedItem >= 0) {
            JsonElement itemData = getItem(JsonElement.class, selectedItem);
            return Models.ensureModel(getModel(), Model1_2.class).getLocation(itemData);
        } else {
            return null;
        }
    }

    @Override
    public PinOptions getMarkerOptions(int position) {
        // Fails with a RuntimeException once onDestroy has cleared the binder.
        ensureConnected();
        JsonElement itemData = getItem(JsonElement.class, position);
        Model1_2 model = Models.ensureModel(getModel(), Model1_2.class);
        IMTGObject mtgObject = model.getMTGObject(itemData);
        ILocation location = null;
        float[] anchorInfo = null;
        Pair<Bitmap, Bitmap> bitmapPair = null;
        Bitmap bitmap = null;
        // Only TA objects get a bitmap. Story-navigation objects get only a location and so end as
        // an empty pin there, and any other object falls through to an empty pin at 0,0.
        if (mtgObject.isTA()) {
            final String objectUuid = mtgObject.getUuid();
            location = mtgObject.getLocation();
            // A playing child uses the now-playing pair whatever its visited, hidden or segment
            // state.
            if (mBinder.isChildPlaying(objectUuid)) {
                bitmapPair = mNowPlayingBitmaps;
            } else {
                boolean visited = mBinder.hasVisited(objectUuid);
                boolean hidden = mtgObject.isHidden();
                // A hidden child shows no bitmap until it is visited; an unvisited hidden one
                // drops to the empty pin at its location in the else branch below.
                if (!hidden || visited) {
                    IOutdoorQuestBinder.SegmentState state = mBinder.getChildSegmentState(objectUuid);
                    SparseArray<Pair<Bitmap, Bitmap>> bitmapSparseArray = null;
                    boolean complete = mBinder.isComplete();
                    // After the quest is complete, children of inactive segments get an empty pin
                    // at 0,0, and every other child takes its bitmap from the completed-quest
                    // table.
                    if (complete) {
                        if (state == IOutdoorQuestBinder.SegmentState.INACTIVE) {
                            return PinOptions.getEmpty(0f, 0f);
                        }
                        bitmapSparseArray = mQuestCompletedBitmaps;
                    } else {
                        switch (state) {
                            case INACTIVE:
                                // While the quest runs, children of inactive segments get an empty
                                // pin at their own location, or at 0,0 if they have none.
                                return location != null ? PinOptions.getEmpty(location.getLatitude(), location.getLongitude()) : PinOptions.getEmpty(0f, 0f);
                            case ACTIVE:
                                bitmapSparseArray = mActiveSegmentBitmaps;
                                break;
                            case COMPLETE:
                                bitmapSparseArray = mCompleteSegmentBitmaps;
                                break;
                        }
                    }
                    // Quiz gating takes precedence over zone gating, and zone gating over the
                    // plain pin; for example, a visited child with a segment-open quiz takes index
                    // 5.
                    if (mBinder.childHasSegmentOpenQuiz(objectUuid, true, true) || mBinder.childHasQuestCloseQuiz(objectUuid)) {
                        bitmapPair = visited ? bitmapSparseArray.get(5) : bitmapSparseArray.get(4);
                    } else if (mBinder.childHasQuestCloseZones(objectUuid) || mBinder.childHasSegmentOpenZones(objectUuid)) {
                        // Reaching this branch with hidden true means the child was visited, so
                        // index 6 needs no visited check.
                        if (!hidden) {
                            bitmapPair = visited ? bitmapSparseArray.get(3) : bitmapSparseArray.get(2);
                        } else {
                            bitmapPair = bitmapSparseArray.get(6);
                        }
                    } else {
                        /* Normal way */
                        if (visited && !hidden) {
                            bitmapPair = bitmapSparseArray.get(1);
                        } else if (hidden) {
                            // Here too, hidden implies visited, so such a child takes index 7.
                            bitmapPair = bitmapSparseArray.get(7);
                        } else {
                            bitmapPair = bitmapSparseArray.get(0);
                        }
                    }
                } else {
                    return location != null ? PinOptions.getEmpty(location.getLatitude(), location.getLongitude()) : PinOptions.getEmpty(0f, 0f);
                }
            }
            if (bitmapPair != null) {
                // Selection swaps both the bitmap (second of the pair) and the anchor, so a
                // selected pin changes both its look and its attachment point.
                boolean selected = position == getSelectedItem();
                if (selected) {
                    bitmap = bitmapPair.second;
                    anchorInfo = mAnchorInfoSelected;
                } else {
                    bitmap = bitmapPair.first;
                    anchorInfo = mAnchorInfoNormal;
                }
            }
        } else if (mtgObject.isStoryNavigation()) {
            location = mtgObject.getLocation();
        }
        // A real pin needs both a bitmap and a location; otherwise an empty pin is placed at the
        // location, or at 0,0 when there is none.
        if (bitmap != null && location != null) {
            PinOptions markerOptions = new PinOptions(bitmap, location.getLatitude(), location.getLongitude());
            markerOptions.setAnchor(anchorInfo[0], anchorInfo[1]);
            return markerOptions;
        } else {
            return location != null ? PinOptions.getEmpty(location.getLatitude(), location.getLongitude()) : PinOptions.getEmpty(0f, 0f);
        }
    }

    @Override
    public void onQuestSegmentUpdate(IOutdoorQuestBinder binder, IQuestSegment segment, IOutdoorQuestBinder.SegmentState state, long segmentChangedToken) {
        Model1_2 model1_2 = Models.ensureModel(getModel(), Model1_2.class);
        // Only segments becoming active or complete change pins. Each row whose uuid is in the
        // segment is refreshed once, and the scan stops as soon as all segment uuids are matched.
        // For example, a segment with items a and b refreshes the two matching rows and ends after
        // the second.
        if (state == IOutdoorQuestBinder.SegmentState.ACTIVE || state == IOutdoorQuestBinder.SegmentState.COMPLETE) {
            // A mutable copy is needed because matched uuids are removed from the list while the
            // loop runs.
            List<String> itemUuids = new LinkedList<>(Arrays.asList(segment.getItems()));
            for (int i = 0; i < getCount(); i++) {
                JsonElement item = getItem(JsonElement.class, i);
                String mtgObjectUuid = model1_2.getMTGObjectUuid(item);
                if (itemUuids.contains(mtgObjectUuid)) {
                    notifyItemChanged(i);
                    itemUuids.remove(mtgObjectUuid);
                    if (itemUuids.isEmpty()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Refreshes only the first row whose object uuid equals the given one, then stops scanning.
     */
    private void onQuestObjectChanged(String uuid) {
        Model1_2 model = Models.ensureModel(getModel(), Model1_2.class);

        for (int i = 0; i < getCount(); i++) {
            String questObjectUuid = model.getMTGObjectUuid(getItem(JsonElement.class, i));
            if (questObjectUuid.equals(uuid)) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Unregisters every listener the constructor registered and drops both references; pins must
     * not be requested after this.
     */
    public void onDestroy() {
        mBinder.unregisterQuestPlaybackListener(mQuestPlaybackListener);
        mBinder.unregisterGroupPlaybackListener(mQuestPlaybackListener);
        mBinder.unregisterQuestSegmentsListener(this);
        mBinder = null;
        mPlaybackController.unregisterNowPlayingListener(this);
        mPlaybackController = null;
    }

    private void ensureConnected() {
        if (mBinder == null) {
            throw new RuntimeException("Binder is null");
        }
    }

    @Override
    public void onNowPlayingChange(PlaybackDescriptor descriptor) {
        // A null descriptor refreshes nothing. StringUtils.equals is null-safe on both sides, so a
        // row without a uuid simply never matches.
        if (descriptor != null) {
            Model1_2 model1_2 = Models.ensureModel(getModel(), Model1_2.class);
            for (int i = 0; i < getCount(); i++) {
                String mtgObjectUuid = model1_2.getMTGObjectUuid(getItem(JsonElement.class, i));
                if (StringUtils.equals(mtgObjectUuid, descriptor.mUuid)) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Routes binder playback events to the adapter's refresh logic: a changed child refreshes its
     * row, a reset refreshes everything, and completion refreshes every row so all pins switch to
     * the completed-quest look.
     */
    private class QuestPlaybackListener extends OutdoorQuestPlaybackListenerAdapter {

        @Override
        public void onPlaybackGroupObjectChanged(IPlaybackGroupBinder binder, String objectUuid, IPlaybackGroupBinder.ChildObjectState objectState) {
            onQuestObjectChanged(objectUuid);
        }

        @Override
        public void onPlaybackGroupReset(IPlaybackGroupBinder binder) {
            notifyDataSetChanged();
        }

        @Override
        public void onQuestComplete(IOutdoorQuestBinder binder, boolean complete, long questCompleteToken) {
            // Only the move to complete is handled; a false flag leaves the pins as they are.
            if (complete) {
                notifyItemRangeChanged(0, getCount());
            }
        }
    }

}
