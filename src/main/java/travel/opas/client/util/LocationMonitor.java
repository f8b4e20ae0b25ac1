/*
 * Watches a location provider and reports each time a full timeout period passes with no location
 * update. The constructor builds a provider request and a TimeoutTracker from the same period.
 * start gives that request to the provider, with this object as the listener, and arms the
 * tracker. Each onLocationChanged then pushes the deadline back by one period. When a deadline
 * passes, every registered reporter gets the last location and its update time, and the tracker
 * rearms itself. Reports therefore repeat once per period until updates resume or stop is called.
 */
package travel.opas.client.util;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.location.LocationError;
import org.tellevik.framework.location.LocationProviderFactory;
import org.tellevik.framework.location.LocationProviderRequest;

/**
 * Monitor and report situations when location information is not flowing through location provider.
 */
public class LocationMonitor implements ILocationProvider.ILocationChangeListener {

    private final static String LOG_TAG = LocationMonitor.class.getSimpleName();

    private ILocationProvider mLocationProvider;
    private LocationProviderRequest mLocationRequest;
    private TimeoutTracker mTimeoutTracker;
    /**
     * Iteration in run walks a snapshot, so a reporter added while reports are going out does not
     * disturb the loop.
     */
    private List<IReporter> mReporters = new CopyOnWriteArrayList<>();

    public LocationMonitor ( Context context, long millis ) {
        mLocationProvider = LocationProviderFactory.getLocationProvider(context, false);
        // Both time arguments come from the period: for 10000 ms they are 10000 and 2000.
        mLocationRequest = new LocationProviderRequest(Integer.MAX_VALUE, millis, millis / 5, 0, 2);
        mTimeoutTracker = new TimeoutTracker(millis);
    }

    /**
     * Add log reporter to report location timeout to Log
     * @return this monitor
     */
    public LocationMonitor withLogReporter() {
        mReporters.add(new LogReporter());
        return this;
    }

    /**
     * The provider is started before the tracker. Calling start again resets the deadline, because
     * the tracker drops its pending callback before posting a new one.
     */
    public void start() {
        mLocationProvider.start(mLocationRequest, this);
        mTimeoutTracker.start();
    }

    public void stop() {
        // Any pending timeout is cancelled before the provider stops.
        mTimeoutTracker.stop();
        mLocationProvider.stop();
    }

    @Override
    public void onLocationChanged(Location location) {
        mTimeoutTracker.onLocationUpdate(location);
    }

    @Override
    public void onLocationError(LocationError error) {
        // We are ignoring error processing here
    }

    /**
     * Runnable that fires when no update has arrived for mTimeout ms; it is posted on its own
     * Handler and reposted on each update or firing.
     */
    private class TimeoutTracker implements Runnable {

        /**
         * A Handler made with no Looper argument binds to the creating thread's Looper. The
         * monitor must therefore be built on a thread that has one, and run executes on that
         * thread.
         */
        private Handler mHandler = new Handler();
        private Location mLastLocation;
        private long mLastUpdateTime;
        private long mTimeout;

        public TimeoutTracker(long millis) {
            mTimeout = millis;
        }

        public void start() {
            // Removing first keeps at most one pending run, so repeated start calls do not stack
            // timeouts.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this,mTimeout);
        }

        public void stop() {
            mHandler.removeCallbacks(this);
        }

        public void onLocationUpdate( Location location ) {
            // TODO: implement situation when last locations are the same
            mLastLocation = location;
            // Wall-clock time of the latest update. Until the first update, reporters receive a
            // null location and 0.
            mLastUpdateTime = System.currentTimeMillis();
            // Each update cancels the pending deadline and starts a fresh one, so run only happens
            // after a full quiet period.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this,mTimeout);
        }

        @Override
        public void run() {
            for ( IReporter reporter : mReporters ) {
                reporter.report(mLastLocation, mLastUpdateTime);
            }
            // Rearms so that a stream which stays silent is reported again every period, not just
            // once.
            mHandler.postDelayed(this,mTimeout);
        }
    }

    private interface IReporter {
        void report(Location lastLocation, long lastUpdateTime);
    }

    private static class LogReporter implements IReporter {

        @Override
        public void report(Location lastLocation, long lastUpdateTime) {
            Log.d(LOG_TAG, "Got location timeout, last location was %s", lastLocation);
        }
    }
}
