/*
 * Runs an Android Geocoder lookup on a background thread and hands the resulting address list to a
 * listener on the main thread. The constructor chosen decides the lookup: reverse geocoding of a
 * Location, or forward geocoding of a place name, optionally limited to a box around given bounds.
 * doInBackground stores the result in mAddresses and onPostExecute passes that field on. When no
 * geocoder is present or the lookup throws, the listener receives null.
 */
package travel.opas.client.ui.user.story;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.tellevik.core2.v1_2.IMap;

import travel.opas.client.util.Log;

public class GetAddressesAsyncTask extends AsyncTask<Void, Void, Void> {
    
    private static final String LOG_TAG = GetAddressesAsyncTask.class.getSimpleName();
    
    public static interface IGetAddressesAsyncTaskListener {
        void onCompleted(List<Address> addresses);
    }
    
    private Context mContext;
    private Location mLocation;
    private String mLocationName;
    private IMap.IBounds mBounds;
    private int mLimit;
    private IGetAddressesAsyncTaskListener mListener;
    private List<Address> mAddresses;
    
    public GetAddressesAsyncTask(Context context, Location location, int limit, IGetAddressesAsyncTaskListener listener) {
    	mContext = context;
        mLocation = location;
        mLimit = limit;
        mListener = listener;
    }
    
    public GetAddressesAsyncTask(Context context, String locationName, IMap.IBounds bounds, int limit, IGetAddressesAsyncTaskListener listener) {
    	mContext = context;
        mLocationName = locationName;
        mBounds = bounds;
        mLimit = limit;
        mListener = listener;
    }
    
	@Override
	protected Void doInBackground(Void... arg0) {
        if (!isCancelled() && Geocoder.isPresent()) {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            // The Context is needed only to build the Geocoder, so the task drops its reference
            // right away and holds no Context afterwards.
            mContext = null;
            try {
                // A Location takes precedence over a name; each constructor sets only one of the
                // two.
                if (mLocation != null) {
                    mAddresses = geocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), mLimit);
                }
                else if (mLocationName != null) {
                    if (mBounds != null) {
                        // The search box is the given bounds widened through
                        // BoundsHelper.extendBounds, not the bounds as passed in.
                        IMap.IBounds bounds = BoundsHelper.extendBounds(mBounds, 50000.0);
                        mAddresses = geocoder.getFromLocationName(mLocationName, mLimit, bounds.getSouthLatitude(), bounds.getWestLongitude(), bounds.getNorthLatitude(), bounds.getEastLongitude());
                    }
                    else {
                        mAddresses = geocoder.getFromLocationName(mLocationName, mLimit);
                    }
                }
            }
            catch (IOException ioex) {
                // On failure mAddresses stays null, so the listener is called with null rather
                // than an empty list.
                Log.e(LOG_TAG, ioex);
            }
            return null;
        }
        mContext = null;
	    
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
	    super.onPostExecute(result);
	    
	    // The listener is called without a null check, so both constructors need a non-null
	    // listener.
	    mListener.onCompleted(mAddresses);
	}

}
