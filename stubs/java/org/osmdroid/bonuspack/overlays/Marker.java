/*
 * Stand-in for osmdroid bonuspack (org.osmdroid:osmbonuspack, not served), on the served osmdroid 4.3: a pin
 * at a geographic position, drawn as its icon with the anchor point (u, v) of the icon on the position, that
 * reports a single tap on the icon to its OnMarkerClickListener.
 */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker, MapView mapView);
    }

    private GeoPoint mPosition = new GeoPoint(0, 0);
    private String mTitle;
    private Drawable mIcon;
    private Object mRelatedObject;
    /** The point of the icon on the position, as fractions of its width and height: bottom centre by default. */
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1.0f;
    private OnMarkerClickListener mOnMarkerClickListener;

    public Marker(MapView mapView) {
        super(mapView.getContext());
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    public void setPosition(GeoPoint position) {
        mPosition = position;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setRelatedObject(Object relatedObject) {
        mRelatedObject = relatedObject;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mIcon == null) {
            return;
        }
        mIcon.setBounds(iconBounds(mapView.getProjection()));
        mIcon.draw(canvas);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        if (!isEnabled() || mIcon == null || mOnMarkerClickListener == null) {
            return false;
        }
        // The tap is in view pixels, the icon in the projection's pixels, which start at its screen rect.
        final Projection projection = mapView.getProjection();
        final Rect screen = projection.getIntrinsicScreenRect();
        final int x = screen.left + (int) e.getX();
        final int y = screen.top + (int) e.getY();
        return iconBounds(projection).contains(x, y) && mOnMarkerClickListener.onMarkerClick(this, mapView);
    }

    private Rect iconBounds(Projection projection) {
        final Point p = projection.toPixels(mPosition, null);
        final int w = mIcon.getIntrinsicWidth();
        final int h = mIcon.getIntrinsicHeight();
        final int left = p.x - Math.round(w * mAnchorU);
        final int top = p.y - Math.round(h * mAnchorV);
        return new Rect(left, top, left + w, top + h);
    }
}
