/*
 * Recognizes app links by matching URI paths against a fixed set of patterns, each registered for
 * the app authority and for its "m." form. match() returns one of the private codes below for a
 * registered pattern and NO_MATCH (-1) for anything else.
 */
package travel.opas.client.util;

import android.content.UriMatcher;

public class IziLinkUriMatcher extends UriMatcher{

	private static final int MATCH_BROWSE_START = 0;
	private static final int MATCH_BROWSE_COUNTRY = 1;
	private static final int MATCH_BROWSE_COUNTRY_CITY = 2;
	private static final int MATCH_BROWSE_TOUR = 3;
	private static final int MATCH_FWM_BROWSE_START = 4;
	private static final int MATCH_FWM_BROWSE_COUNTRY_CITY = 5;
	private static final int MATCH_FWM_BROWSE_COUNTRY = 6;
	private static final int MATCH_FWM_BROWSE_TOUR = 7;

	private static final int MATCH_FEATURED_CONTENT = 8;
	private static final int MATCH_FWM_FEATURED_CONTENT = 9;
	private static final int MATCH_CITY = 10;
	private static final int MATCH_COUNTRY = 11;

	public IziLinkUriMatcher(String appAuthority){
		super(NO_MATCH);
		init(appAuthority);
	}

	private void init(String appAuthority){
		// order of adding URIs is important
		addURIForAuthority(appAuthority, "featured", MATCH_FEATURED_CONTENT);
		addURIForAuthority(appAuthority, "fwm", MATCH_FWM_FEATURED_CONTENT);
		addURIForAuthority(appAuthority, "city/*", MATCH_CITY);
		addURIForAuthority(appAuthority, "country/*", MATCH_COUNTRY);

		addURIForAuthority(appAuthority, "browse/publishers/*/*", MATCH_BROWSE_TOUR);
		addURIForAuthority(appAuthority, "browse/publishers/*", MATCH_BROWSE_COUNTRY);
		addURIForAuthority(appAuthority, "*/browse/publishers/*/*", MATCH_FWM_BROWSE_TOUR);
		addURIForAuthority(appAuthority, "*/browse/publishers/*", MATCH_FWM_BROWSE_COUNTRY);

		addURIForAuthority(appAuthority, "browse/*/*", MATCH_BROWSE_COUNTRY_CITY);
		addURIForAuthority(appAuthority, "browse/*", MATCH_BROWSE_START);
		addURIForAuthority(appAuthority, "*/browse/*/*", MATCH_FWM_BROWSE_COUNTRY_CITY);
		addURIForAuthority(appAuthority, "*/browse/*", MATCH_FWM_BROWSE_START);

	}

	/**
	 * Both hosts get the same code, so a link on either one maps to the same result.
	 */
	private void addURIForAuthority(String appAuthority, String path, int code){
		// the path on the authority itself
		addURI(appAuthority, path, code);

		// the same path on the "m." subdomain of the authority
		addURI("m." + appAuthority, path, code);
	}

}
