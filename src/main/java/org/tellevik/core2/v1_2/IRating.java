/*
 * Gives an average rating as a float and the count of ratings behind it.
 */
package org.tellevik.core2.v1_2;

import org.tellevik.core2.IDataRoot;

public interface IRating extends IDataRoot {

	public float getRatingAverage();

	public int getRatingsCount();

}
