/*
 * Reports whether the app holds the camera, location, contacts and phone permissions, and maps
 * each to its Android permission string. Checks go through ContextCompat and compare against
 * PackageManager.PERMISSION_GRANTED. deniedPermissions gathers the missing ones into one
 * comma-separated string of readable names.
 */
package travel.opas.client.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Centralized class for keeping permissions logic
 */
public class PermissionsUtils {

	public static boolean isCameraPermissionGranted( Context context ) {
		return ContextCompat.checkSelfPermission(context, cameraPermission()) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isLocationPermissionGranted(Context context ) {
		return ContextCompat.checkSelfPermission(context, locationPermission()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns true without checking, so "Storage" never appears in deniedPermissions.
	 */
	public static boolean isStoragePermissionGranted(Context context ) {
		return true;
	}

	/**
	 * The contacts group is checked through GET_ACCOUNTS.
	 */
	private static boolean isContactsPermissionGranted(Context context ) {
		return ContextCompat.checkSelfPermission(context, contactsPermission()) == PackageManager.PERMISSION_GRANTED;
	}

	private static boolean isPhonePermissionGranted(Context context ) {
		return ContextCompat.checkSelfPermission(context, phonePermission()) == PackageManager.PERMISSION_GRANTED;
	}

	public static String cameraPermission() {
		return Manifest.permission.CAMERA;
	}

	public static String locationPermission() {
		return Manifest.permission.ACCESS_FINE_LOCATION;
	}

	public static String storagePermission() {
		return Manifest.permission.WRITE_EXTERNAL_STORAGE;
	}

	private static String contactsPermission() {
		return Manifest.permission.GET_ACCOUNTS;
	}

	private static String phonePermission() {
		return Manifest.permission.READ_PHONE_STATE;
	}

	/**
	 * Names are added in a fixed order: Location, Storage, Camera, Contacts, Phone. With location
	 * and phone denied, the result is "Location,Phone".
	 */
	public static String deniedPermissions(Context context) {
		List<String> deniedPermissions = new ArrayList<>();
		if ( !isLocationPermissionGranted(context) ) {
			deniedPermissions.add("Location");
		}
		if ( !isStoragePermissionGranted(context) ) {
			deniedPermissions.add("Storage");
		}
		if ( !isCameraPermissionGranted(context) ) {
			deniedPermissions.add("Camera");
		}
		if ( !isContactsPermissionGranted(context)) {
			deniedPermissions.add("Contacts");
		}
		if ( !isPhonePermissionGranted(context)) {
			deniedPermissions.add("Phone");
		}

		// Returns null rather than an empty string when nothing is denied, and joins the names
		// with no spaces.
		return deniedPermissions.isEmpty() ? null : TextUtils.join(",", deniedPermissions.toArray(new String[deniedPermissions.size()]));
	}
}
