package org.tellevik.framework.data.appcontentprovider;

import android.os.Bundle;

import org.tellevik.framework.data.Canister;

/**
 * Holds the user's OpenID token fetched by AppUserTokenPump. The invalidate flag lives in the pump
 * and is saved with the pump's state.
 */
class AppUserTokenCanister extends Canister<AppUserTokenData, AppUserContentProviderError> {
    private static String EXTRA_DATA  = "org.tellevik.framework.data.appcontentprovider.AppUserTokenCanister.EXTRA_DATA";
    private static String EXTRA_PUMP  = "org.tellevik.framework.data.appcontentprovider.AppUserTokenCanister.EXTRA_PUMP";
    private static String EXTRA_ERROR = "org.tellevik.framework.data.appcontentprovider.AppUserTokenCanister.EXTRA_ERROR";

    private AppUserTokenPump mPump;

    AppUserTokenCanister(String tag, String parentTag, Bundle extras) {
        super(tag, parentTag, extras);

        // Data is never null after construction. An empty holder is used when nothing was saved.
        setData(extras != null && extras.containsKey(EXTRA_DATA) ? new AppUserTokenData(extras.getBundle(EXTRA_DATA)) : new AppUserTokenData());
        if (extras != null && extras.containsKey(EXTRA_ERROR)) {
            setError(new AppUserContentProviderError(extras.getBundle(EXTRA_ERROR)));
        }

        mPump = new AppUserTokenPump(tag, parentTag, extras != null ? extras.getBundle(EXTRA_PUMP) : null);
        applyPump(mPump);
    }

    public boolean getInvalidateToken() {
        return mPump.getInvalidateToken();
    }

    public void setInvalidateToken(boolean invalidate) {
        mPump.setInvalidateToken(invalidate);
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();

        if (getData() != null) {
            bundle.putBundle(EXTRA_DATA, getData().toBundle());
        }

        if (getError() != null) {
            bundle.putBundle(EXTRA_ERROR, getError().toBundle());
        }

        // The pump state carries the invalidate flag and the request bundle across a restore.
        bundle.putBundle(EXTRA_PUMP, mPump.toBundle());

        return bundle;
    }
}
