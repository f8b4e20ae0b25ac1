/*
 * Gives a price as a float together with its currency string.
 */
package org.tellevik.core2.v1_2;

import org.tellevik.core2.IDataRoot;

public interface IPurchase extends IDataRoot {

	public String getCurrency();

	public float getPrice();

}
