/*
 * Opens the UserVoice feedback screen and attaches a report of device and app state to it. Each
 * start method first calls initUserVoice, which builds a Config holding the log files and a map of
 * custom fields and passes it to UserVoice.init, and then launches OpasUserVoiceActivity.
 * createTicket later reads those same fields and files back from the session's config, so an init
 * must have run before it.
 */
package travel.opas.client.uservoice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.Session;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.model.Ticket;
import com.uservoice.uservoicesdk.rest.Callback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import travel.opas.client.ui.uservoice.OpasUserVoiceActivity;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;

public class UserVoiceHelper {

	private static final String LOG_TAG = "UserVoiceHelper";

	public static void startUserVoice(Context context, String content){
		initUserVoice(context, content, null, null);
		context.startActivity(new Intent(context, OpasUserVoiceActivity.class));
	}

	public static void startUserVoiceContactUs(Context context, String content){
		initUserVoice(context, content, null, null);
		context.startActivity(new Intent(context, OpasUserVoiceActivity.class));
	}

	/**
	 * Runs the same flow as the other two starters, but uuid and reason become the Uuid and Reason
	 * fields, so a report can name the item it concerns.
	 */
	public static void startUserVoiceReport(Context context, String uuid, String reason, String content){
		initUserVoice(context, content, uuid, reason);
		context.startActivity(new Intent(context, OpasUserVoiceActivity.class));
	}

	public static void initUserVoice(Context context, String content, String uuid, String reason){

		Config config = new Config("feedback.example");
		config.setTicketLogFiles(Log.getLogFiles());

		config.setCustomFields(getCustomFields(context, content, uuid, reason));

		UserVoice.init(config, context.getApplicationContext());
	}

	/**
	 * Builds the field map in a fixed order. App, Permissions, Content, Uuid and Reason appear
	 * only when their value is non-null. Waldo is absent when location permission is granted but
	 * neither provider has a last fix. All other keys are always set, even when their value is
	 * null.
	 */
	private static Map<String, String> getCustomFields(Context context, String content, String uuid, String reason) {

		PreferencesHelper pref = PreferencesHelper.getInstance(context);

		Map<String, String> customFields = new HashMap<>();

		PackageInfo packageInfo = null;
		// A missing package is only logged, and the App field is then left out.
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(LOG_TAG, "unable to find package info for %s", context.getPackageName());
		}

		String packageVersionName = packageInfo != null ? packageInfo.versionName : null;

		if(packageVersionName != null) {
			customFields.put("App", packageVersionName);
		}

		customFields.put("Log", Boolean.toString(pref.isLogEnabled()));

		String OS = String.format("Android %s", Build.VERSION.RELEASE);
		customFields.put("OS", OS);

		String phone = Build.MODEL;
		customFields.put("Phone", phone);

		String sdCard = Boolean.toString(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
		customFields.put("Storage", sdCard);

		Runtime rt = Runtime.getRuntime();
		// Heap headroom is the maximum heap minus what is reserved, plus the free part of that
		// reserve. For example, max 256 MB, total 100 MB and free 20 MB give 176 MB, and the
		// division floors to whole megabytes.
		long availableMemory = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
		// Locale.US keeps the digits ASCII whatever the device locale is.
		String memory = String.format(Locale.US,"%d mB", availableMemory / (1024L * 1024L));
		customFields.put("Memory", memory);

		String languages = TextUtils.join(",", pref.getLanguages());
		customFields.put("Languages", languages);

		if(PermissionsUtils.isLocationPermissionGranted(context)) {
			try {
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// The GPS last fix is preferred, and the network provider is asked only when GPS
				// has none.
				Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(location == null){
					location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if(location != null){
					double lat = location.getLatitude();
					double lng = location.getLongitude();
					double alt = location.getAltitude();
					// Values are joined as latitude,longitude,altitude, in that order.
					String waldo = TextUtils.join(",", new Object[] {lat, lng, alt});
					customFields.put("Waldo", waldo);
				}
			}
			catch (SecurityException e){
				Log.e(LOG_TAG, "getCustomFields: Get last location exception", e);
				customFields.put("Waldo", "has permission, however, an exception raised");
			}
		} else {
			customFields.put("Waldo", "no location permission");
		}
		String permissions = PermissionsUtils.deniedPermissions(context);
		if(permissions != null){
			customFields.put("Permissions", permissions);
		}

		boolean rental = pref.isRentalModeEnabled();
		customFields.put("Rental", Boolean.toString(rental));

		if(content != null){
			customFields.put("Content", content);
		}
		if(uuid != null){
			customFields.put("Uuid", uuid);
		}
		if(reason != null){
			customFields.put("Reason", reason);
		}

		customFields.put("Pass", pref.getAccessCode());

		return customFields;
	}

	/**
	 * Copies the session config's custom fields into a new map for the ticket. It relies on
	 * initUserVoice having set that config.
	 */
	public static void createTicket(String text, String email, String name, Callback<Ticket> callback){

		Ticket.createTicket(
			text,
			email,
			name,
			new HashMap<>(Session.getInstance().getConfig().getCustomFields()),
			Session.getInstance().getConfig().getTicketLogFiles(),
			callback);

	}
}
