/*
 * Requests a device location through a LocationCanister and, once a location arrives without
 * error, saves it for the push installation and stops listening. The location request comes from
 * the fragment arguments on first creation and from the saved state after recreation, and every
 * request call adds it to the load bundle. A private listener records whether it is attached,
 * which lets onAttach and onDetach attach or detach it only when needed. Once a location has been
 * saved, the listener field is cleared and neither lifecycle method touches the canister's
 * listeners again.
 */
package travel.opas.client.data.location;

import android.content.Context;
import android.os.Bundle;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.IRequestable;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.location.LocationCanister;
import org.tellevik.framework.data.location.LocationData;
import org.tellevik.framework.data.location.LocationPump;
import org.tellevik.framework.data.ui.CanisterFragment;
import org.tellevik.framework.location.LocationProviderRequest;

import travel.opas.client.push.PushInstallation;

public class LocationCanisterFragment extends CanisterFragment implements IRequestable {

    private static final String LOG_TAG = LocationCanisterFragment.class.getSimpleName();

    private static final String EXTRA_ARGS_LOCATION_REQUEST = LocationCanisterFragment.class.getName() + ".EXTRA_ARGS_LOCATION_REQUEST";

    private LocationCanister mLocationCanister;
    private LocationProviderRequest mLocationRequest;
    /**
     * This is null before onAddCanister and again after a location has been saved; in both cases
     * the attach and detach hooks do nothing.
     */
    private LocalLocationListener mLocalListener;

    public static LocationCanisterFragment getInstance(LocationProviderRequest locationRequest) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ARGS_LOCATION_REQUEST, locationRequest);

        LocationCanisterFragment locationRequestFragment = new LocationCanisterFragment();
        locationRequestFragment.setArguments(args);

        return locationRequestFragment;
    }

    @Override
    protected void onAddCanister(Bundle savedInstanceState) {
        super.onAddCanister(savedInstanceState);
        // The canister is created with no saved state, so after recreation the location is fetched
        // again rather than restored.
        addCanister(mLocationCanister = new LocationCanister("CANISTER_TAG_LOCATION",LOG_TAG,null));
        if(savedInstanceState != null) {
            mLocationRequest = savedInstanceState.getParcelable(EXTRA_ARGS_LOCATION_REQUEST);
        }
        else {
            mLocationRequest = getArguments().getParcelable(EXTRA_ARGS_LOCATION_REQUEST);
        }
        // The null check keeps a second listener from being attached if onAddCanister runs again
        // while the first is still waiting for a location.
        if(mLocalListener == null) {
            mLocalListener = new LocalLocationListener();
            mLocationCanister.attachListener(mLocalListener);
        }

        // Fetching starts as soon as the canister is added, with no extra args.
        request(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_ARGS_LOCATION_REQUEST, mLocationRequest);
    }

    @Override
    public void request(Bundle args) {
        // A null args is replaced with an empty bundle so the location request can always be added
        // to it.
        if(args == null) {
            args = new Bundle();
        }
        LocationPump.addLocationRequestToLoadBundle(args,mLocationRequest);
        mLocationCanister.request(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(mLocationCanister != null && mLocalListener != null && !mLocalListener.mIsAttached) {
            mLocationCanister.attachListener(mLocalListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(mLocationCanister != null && mLocalListener != null && mLocalListener.mIsAttached) {
            mLocationCanister.detachListener(mLocalListener);
        }
    }

    private class LocalLocationListener extends SimpleCanisterListener {
        /**
         * Only the attach and detach callbacks change this flag, so onAttach and onDetach can
         * check it instead of keeping their own record.
         */
        private boolean mIsAttached;

        public LocalLocationListener() {
            super(false);
        }

        @Override
        public void onAttachedToCanister(ICanister canister) {
            super.onAttachedToCanister(canister);
            mIsAttached = true;
        }

        @Override
        public void onDetachFromCanister(ICanister canister) {
            super.onDetachFromCanister(canister);
            mIsAttached = false;
        }

        @Override
        public void onCanisterUpdated(final ICanister canister, long token, Bundle args) {
            super.onCanisterUpdated(canister, token, args);

            // Error results and updates without data are ignored, and the listener stays attached
            // for the next update.
            if (!canister.hasError() && canister.hasData()) {
                LocationCanister locationCanister = (LocationCanister) canister;
                LocationData locationData = locationCanister.getData();

                if(locationData != null) {
                    // Save location for the push installation
                    PushInstallation.saveLocationInBackground(getActivity(), locationData.getLocation());
                    // Unsubscribe from location updates
                    locationCanister.detachListener(this);
                    // Clearing the field also stops onAttach from attaching this listener again
                    // later.
                    mLocalListener = null;
                }
            }
        }
    }
}
