/*
 * Pushes launch time, location and language data to the installation record through the wrapper,
 * each save running in the background. Two static flags guard these saves for the life of the
 * process, and language saves are also guarded by a persisted preference flag.
 */
package travel.opas.client.push;

import android.content.Context;
import android.location.Location;

import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.push.izi_private.IziInstallationWrapper;

public class PushInstallation {
	/**
	 * Process-wide guards, reset only when the class is reloaded.
	 */
	private static boolean mSessionStartStored;
	private static boolean mLocationStored;
	
	public static void saveSessionStartInBackground(Context context) {
		if (!mSessionStartStored) {
			mSessionStartStored = true;
			// A new session allows one location save again.
			mLocationStored = false;
			IziInstallationWrapper.putRecentlyLaunchedAt(System.currentTimeMillis());
			IziInstallationWrapper.saveInBackground(context);
		}
    }

	public static void saveLocationInBackground(final Context context, Location location) {
		// Skips null, default and non-system-provider locations; only a real system fix is stored.
		if (!mLocationStored && location != null) {
			if (!LocationUtils.isDefaultLocation(location)) {
				if (LocationUtils.isSystemLocationProvider(location)) {
					IziInstallationWrapper.putLastKnownLocation(location);
					IziInstallationWrapper.saveInBackground(context);
				}
			}
		}
	}
	
	public static void savePreferredLanguagesInBackground(Context context, String[] languages, boolean force) {
		boolean setLanguagesStored = false;
		// A non-forced call saves only until the preference flag is set, then sets it; forced
		// calls save every time.
		if (force || !PushPreferenceHelper.getLanguagesStored(context)) {
			// a forced save does not mark the languages as stored
			setLanguagesStored = !force;
			IziInstallationWrapper.saveInBackground(context);
		}
		if (setLanguagesStored) PushPreferenceHelper.setLanguagesStored(context, true);
	}
	
	public static void subscribeToPushNotificationsBetaChannel() {
		
	}
	
	/**
	 * Saves the installation record with no guard or flag check.
	 */
	public static void save(Context context) {
		IziInstallationWrapper.saveInBackground(context);
	}
}
