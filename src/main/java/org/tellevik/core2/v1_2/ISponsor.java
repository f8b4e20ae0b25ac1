/*
 * Describes a sponsor by name, website, logo media and an int order.
 */
package org.tellevik.core2.v1_2;

public interface ISponsor {
	
	public IMedia getLogo();
	
	public String getName();
	
	public int getOrder();
	
	public String getWebsite();
}
