/*
 * Builds and updates the route lines of an outdoor quest map, one route per quest segment, keyed
 * by the segment number as a string. At build time, only segments that are active or complete and
 * have a parsed, non-empty route are drawn. Later, each segment that becomes active adds its route
 * if it is absent and becomes the selected item. Colour follows quest progress: the segment colour
 * while the quest runs and the quest-complete colour after completion, while a group reset clears
 * all routes and goes back to the segment colour.
 */
package travel.opas.client.ui.quest.outdoor.playback;

import android.location.Location;
import android.util.Pair;

import com.google.gson.JsonElement;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IQuestSegment;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;

import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.playback.quest.outdoor.OutdoorQuestPlaybackListenerAdapter;
import travel.opas.client.ui.base.adapter.BaseMapRouteAdapter;
import travel.opas.client.util.Log;
import travel.opas.client.util.RouteUtils;

public class QuestMapRouteAdapter extends BaseMapRouteAdapter implements IOutdoorQuestBinder.IOutdoorQuestSegmentsListener {

    private static final String LOG_TAG = "QuestMapRouteAdapter";
    private final int mSegmentCompleteColor;
    private final int mQuestCompleteColor;
    /**
     * A single listener object is used for both the group and the quest playback registrations, so
     * onDestroy has to undo both.
     */
    private OutdoorQuestPlaybackListenerAdapter mQuestPlaybackListener = new OutdoorQuestPlaybackListenerAdapter() {
        @Override
        public void onPlaybackGroupReset(IPlaybackGroupBinder binder) {
            // A reset removes every route; routes come back only as segments become active again.
            QuestMapRouteAdapter.this.clear();
            setItemColor(mSegmentCompleteColor);
            notifyDataSetChanged();
        }

        @Override
        public void onQuestComplete(IOutdoorQuestBinder binder, boolean complete, long questCompleteToken) {
            if (complete) {
                // Completion clears the selection so no segment stands out, and repaints all
                // routes in the complete colour.
                setSelectedItem(null);
                setItemColor(mQuestCompleteColor);
                notifyDataSetChanged();
            }
        }
    };
    private IOutdoorQuestBinder mBinder;


    public QuestMapRouteAdapter(IOutdoorQuestBinder binder, IDataRoot dataRoot, int segmentCompleteColor, int activeRouteColor, int questCompleteColor, int routeWidth) {
        mBinder = binder;
        mSegmentCompleteColor = segmentCompleteColor;
        mQuestCompleteColor = questCompleteColor;
        // The initial item colour depends on whether the quest is already complete; for example, a
        // finished quest opened again starts in the complete colour.
        super.init(dataRoot, mBinder.isComplete() ? mQuestCompleteColor : mSegmentCompleteColor, activeRouteColor, routeWidth, routeWidth);
        mBinder.registerQuestSegmentsListener(this);
        mBinder.registerGroupPlaybackListener(mQuestPlaybackListener);
        mBinder.registerQuestPlaybackListener(mQuestPlaybackListener);
    }

    @Override
    protected List<Pair<String, List<Location>>> buildRoutes(IDataRoot dataRoot) {
        List<Pair<String, List<Location>>> segments = new LinkedList<>();
        Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
        IMTGObject mtgObject = model.getMTGObject(dataRoot.getData(JsonElement.class));
        // Only a quest object has segments; anything else throws IllegalArgumentException.
        if (!mtgObject.isQuest()) {
            throw new IllegalArgumentException("This map adapter only supports quest objects");
        }
        List<IQuestSegment> questSegments = mtgObject.getFirstContent().getPlayback().getSegments();
        for (IQuestSegment segment : questSegments) {
            List<Location> routeLocs = RouteUtils.parseRoute(segment.getRoute());
            // Segments without route data are logged and skipped rather than treated as errors.
            if (routeLocs == null || routeLocs.isEmpty()) {
                Log.d(LOG_TAG, "Segment %s does not have a route", segment.getNumber());
                continue;
            }
            if (mBinder.getSegmentState(segment.getNumber()) == IOutdoorQuestBinder.SegmentState.ACTIVE || mBinder.getSegmentState(segment.getNumber()) == IOutdoorQuestBinder.SegmentState.COMPLETE) {
                // The segment number as a string is the route key, the same key that
                // onQuestSegmentUpdate passes to findItem and setSelectedItem.
                Pair<String, List<Location>> segmentRoute = new Pair<String, List<Location>>(String.valueOf(segment.getNumber()), routeLocs);
                segments.add(segmentRoute);
            }
        }
        return segments;
    }

    @Override
    public void onQuestSegmentUpdate(IOutdoorQuestBinder binder, IQuestSegment segment, IOutdoorQuestBinder.SegmentState state, long segmentChangedToken) {
        /* Add new route for new segment */
        if (state == IOutdoorQuestBinder.SegmentState.ACTIVE) {
            // Only moves to ACTIVE are handled; a segment that turns complete keeps the route it
            // already has.
            List<Location> routeLocs = RouteUtils.parseRoute(segment.getRoute());
            if (routeLocs == null || routeLocs.isEmpty()) {
                Log.d(LOG_TAG, "Segment %s does not have a route", segment.getNumber());
                return;
            }
            String segmentNumber = String.valueOf(segment.getNumber());
            // The findItem check stops a duplicate route when a listed segment is activated again,
            // while the selection still moves to that segment.
            if (findItem(segmentNumber) < 0) {
                add(segmentNumber, routeLocs);
            }
            setSelectedItem(String.valueOf(segment.getNumber()));
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the three registrations made in the constructor and drops the binder.
     */
    public void onDestroy() {
        mBinder.unregisterQuestPlaybackListener(mQuestPlaybackListener);
        mBinder.unregisterGroupPlaybackListener(mQuestPlaybackListener);
        mBinder.unregisterQuestSegmentsListener(this);
        mBinder = null;
    }
}
