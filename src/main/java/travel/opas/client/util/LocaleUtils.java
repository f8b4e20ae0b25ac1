/*
 * Decides whether a locale uses metric units by comparing its country code with the two countries
 * listed as imperial.
 */
package travel.opas.client.util;

import java.util.Locale;

/**
 * Locale-specific utils
 * 
 */
public class LocaleUtils {

	// Values returned by getCountry()
	private final static String[] UNITS_IMPERIAL_COUNTRIES = new String[] {
			Locale.US.getCountry(),
			Locale.UK.getCountry()
	};

	public static boolean isMetricUnits( Locale locale ) {

		final String country = locale.getCountry();
		boolean result = true;

		for ( String c : UNITS_IMPERIAL_COUNTRIES ) {
			// Compares with the exact codes that Locale.US and Locale.UK report, so any other
			// country counts as metric.
			if ( c.equals(country) ) {
				result = false;
				break;
			}
		}

		return result;
	}
}
