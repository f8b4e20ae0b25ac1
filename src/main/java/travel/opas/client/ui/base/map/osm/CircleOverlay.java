/*
 * Draws a circle, styled through getPaint, around a fixed geographic centre on an osmdroid map.
 * The radius is given in meters and converted to pixels on every draw for the current latitude and
 * zoom.
 */
package travel.opas.client.ui.base.map.osm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import microsoft.mappoint.TileSystem;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

class CircleOverlay extends Overlay {
    private GeoPoint mCenter;
    private float mRadius;
    private Paint mPaint;

    public CircleOverlay(Context context, GeoPoint center, float radius) {
        super(context);
        mCenter = center;
        mRadius = radius;
        mPaint = new Paint();
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if(!isEnabled()) {
            return;
        }
        final Projection pj = mapView.getProjection();
        // Pixels are meters divided by the ground resolution (meters per pixel) at the centre's
        // latitude and current zoom, so the circle keeps its ground size while the map zooms. The
        // E6 latitude is divided by 1e6 to get degrees.
        float r = mRadius / (float) TileSystem.GroundResolution(((double)mCenter.getLatitudeE6()/1000000.0) , mapView.getZoomLevel());
        final Point centerPx = pj.toPixelsFromProjected(pj.toProjectedPixels(mCenter.getLatitudeE6(), mCenter.getLongitudeE6(), null), null);
        canvas.drawCircle(centerPx.x, centerPx.y, r, mPaint);
    }

    public Paint getPaint() {
        return mPaint;
    }
}
