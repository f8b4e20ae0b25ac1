/*
 * Stand-in for osmdroid bonuspack (org.osmdroid:osmbonuspack, not served): the receiver of the map taps that
 * MapEventsOverlay hands on, as OSMOpasMap implements it.
 */
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.util.GeoPoint;

public interface MapEventsReceiver {

    boolean singleTapConfirmedHelper(GeoPoint p);

    boolean longPressHelper(GeoPoint p);
}
