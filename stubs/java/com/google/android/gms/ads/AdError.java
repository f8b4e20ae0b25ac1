/*
 * Stand-in for the Google Mobile Ads API (play-services-ads; the served 19.0.1 lacks this class): an ad error
 * with its code, as StatisticHelper reports it.
 */
package com.google.android.gms.ads;

public class AdError {

    private final int mCode;
    private final String mMessage;

    public AdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return "AdError{code=" + mCode + ", message=" + mMessage + "}";
    }
}
