/*
 * Stand-in for osmdroid bonuspack (org.osmdroid:osmbonuspack, not served), on the served osmdroid 4.3: an
 * overlay that draws nothing and hands the map's confirmed single taps and long presses, as geographic points,
 * to a MapEventsReceiver (OSMOpasMap).
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapEventsOverlay extends Overlay {

    private final MapEventsReceiver mReceiver;

    public MapEventsOverlay(Context ctx, MapEventsReceiver receiver) {
        super(ctx);
        mReceiver = receiver;
    }

    @Override
    protected void draw(Canvas c, MapView osmv, boolean shadow) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        return mReceiver.singleTapConfirmedHelper(toGeoPoint(e, mapView));
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView) {
        return mReceiver.longPressHelper(toGeoPoint(e, mapView));
    }

    private static GeoPoint toGeoPoint(MotionEvent e, MapView mapView) {
        return (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
    }
}
