/*
 * Stand-in for the Google Mobile Ads API (play-services-ads; the served 19.0.1 lacks this class): the error of an
 * ad that did not load.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
