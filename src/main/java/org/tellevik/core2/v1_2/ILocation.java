/*
 * Gives a point as float latitude, longitude and altitude, together with a country code, a country
 * uuid and a number string.
 */
package org.tellevik.core2.v1_2;

import org.tellevik.core2.IDataRoot;

public interface ILocation extends IDataRoot {
	
	public float getAltitude();

	public String getCountryCode();

	public String getCountryUuid();

	public float getLatitude();

	public float getLongitude();

	public String getNumber();
}
