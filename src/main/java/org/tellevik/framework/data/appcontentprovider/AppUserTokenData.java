package org.tellevik.framework.data.appcontentprovider;

import android.os.Bundle;

/**
 * Holder for the user's token. It is null until set, or when the bundle has no token.
 */
class AppUserTokenData {
    private String mUserToken;

    AppUserTokenData() {

    }

    AppUserTokenData(Bundle bundle) {
        if (bundle != null) {
            mUserToken = bundle.getString(EXTRA_TOKEN);
        }
    }

    String getUserToken() {
        return mUserToken;
    }

    void setUserToken(String token) {
        this.mUserToken = token;
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TOKEN, mUserToken);
        return bundle;
    }

    private static final String EXTRA_TOKEN = "org.tellevik.framework.data.appcontentprovider.AppUserTokenData.EXTRA_TOKEN";
}
