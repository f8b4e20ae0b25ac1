/*
 * Exposes a country's title as its only, read-only property.
 */
package org.tellevik.core2.v1_2;

public interface ICountry {

	public String getTitle();

}
