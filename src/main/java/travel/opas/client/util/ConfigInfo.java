package travel.opas.client.util;

import android.content.Context;
import android.content.res.Resources;

import travel.opas.client.R;

/**
 * Provider for essential configuration values like boolean switches.
 */
public class ConfigInfo {

	/**
	 *
	 * @param context - valid context
	 * @return true if server switching is available in the app
	 */
	public static boolean isSwitchingServerAvailable(Context context){
		return context.getResources().getBoolean(R.bool.switch_server);
	}

	/**
	 * Mock location allows for simulating tour walking based on predefined tracks
	 *
	 * @param context - can be null, in which case false is returned
	 * @return true if mock location is allowed
	 */
	public static boolean isMockLocationAvailable(Context context){
		// A null context gives false instead of throwing.
		Resources res = context != null ? context.getResources() : null;
		return res != null && res.getBoolean(R.bool.mock_location);
	}

	/**
	 * A fixed value, not read from resources like the switches above.
	 */
	public static int getLogLevel() {
		return android.util.Log.INFO;
	}

    /**
     * Always false.
     */
    public static boolean isFakePurchaseAvailable() {
        return false;
    }
}
