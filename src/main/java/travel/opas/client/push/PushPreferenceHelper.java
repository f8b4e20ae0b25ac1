/*
 * Reads and writes the flag recording that push languages were saved, kept in a private
 * preferences file named after the app package.
 */
package travel.opas.client.push;

import android.content.Context;
import android.content.SharedPreferences;

import travel.opas.client.R;

public class PushPreferenceHelper {
	public static void setLanguagesStored(Context context, boolean stored) {
		SharedPreferences prefs = getSharedPreferences(context);
		// apply() writes asynchronously, so the value is visible in memory at once.
		prefs.edit().putBoolean(context.getString(R.string.pref_push_languages_stored), stored).apply();
	}
	
	public static boolean getLanguagesStored(Context context) {
		SharedPreferences prefs = getSharedPreferences(context);
		// False until the flag has first been written.
		return prefs.getBoolean(context.getString(R.string.pref_push_languages_stored), false);
	}
	
	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "push_notifications_prefs", Context.MODE_PRIVATE);
	}
}
