package org.tellevik.core2.v1_2;

import android.location.Location;

/**
 * The map of an object: its route, its bounding box and the model URI of its tiles.
 */
public interface IMap {

	/**
	 * A box given by its four edges, in degrees.
	 */
	public static interface IBounds {

		public float getSouthLatitude();

		public float getWestLongitude();

		public float getNorthLatitude();

		public float getEastLongitude();

		public Location getCenter();
	}

	public IBounds getBounds();

	public String getRoute();

	public String getUri();

	public boolean isOfflineAvailable();
}
