/*
 * Describes contact details as plain strings: postal address parts, phone number, website and
 * several social network links. As an IDataRoot, it can be served like any other root.
 */
package org.tellevik.core2.v1_2;

import org.tellevik.core2.IDataRoot;

public interface IContacts extends IDataRoot {
	
	public String getAddress();

	public String getCity();

	public String getCountry();

	public String getFacebook();

	public String getGooglePlus();

	public String getInstagram();

	public String getPhoneNumber();

	public String getPostCode();

	public String getState();

	public String getTwitter();

	public String getVK();

	public String getWebSite();
	
	public String getYoutube();
	
}
