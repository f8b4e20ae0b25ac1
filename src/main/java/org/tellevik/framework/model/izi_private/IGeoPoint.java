/*
 * Read-only geographic point that gives its latitude and longitude as doubles.
 */
package org.tellevik.framework.model.izi_private;

public interface IGeoPoint {
    double getLatitude();

    double getLongitude();
}
