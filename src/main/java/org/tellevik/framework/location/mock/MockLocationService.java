/*
 * Runs at most one route runnable at a time on a background HandlerThread. Callers use
 * startService, whose route, speed, delay and flags travel as intent extras. onStartCommand checks
 * the force flag and the service type, then handleStartRouteSpeedIntent validates the extras and
 * builds a MockRouteBasedLocationRunnable. start registers the test provider if it is missing,
 * stops the previous runnable and posts the new one after the delay. Either stopService or the
 * runnable's onLastPoint ends the service, and onDestroy stops the runnable and quits the looper.
 */
package org.tellevik.framework.location.mock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import travel.opas.client.util.Log;

/**
 * Service to generate / stop mock locations
 */
public class MockLocationService extends Service {
	private static final String LOG_TAG = MockLocationService.class.getSimpleName();

	/**
	 * The same name registers the test provider and is set on every published Location.
	 */
	private static final String MOCK_LOCATION_PROVIDER = "travel_opas_client_mock_location_provider";
	private static final String MOCK_LOCATION_FORCE = "mock_location_force";

	/**
	 * Type of behavior intent
	 */
	private static final String MOCK_LOCATION_SERVICE_TYPE = "mock_location_service_type";

	/**
	 * Route points as semicolon separated values &lt;lat&gt;,&lt;lon&gt;;&lt;lat&gt;,&lt;lon&gt;; ...
	 * e.g. 55.758439,37.624702;55.758423,37.622628;55.758297,37.616447;55.758053,37.600380
	 */
	private static final String MOCK_LOCATION_ROUTE_TYPE = "mock_location_route_type";

	/**
	 * Delay before move on the route in milliseconds
	 */
	private static final String MOCK_LOCATION_SPEED_DELAY = "mock_location_speed_delay";
	/**
	 * Speed on the route in km/h
	 */
	private static final String MOCK_LOCATION_SPEED_TYPE = "mock_location_speed_type";

	/**
	 * If true, route moving will stop after the last point
	 */
	private static final String MOCK_LOCATION_STOP_AT_END = "mock_location_stop_at_end";

	private LocationManager mLocationManager;
	/**
	 * Created in onCreate; each runnable posts itself to this handler, so location updates run off
	 * the main thread.
	 */
	private volatile Looper mRunnableLooper;
	private volatile Handler mRunnableHandler;
	/**
	 * Holds the active runnable, or null when none is running; a non-forced start is refused while
	 * this is set.
	 */
	private AMockLocationRunnable mCurrentRunnable;

	/**
	 * Enables/disables mock location provider
	 * 
	 * @param enable
	 *            true to add and enable the provider, false to disable and remove it
	 * @return false in case of permission problems
	 */
	public static boolean setMockLocationProviderEnabled(Context context, boolean enable) {
		boolean result = true;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (enable) {
			try {
				// Adds the provider only when it is not yet registered, then enables it in either
				// case; all seven capability flags are false.
				if (locationManager.getProvider(MOCK_LOCATION_PROVIDER) == null) {
					// Add provider
					locationManager.addTestProvider(MOCK_LOCATION_PROVIDER, false, false, false, false, false, false, false,
							Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
				}
				locationManager.setTestProviderEnabled(MOCK_LOCATION_PROVIDER, true);
				Log.i(LOG_TAG, "Mock provider is enabled"); // $NON-NLS-1$
			}
			catch (SecurityException e) {
				// The SecurityException path shows a toast through the caller's context and
				// reports false.
				Log.w(LOG_TAG, "Provider cannot be enabled, check that the \"Allow mock location\" setting is on"); // $NON-NLS-1$
				Toast.makeText(context, "Mock locations cannot be enabled, check that the \"Allow mock location\" setting is on.",
						Toast.LENGTH_LONG).show();
				result = false;
			}
		}
		else {
			// When no provider is registered, disabling does nothing and still returns true.
			if (locationManager.getProvider(MOCK_LOCATION_PROVIDER) != null) {
				try {
					// Steps run in this order: clear the last location, disable the provider, then
					// remove it.
					locationManager.clearTestProviderLocation(MOCK_LOCATION_PROVIDER);
					locationManager.setTestProviderEnabled(MOCK_LOCATION_PROVIDER, false);
					locationManager.removeTestProvider(MOCK_LOCATION_PROVIDER);
					Log.i(LOG_TAG, "Mock provider is disabled"); // $NON-NLS-1$
				}
				catch (SecurityException e) {
					Log.w(LOG_TAG, "Provider cannot be disabled, check that the \"Allow mock location\" setting is on."); // $NON-NLS-1$
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Starts mock locations
	 * 
	 * @param position
	 *            semicolon separated values &lt;lat&gt;,&lt;lon&gt;;&lt;lat&gt;,&lt;lon&gt;; ... e.g. "55.758439,37.624702;55.758423,37.622628;55.758297,37.616447;55.758053,37.600380"
	 * @param speed
	 *            in km/h
	 * @param delay
	 *            delay before the first point in milliseconds
	 * @param force
	 *            force recreate locations in case they already started
	 * @param stopAtEnd
	 *            stop the service after the last point
	 */
	public static void startService(Context context, String position, float speed, long delay, boolean force, boolean stopAtEnd) {
		Intent intent = new Intent(context, MockLocationService.class);
		// Type 0 is the only type onStartCommand acts on.
		intent.putExtra(MOCK_LOCATION_SERVICE_TYPE, 0);
		intent.putExtra(MOCK_LOCATION_ROUTE_TYPE, position);
		intent.putExtra(MOCK_LOCATION_SPEED_TYPE, speed);
		intent.putExtra(MOCK_LOCATION_SPEED_DELAY, delay);
		intent.putExtra(MOCK_LOCATION_FORCE, force);
		intent.putExtra(MOCK_LOCATION_STOP_AT_END, stopAtEnd);
		// When the service is already running, the new intent reaches the same instance, and
		// onStartCommand decides whether it replaces the current route.
		context.startService(intent);
	}

	public static void stopService(Context context) {
		Intent intent = new Intent(context, MockLocationService.class);
		// Stopping the service leads to onDestroy, which halts the runnable.
		context.stopService(intent);
	}

	@Override
	public void onCreate() {
		Log.v(LOG_TAG, "onCreate() called");
		super.onCreate();

		// A dedicated thread keeps the one-second update loop off the main thread.
		HandlerThread handlerThread = new HandlerThread("MockLocationService");
		handlerThread.start();
		mRunnableLooper = handlerThread.getLooper();
		mRunnableHandler = new Handler(mRunnableLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(LOG_TAG, "onStartCommand() called");

		if (intent != null) {

			// without force, an already running route is left untouched
			boolean forceRecreate = intent.getBooleanExtra(MOCK_LOCATION_FORCE, false);
			// Without force, an existing runnable keeps running; with force, start() stops it and
			// installs the new one.
			if (!forceRecreate && mCurrentRunnable != null) {
				Log.e(LOG_TAG, "Mock locations already running");
			}
			else {
				// A missing type defaults to -1 and falls through to the error branch.
				int serviceType = intent.getIntExtra(MOCK_LOCATION_SERVICE_TYPE, -1);
				switch (serviceType) {
					case 0:
						handleStartRouteSpeedIntent(intent);
						break;

					default:
						Log.e(LOG_TAG, "Unknown intent type " + serviceType); // $NON-NLS-1$
				}

			}
		}
		// After a restart by the system the intent may be null; the null check then leaves nothing
		// running until a new start arrives.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.v(LOG_TAG, "onDestroy() called");
		stop();
		// Quitting the looper ends the background thread once the runnable has been removed.
		mRunnableLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void handleStartRouteSpeedIntent(Intent intent) {
		String route = intent.getStringExtra(MOCK_LOCATION_ROUTE_TYPE);
		// A missing speed reads as -1 so that the check below rejects it, while a missing delay
		// means no wait.
		float speed = intent.getFloatExtra(MOCK_LOCATION_SPEED_TYPE, -1);
		long delay = intent.getLongExtra(MOCK_LOCATION_SPEED_DELAY, 0);
		boolean stopAtEnd = intent.getBooleanExtra(MOCK_LOCATION_STOP_AT_END, false);

		// A speed of exactly 0 passes this check; the runnable then keeps reporting the first
		// route point, because zero meters always falls at the start of the first segment.
		if (route == null || speed < 0 || delay < 0) {
			Log.e(LOG_TAG, "The start intent (route/speed) is incorrect. " + "Some values are incorrect or absent " + "speed=%s  delay=%s, route=%s", speed, delay, route);
			return;
		}
		// The runnable receives the background handler, so its reposts stay on that thread.
		start(new MockRouteBasedLocationRunnable(this, mRunnableHandler, MOCK_LOCATION_PROVIDER, route, speed, stopAtEnd), delay);
	}

	private void start(AMockLocationRunnable runnable, long delay) {

		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		try {
			// setMockLocationProviderEnabled catches its own SecurityException and shows a toast,
			// so start goes on after a failed enable.
			if (mLocationManager.getProvider(MOCK_LOCATION_PROVIDER) == null) {
				setMockLocationProviderEnabled(this, true);
			}
			// The previous runnable is stopped first, so two routes never publish to the same
			// provider.
			stop();
			mCurrentRunnable = runnable;
			// The first run, after the delay, publishes the first route point.
			mRunnableHandler.postDelayed(mCurrentRunnable, delay);
			Log.i(LOG_TAG, "Provider started successfully");
			Toast.makeText(this, "Mock locations activated", Toast.LENGTH_SHORT).show();

		}
		catch (SecurityException e) {
			Log.w(LOG_TAG, "Provider cannot be started, check that the \"Allow mock location\" setting is on");
			Toast.makeText(this, "Mock locations cannot be started, check that the \"Allow mock location\" setting is on", Toast.LENGTH_LONG)
					.show();

		}
	}

	private void stop() {
		if (mCurrentRunnable != null) {
			mCurrentRunnable.stop();
			// removeCallbacks drops a queued run, while the stop flag makes a run already
			// executing return early from both updateLocation and scheduleNextUpdate.
			mRunnableHandler.removeCallbacks(mCurrentRunnable);
			mCurrentRunnable = null;
			Toast.makeText(this, "Mock locations deactivated", Toast.LENGTH_SHORT).show();
		}

	}
}
