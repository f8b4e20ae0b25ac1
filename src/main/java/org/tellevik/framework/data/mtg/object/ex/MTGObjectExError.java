/*
 * Holds one error from an MTG object operation as an int source code plus at most one detail
 * object: an async error, a location error or a tanker error. The tanker and location constructors
 * fix the source at 7 and 3, and the async constructor takes any source. toBundle and the Bundle
 * constructor round-trip the error through a Bundle under class-prefixed keys.
 * getErrorSourceString maps the code to a readable label for logging.
 */
package org.tellevik.framework.data.mtg.object.ex;

import android.os.Bundle;

import org.tellevik.framework.location.LocationError;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.task.AsyncResult;

public class MTGObjectExError {
    private final AsyncResult.Error mAsyncError;
    /**
     * Source code from 0 to 8 as named in getErrorSourceString; any other value reads as
     * ERROR_UNKNOWN.
     */
    private final int mErrorSource;
    private final LocationError mLocationError;
    private final TankerError mTankerError;

    public MTGObjectExError(int errorSource, AsyncResult.Error asyncError) {
        mErrorSource = errorSource;
        mAsyncError = asyncError;
        mLocationError = null;
        mTankerError = null;
    }

    public MTGObjectExError(TankerError tankerError) {
        // ERROR_TANKERS
        mErrorSource = 7;
        mAsyncError = null;
        mTankerError = tankerError;
        mLocationError = null;
    }

    public MTGObjectExError(LocationError error) {
        // ERROR_LOCATION
        mErrorSource = 3;
        mAsyncError = null;
        mTankerError = null;
        mLocationError = error;
    }

    private static final String EXTRA_DATA_ASYNC_ERROR_CODE = MTGObjectExError.class.getName() + ".EXTRA_DATA_ASYNC_ERROR_CODE";
    private static final String EXTRA_DATA_ASYNC_ERROR_MESSAGE = MTGObjectExError.class.getName() + ".EXTRA_DATA_ASYNC_ERROR_MESSAGE";
    private static final String EXTRA_DATA_ERROR_LOCATION = MTGObjectExError.class.getName() + ".EXTRA_DATA_ERROR_LOCATION";
    private static final String EXTRA_DATA_ERROR_TANKER = MTGObjectExError.class.getName() + ".EXTRA_DATA_ERROR_TANKER";
    private static final String EXTRA_DATA_ERROR_ERROR_SOURCE = MTGObjectExError.class.getName() + ".EXTRA_DATA_ERROR_ERROR_SOURCE";

    /**
     * Each detail is rebuilt only if its key is present, so a Bundle from toBundle restores just
     * the one detail it wrote.
     */
    public MTGObjectExError(Bundle data) {
        if (data.containsKey(EXTRA_DATA_ASYNC_ERROR_CODE)) {
            // The code is read as a short to match putShort in toBundle, and the message may be
            // absent, giving null.
            mAsyncError = new AsyncResult.Error(data.getShort(EXTRA_DATA_ASYNC_ERROR_CODE), data.getString(EXTRA_DATA_ASYNC_ERROR_MESSAGE));
        } else {
            mAsyncError = null;
        }

        if (data.containsKey(EXTRA_DATA_ERROR_LOCATION)) {
            mLocationError = new LocationError(data.getBundle(EXTRA_DATA_ERROR_LOCATION));
        } else {
            mLocationError = null;
        }

        if (data.containsKey(EXTRA_DATA_ERROR_TANKER)) {
            mTankerError = new TankerError(data.getBundle(EXTRA_DATA_ERROR_TANKER));
        } else {
            mTankerError = null;
        }

        // A Bundle lacking the source key gives 0, which getErrorSourceString reports as
        // ERROR_MTG_OBJECT rather than ERROR_UNKNOWN.
        mErrorSource = data.getInt(EXTRA_DATA_ERROR_ERROR_SOURCE);
    }

    public Bundle toBundle() {
        Bundle result = new Bundle();

        // Only one detail is written, in the order async, location, tanker, so an object holding
        // several would lose all but the first on a round trip.
        if (mAsyncError != null) {
            result.putShort(EXTRA_DATA_ASYNC_ERROR_CODE, mAsyncError.mErrorCode);
            result.putString(EXTRA_DATA_ASYNC_ERROR_MESSAGE, mAsyncError.mMessage);
        } else if (mLocationError != null) {
            result.putBundle(EXTRA_DATA_ERROR_LOCATION, mLocationError.toBundle());
        } else if (mTankerError != null) {
            result.putBundle(EXTRA_DATA_ERROR_TANKER, mTankerError.toBundle());
        }

        // The source is always written, even with no detail, so an error built from a source and a
        // null async error still round-trips its code.
        result.putInt(EXTRA_DATA_ERROR_ERROR_SOURCE, mErrorSource);

        return result;
    }

    public LocationError getLocationError() {
        return mLocationError;
    }

    public TankerError getTankerError() {
        return mTankerError;
    }

    public int getErrorSource() {
        return mErrorSource;
    }

    /**
     * Cases are keyed by value, not order; for example, 7 returns ERROR_TANKERS, matching the
     * tanker constructor.
     */
    public String getErrorSourceString() {
        switch (mErrorSource) {
            case 0:
                return "ERROR_MTG_OBJECT";
            case 3:
                return "ERROR_LOCATION";
            case 1:
                return "ERROR_PURCHASE";
            case 4:
                return "ERROR_BOOKMARK";
            case 5:
                return "ERROR_HISTORY";
            case 7:
                return "ERROR_TANKERS";
            case 8:
                return "ERROR_REVIEW";
            case 2:
                return "ERROR_DOWNLOAD";
            case 6:
                return "ERROR_QUIZ";
        }

        return "ERROR_UNKNOWN";
    }

    @Override
    public String toString() {
        // Shows the numeric source and the async error, plus the location code or "none"; the
        // tanker error is not printed.
        StringBuilder sb = new StringBuilder(MTGObjectExError.class.getSimpleName())
                .append(" source=")
                .append(mErrorSource)
                .append(" asyncError=")
                .append(mAsyncError)
                .append(" location_error_code=")
                .append(mLocationError != null ? mLocationError.getCode() : "none");

        return sb.toString();
    }
}
