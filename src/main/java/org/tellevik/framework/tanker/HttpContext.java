/*
 * Holds per-request HTTP settings: an API key and version fixed at construction, both timeouts
 * fixed at 30000, and an OpenID token with its expiration time, which can be set later.
 */
package org.tellevik.framework.tanker;

public class HttpContext {

    private final String mApiKey;
    private final String mApiVersion;
    private final int mConnectionTimeout;
    private final int mReadTimeout;
    private String mOpenIDToken;
    /**
     * Kept as a String; nothing here parses it.
     */
    private String mTokenExpirationTime;

    public HttpContext(String apiKey, String apiVersion) {
        mApiKey = apiKey;
        mApiVersion = apiVersion;
        mConnectionTimeout = 30000;
        mReadTimeout = 30000;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public String getApiVersion() {
        return mApiVersion;
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public String getOpenIDToken() {
        return mOpenIDToken;
    }

    public String getTokenExpirationTime() {
        return mTokenExpirationTime;
    }

    public void setOpenIDToken(String openIDToken) {
        this.mOpenIDToken = openIDToken;
    }

    public void setTokenExpirationTime(String tokenExpirationTime) {
        this.mTokenExpirationTime = tokenExpirationTime;
    }
}
