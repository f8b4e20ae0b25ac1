/*
 * Parses a "lat,lon;lat,lon" route into Locations and their total length in meters. On each run it
 * computes the distance travelled as elapsed seconds times speed. It walks the segments to find
 * the point at that distance and interpolates linearly in latitude and longitude. The first run
 * publishes the first point and records the start time, and later runs repeat every second. Once
 * the travelled distance reaches the total, it publishes the last point and calls onLastPoint.
 * reset clears the start time and the segment cursor, so the route plays again from its start.
 */
package org.tellevik.framework.location.mock;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import travel.opas.client.util.Log;

/**
 * Moves along predefined route emulating real moving with predefined speed
 */
public class MockRouteBasedLocationRunnable extends AMockLocationRunnable {
	private static final String LOG_TAG = MockRouteBasedLocationRunnable.class.getSimpleName();

	/**
	 * A value of zero means the route has not started yet; the first run sets it.
	 */
	private long mStartTime;
	private ArrayList<Location> mRoute;
	/**
	 * Index of the end point of the segment being searched; mLastRouteDistance holds the summed
	 * length of the segments before it.
	 */
	private int mLastRouteIndex = 1;
	// in meters/sec
	protected float mSpeed;
	private float mLastRouteDistance;
	protected float mTotalRouteDistance;

	/**
	 * @param context
	 *            context used to reach the location service
	 * @param handler
	 *            handler the updates are posted to
	 * @param provider
	 *            name of the mock location provider
	 * @param route
	 *            Route points as semicolon separated values &lt;lat&gt;,&lt;lon&gt;;&lt;lat&gt;,&lt;lon&gt;; ... e.g.
	 *            55.758439,37.624702;55.758423,37.622628;55.758297,37.616447;55.758053,37.600380
	 * @param speed
	 *            in km/h
	 * @param stopServiceAtTheEnd
	 *            stop the service after the last point
	 */
	public MockRouteBasedLocationRunnable(Context context, Handler handler, String provider, String route, float speed,
			boolean stopServiceAtTheEnd) {
		super(context, handler, provider, stopServiceAtTheEnd);
		// converts km/h to mts/sec
		mSpeed = (speed * 1000) / 60 / 60;
		initRoute(route);
		reset();
	}

	private void initRoute(String route) {

		// Empty tokens are dropped, so a trailing ";" is harmless. Tokens without exactly two
		// parts, or with values that are not numbers, are skipped, so the route can hold fewer
		// points than tokens.
		String[] points = StringUtils.split(route, ";");
		if (points.length > 0) {
			mRoute = new ArrayList<Location>(points.length);

			for (String position : points) {
				String[] latLon = StringUtils.split(position, ",");
				if (latLon.length == 2) {
					try {
						Double lat = Double.valueOf(latLon[0]);
						Double lon = Double.valueOf(latLon[1]);
						Location location = new Location("");
						location.setLatitude(lat);
						location.setLongitude(lon);
						mRoute.add(location);

					}
					catch (NumberFormatException e) {
						Log.e(LOG_TAG, "Error parsing route values (ex=" + e.toString() + ")");
					}
				}

			}
		}

		// mRoute stays null only when there are no tokens at all; it can still be empty if every
		// token was skipped, which run() checks.
		if (mRoute == null) {
			Log.e(LOG_TAG, "No route values");
		}
		else {
			mTotalRouteDistance = 0;
			// The total is the sum of distanceTo between consecutive points, in meters.
			for (int pos = 1; pos < mRoute.size(); pos++) {
				Location prevLocation = mRoute.get(pos - 1);
				Location location = mRoute.get(pos);
				float distance = prevLocation.distanceTo(location);
				mTotalRouteDistance += distance;
			}
		}

	}

	@Override
	public void run() {
		if (mRoute == null || mRoute.isEmpty()) {
			Log.e(LOG_TAG, "No route values");
			onLastPoint();
		}
		else {
			if (this.mStartTime == 0) {
				double parsedLat = mRoute.get(0).getLatitude();
				double parsedLon = mRoute.get(0).getLongitude();
				mStartTime = System.currentTimeMillis();
				updateLocation(parsedLat, parsedLon);
				if (mRoute.size() > 1) {

					// Only later runs move along the route; a single-point route ends right away.
					scheduleNextUpdate(1000L);
				}
				else {
					Log.i(LOG_TAG, "End point achieved");
					onLastPoint();
				}

			}
			else {
				// For example, 25 s at 10 m/s gives 250 m travelled.
				float totalPassedTime = (System.currentTimeMillis() - mStartTime) / 1000.0f;
				float totalPassedDistance = totalPassedTime * mSpeed;
				if (totalPassedDistance >= mTotalRouteDistance) {
					// End point achieved
					Log.i(LOG_TAG, "End point achieved");
					updateLocation(this.mRoute.get(mRoute.size() - 1).getLatitude(), this.mRoute.get(mRoute.size() - 1).getLongitude());
					onLastPoint();
					return;
				}
				else {

					// Example: with segments of 100 m and 200 m and 250 m travelled, the first
					// segment ends at 100 so the cursor advances; the second ends at 300, giving a
					// fraction of (250 - 100) / 200 = 0.75.
					while (mLastRouteIndex < mRoute.size()) {
						Location prevLocation = mRoute.get(mLastRouteIndex - 1);
						Location location = mRoute.get(mLastRouteIndex);
						float distance = prevLocation.distanceTo(location);

						// Exact float equality rarely holds; most runs take the interpolation
						// branch.
						if (totalPassedDistance == mLastRouteDistance + distance) {
							// Exact match
							updateLocation(location.getLatitude(), location.getLongitude());
							scheduleNextUpdate(1000L);
							return;
						}
						else if (totalPassedDistance < mLastRouteDistance + distance) {
							// in-between point
							float partOfTheStep = (totalPassedDistance - mLastRouteDistance) / distance;
							double partLat = prevLocation.getLatitude() + ((location.getLatitude() - prevLocation.getLatitude()) * partOfTheStep);
							double partLng = prevLocation.getLongitude() + ((location.getLongitude() - prevLocation.getLongitude()) * partOfTheStep);

							updateLocation(partLat, partLng);
							scheduleNextUpdate(1000L);
							return;

						}
						else {
							// next search point
							mLastRouteDistance += distance;
							mLastRouteIndex++;
						}

					}

					// no segment matched: report zero coordinates and keep going
					updateLocation(0.0, 0.0);
					scheduleNextUpdate(1000L);
				}

			}
		}

	}

	@Override
	public void reset() {
		super.reset();
		// A zero start time makes the next run publish the first point again.
		mStartTime = 0;
		mLastRouteDistance = 0;
		mLastRouteIndex = 1;
	}
}
