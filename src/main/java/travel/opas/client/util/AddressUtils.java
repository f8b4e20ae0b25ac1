package travel.opas.client.util;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;

public class AddressUtils {

	private static final String BUNDLE_ADDRESS_VIEWPORT_NE = "travel.opas.client.util.AddressUtils.BUNDLE_ADDRESS_VIEWPORT_NE";
	private static final String BUNDLE_ADDRESS_VIEWPORT_SW = "travel.opas.client.util.AddressUtils.BUNDLE_ADDRESS_VIEWPORT_SW";

	/**
	 * Address lines, when present, are joined with ", " and nothing else is used. Otherwise
	 * feature, locality, admin area and sub-admin area are joined and the country code is
	 * appended. Example: locality "Paris", code "FR" gives "Paris, FR". The result is empty when
	 * no field is set.
	 */
	public static String toString(Address address) {
		StringBuilder sb = new StringBuilder();
		boolean added = false;
		if (address.getMaxAddressLineIndex() >= 0) {
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(address.getAddressLine(i));
			}
		} else {
			if (address.getFeatureName() != null) {
				sb.append(address.getFeatureName());
				added = true;
			}
			if (address.getLocality() != null) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(address.getLocality());
				added = true;
			}
			if (address.getAdminArea() != null) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(address.getAdminArea());
				added = true;
			}
			if (address.getSubAdminArea() != null) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(address.getSubAdminArea());
				added = true;
			}
			// These fallbacks do not set added, so no country is appended after a thoroughfare or
			// a country name.
			if (sb.length() == 0 && address.getThoroughfare() != null) {
				sb.append(address.getThoroughfare());
			} else if (sb.length() == 0 && address.getCountryName() != null) {
				sb.append(address.getCountryName());
			}
			// If any of the fields above was added, append the country code,
			// or the country name when there is no code.
			if (added) {
				if (address.getCountryCode() != null) {
					sb.append(", ").append(address.getCountryCode());
				} else if (address.getCountryName() != null) {
					sb.append(", ").append(address.getCountryName());
				}
			}
			if (sb.length() == 0) {
				if (address.getCountryName() != null) {
					sb.append(address.getCountryName());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Function stores the specified rectangle in form of south west and north
	 * east locations in the bundle of the supplied address.
	 */
	public static void addAddressViewport(Address address, Location viewportSouthWest,
			Location viewportNorthEast) {
		// Both corners are required; if either is null the address is left untouched.
		if (viewportSouthWest != null && viewportNorthEast != null) {
			Bundle extras = address.getExtras();
			// Reusing the existing extras keeps any other keys already stored on the address.
			if (extras == null) {
				extras = new Bundle();
			}

			extras.putParcelable(BUNDLE_ADDRESS_VIEWPORT_SW, viewportSouthWest);
			extras.putParcelable(BUNDLE_ADDRESS_VIEWPORT_NE, viewportNorthEast);

			// Needed so a newly created Bundle is attached to the address.
			address.setExtras(extras);
		}
	}

	/**
	 * Function checks if the specified address has rectangle of viewport added
	 */
	public static boolean hasViewport(Address address) {
		Bundle extras = address.getExtras();
		if (extras != null) {
			// A viewport counts only when both corners are stored.
			return extras.containsKey(BUNDLE_ADDRESS_VIEWPORT_NE) && extras.containsKey(BUNDLE_ADDRESS_VIEWPORT_SW);
		}
		return false;
	}

	/**
	 * Function retrieves from the address location of the south west viewport
	 * corner.
	 */
	public static Location getViewportSW(Address address) {
		Bundle extras = address.getExtras();
		// Returns null when the address has no extras or no stored corner.
		return extras != null ? (Location) extras.getParcelable(BUNDLE_ADDRESS_VIEWPORT_SW) : null;
	}

	/**
	 * Function retrieves from the address location of the north east viewport
	 * corner.
	 */
	public static Location getViewportNE(Address address) {
		Bundle extras = address.getExtras();
		return extras != null ? (Location) extras.getParcelable(BUNDLE_ADDRESS_VIEWPORT_NE) : null;
	}

}
