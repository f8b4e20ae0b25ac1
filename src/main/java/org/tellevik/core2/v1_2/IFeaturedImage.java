/*
 * Identifies a featured image by its uuid alone.
 */
package org.tellevik.core2.v1_2;

public interface IFeaturedImage {

	public String getUuid();
	
}
