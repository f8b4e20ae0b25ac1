/*
 * Stand-in for osmdroid bonuspack (org.osmdroid:osmbonuspack, not served), on the served osmdroid 4.3: an
 * overlay that holds other overlays (the markers of OSMOpasMap and OfflineMuseumContactsFragment) in
 * mOverlayManager, draws them in order and hands them the map's single taps, the top one first.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;

public class FolderOverlay extends Overlay {

    protected OverlayManager mOverlayManager = new OverlayManager(null);

    public FolderOverlay(Context ctx) {
        super(ctx);
    }

    @Override
    protected void draw(Canvas c, MapView osmv, boolean shadow) {
        if (!shadow && isEnabled()) {
            mOverlayManager.onDraw(c, osmv);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        return isEnabled() && mOverlayManager.onSingleTapConfirmed(e, mapView);
    }
}
