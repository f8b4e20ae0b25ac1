package org.tellevik.framework.data.appcontentprovider;

import android.os.Bundle;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.Canister;

/**
 * Public entry canister. It yields the user's content provider data root or an
 * AppUserContentProviderError, and is driven by a pump group that fetches the user token first.
 */
public class AppUserContentProviderCanister extends Canister<IDataRoot, AppUserContentProviderError> {
    private static final String LOG_TAG = "AppUserContentProviderCanister";

    private static String EXTRA_PUMP  = "org.tellevik.framework.data.appcontentprovider.AppUserContentProviderCanister.EXTRA_PUMP";
    private static String EXTRA_ERROR = "org.tellevik.framework.data.appcontentprovider.AppUserContentProviderCanister.EXTRA_ERROR";

    AppUserContentProviderCanister(String tag, String parentTag, Bundle extras) {
        super(tag, parentTag, extras);


        // A saved error is restored before the pump is applied, so the restored state still
        // reports it.
        if (extras != null && extras.containsKey(EXTRA_ERROR)) {
            setError(new AppUserContentProviderError(extras.getBundle(EXTRA_ERROR)));
        }

        // Null extras, or no saved pump state, give the pump group a fresh start.
        Bundle bundle = extras != null ? extras.getBundle(EXTRA_PUMP) : null;
        applyPump(new AppUserContentProviderPumpGroup(tag, LOG_TAG, bundle));
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putBundle(EXTRA_PUMP, ((AppUserContentProviderPumpGroup)getPump()).toBundle());

        if (getError() != null) {
            bundle.putBundle(EXTRA_ERROR, getError().toBundle());
        }

        return bundle;
    }

}
