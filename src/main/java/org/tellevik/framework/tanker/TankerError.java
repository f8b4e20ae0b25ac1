/*
 * Describes a failed tanker operation with a tanker code and name, an error code, a message and
 * the request Uri. toBundle and the Bundle constructor convert it to and from an Android Bundle,
 * and the Uri is carried as its string form.
 */
package org.tellevik.framework.tanker;

import android.net.Uri;
import android.os.Bundle;

public class TankerError {
    /**
     * Keys are prefixed with the fully qualified class name, so they stay distinct from other keys
     * in a shared Bundle.
     */
    private static final String BUNDLE_FIELD_TANKER_CODE = TankerError.class.getName() + ".BUNDLE_FIELD_TANKER_CODE";

    private static final String BUNDLE_FIELD_TANKER_NAME = TankerError.class.getName() + ".BUNDLE_FIELD_TANKER_NAME";
    private static final String BUNDLE_FIELD_ERROR_CODE = TankerError.class.getName() + ".BUNDLE_FIELD_ERROR_CODE";
    private static final String BUNDLE_FIELD_ERROR_MESSAGE = TankerError.class.getName() + ".BUNDLE_FIELD_ERROR_MESSAGE";
    private static final String BUNDLE_FIELD_ERROR_REQUEST_URI = TankerError.class.getName() + ".BUNDLE_FIELD_ERROR_REQUEST_URI";

    private final int mTankerCode;
    private final String mTankerName;
    private final int mErrorCode;
    private final String mErrorMessage;
    private final Uri mRequestUri;

    public TankerError(int tankerCode, String tankerName, int errorCode, String errorMessage, Uri requestUri) {
        mTankerCode = tankerCode;
        mTankerName = tankerName;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
        mRequestUri = requestUri;
    }

    /**
     * Missing keys read as 0 for the codes and null for the strings. A null Uri string gives a
     * null Uri, which matches what toBundle writes for a null Uri.
     */
    public TankerError(Bundle bundle) {
        mTankerCode = bundle.getInt(BUNDLE_FIELD_TANKER_CODE);
        mTankerName = bundle.getString(BUNDLE_FIELD_TANKER_NAME);
        mErrorCode = bundle.getInt(BUNDLE_FIELD_ERROR_CODE);
        mErrorMessage = bundle.getString(BUNDLE_FIELD_ERROR_MESSAGE);
        String requestUri = bundle.getString(BUNDLE_FIELD_ERROR_REQUEST_URI);
        mRequestUri = requestUri != null ? Uri.parse(requestUri) : null;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_FIELD_TANKER_CODE, mTankerCode);
        bundle.putString(BUNDLE_FIELD_TANKER_NAME, mTankerName);
        bundle.putInt(BUNDLE_FIELD_ERROR_CODE, mErrorCode);
        bundle.putString(BUNDLE_FIELD_ERROR_MESSAGE, mErrorMessage);
        // Stored as a string and parsed back by the Bundle constructor.
        bundle.putString(BUNDLE_FIELD_ERROR_REQUEST_URI, mRequestUri != null ? mRequestUri.toString() : null);

        return bundle;
    }

    @Override
    public String toString() {
        return "Tanker error:"
                + " name=" + mTankerName
                + "; errorCode=" + mErrorCode
                + "; message=" + mErrorMessage
                + "; uri=" + mRequestUri;

    }

}
