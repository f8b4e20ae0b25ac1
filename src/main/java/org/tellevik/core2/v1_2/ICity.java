/*
 * Exposes a city's title as its only, read-only property.
 */
package org.tellevik.core2.v1_2;

public interface ICity {

	public String getTitle();

}
