package org.tellevik.framework.data.appcontentprovider;

import android.os.Bundle;

import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;

/**
 * Error for the user content provider flow: a code, plus the library error when the code is
 * ERROR_FROM_LIBRARY.
 */
public class AppUserContentProviderError {
    private final int mErrorCode;
    private final MTGObjectExError mMtgObjectError;

    AppUserContentProviderError(int code) {
        mErrorCode = code;
        mMtgObjectError = null;
    }

    AppUserContentProviderError(MTGObjectExError mtgObjectError) {
        this.mErrorCode = ERROR_FROM_LIBRARY;
        this.mMtgObjectError = mtgObjectError;
    }

    /**
     * A missing bundle or a missing code falls back to ERROR_UNDEFINED. The library error is
     * rebuilt only when its key is present.
     */
    AppUserContentProviderError(Bundle bundle) {
        if (bundle != null) {
            this.mErrorCode = bundle.containsKey(EXTRA_ERROR_CODE) ? bundle.getInt(EXTRA_ERROR_CODE) : ERROR_UNDEFINED;
            this.mMtgObjectError = bundle.containsKey(EXTRA_MTG_OBJECT_ERROR) ? new MTGObjectExError(bundle.getBundle(EXTRA_MTG_OBJECT_ERROR)) : null;
        } else {
            this.mErrorCode = ERROR_UNDEFINED;
            this.mMtgObjectError = null;
        }
    }

    public int getCode() {
        return mErrorCode;
    }

    public MTGObjectExError getMtgObjectError() {
        return this.mMtgObjectError;
    }

    /**
     * The code is always written, and the library error only when set. This matches the key checks
     * in the bundle constructor.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putInt(EXTRA_ERROR_CODE, mErrorCode);

        if (mMtgObjectError != null) {
            bundle.putBundle(EXTRA_MTG_OBJECT_ERROR, this.mMtgObjectError.toBundle());
        }

        return bundle;
    }

    //region Constants
    private static final String EXTRA_ERROR_CODE        = "org.tellevik.framework.data.appcontentprovider.Error.EXTRA_ERROR_CODE";
    private static final String EXTRA_MTG_OBJECT_ERROR  = "org.tellevik.framework.data.appcontentprovider.Error.EXTRA_MTG_OBJECT_ERROR";

    /**
     * Private marker for restored errors without a code. It is not one of the public codes.
     */
    private static final int ERROR_UNDEFINED = -1;
    public static final int ERROR_USER_NOT_LOGGED_IN = 1;
    public static final int ERROR_FROM_LIBRARY = 2;

    //endregion
}
