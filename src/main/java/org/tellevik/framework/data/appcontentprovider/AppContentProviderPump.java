package org.tellevik.framework.data.appcontentprovider;

import android.os.Bundle;

import org.tellevik.framework.data.mtg.dataroot.ATankerPump;
import org.tellevik.framework.tanker.Request;

import travel.opas.client.model.installation.RequestBuilderModelIziPrivate;

/**
 * Builds the request for the app content provider against the tanker domain, authenticated with
 * the OpenID token stored here.
 */
class AppContentProviderPump extends ATankerPump {
    private static final String LOG_TAG = ATankerPump.class.getSimpleName();

    private static final String EXTRA_OPEN_ID_TOKEN = "org.tellevik.framework.data.appcontentprovider.AppContentProviderPump.EXTRA_OPEN_ID_TOKEN";

    private String mOpenIDToken;

    AppContentProviderPump(String pumpTag, String parentTag, Bundle bundle) {
        super(pumpTag, parentTag);

        if (bundle != null) {
            mOpenIDToken = bundle.getString(EXTRA_OPEN_ID_TOKEN);
        }
    }

    @Override
    protected String getResultEntityName() {
        // This request uses no result entity name.
        return null;
    }

    @Override
    protected Request paramsToRequest(String[] params) {
        RequestBuilderModelIziPrivate requestBuilder = new RequestBuilderModelIziPrivate(getContext());
        requestBuilder.tankerDomain("server.izi.travel");

        // A null token is passed on as is. The group sets null after the token step fails.
        requestBuilder.setOpenIDToken(mOpenIDToken);
        requestBuilder.appendGetAppContentProvider(null, null);

        return requestBuilder.build(getContext());
    }

    /**
     * Only the token is saved. The constructor reads it back from the bundle it is given.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_OPEN_ID_TOKEN, mOpenIDToken);
        return bundle;
    }

    public void setOpenIDToken(String token) {
        mOpenIDToken = token;
    }
}
