package org.tellevik.framework.data.appcontentprovider;

import android.os.Bundle;

import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;

/**
 * List data root canister that loads the app content provider through a pump. The pump's request
 * carries the user's OpenID token.
 */
class AppContentProviderCanister extends ListDataRootCanister {
    private static final String LOG_TAG = "AppContentProviderCanister";

    private static final String EXTRA_PUMP = "org.tellevik.framework.data.appcontentprovider.AppContentProviderCanister.EXTRA_PUMP";

    private AppContentProviderPump mPump;

    AppContentProviderCanister(String tag, String parentTag, Bundle extras) {
        super(tag, parentTag, extras, -1);

        mPump = new AppContentProviderPump(tag, LOG_TAG, extras != null ? extras.getBundle(EXTRA_PUMP) : null);
        applyPump(mPump);
    }

    /**
     * Call this before requesting, because the pump reads the token when it builds the request.
     */
    public void setOpenIDToken(String token) {
        mPump.setOpenIDToken(token);
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putBundle(EXTRA_PUMP, mPump.toBundle());
        return bundle;
    }
}
