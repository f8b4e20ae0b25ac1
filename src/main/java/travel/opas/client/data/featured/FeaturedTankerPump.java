/*
 * Builds the featured-content request for its canister from the tanker domains, the chosen
 * languages and, when a location helper is available, the last known location. The languages come
 * from setLanguages or from a state bundle made earlier by toBundle, so they survive a save and
 * restore through that bundle. paramsToRequest reads the helper set up in attachContext and passes
 * a null location while no context has been attached.
 */
package travel.opas.client.data.featured;

import android.content.Context;
import android.os.Bundle;

import org.tellevik.framework.data.mtg.dataroot.ATankerPump;
import org.tellevik.framework.location.LastKnownLocationHelper;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;

public class FeaturedTankerPump extends ATankerPump {

    private static final String EXTRA_LANGUAGES = FeaturedTankerPump.class.getSimpleName() + "#EXTRA_LANGUAGES";

    private LastKnownLocationHelper mLocationHelper;
    private String[] mLanguages;

    public FeaturedTankerPump(String canisterTag, String logTag, Bundle state) {
        super(canisterTag, logTag);
        setTankerDomainsMask(1);
        if (state != null) {
            // Bundle.getStringArray returns null when toBundle had no languages to write, so a
            // restored pump keeps null languages just as it had before saving.
            mLanguages = state.getStringArray(EXTRA_LANGUAGES);
        }
    }

    @Override
    public void attachContext(Context context) {
        super.attachContext(context);
        if (mLocationHelper == null && context != null) {
            // The helper is fetched only once, using the application context, so later
            // attachContext calls keep the first helper.
            mLocationHelper = LastKnownLocationHelper.getInstance(context.getApplicationContext());
        }
    }

    @Override
    protected Request paramsToRequest(String[] tankerDomains) {
        Request request = new RequestBuilderModel1_2(getContext())
            .tankerDomains(tankerDomains, RequestBuilderModel1_2.class)
            .appendFeatured(Action.GET, mLanguages, mLocationHelper != null ? mLocationHelper.getLastKnownLocation() : null, null)
            .build(getContext());
        return request;
    }

    @Override
    protected String getResultEntityName() {
        return null;
    }

    public void setLanguages(String[] languages) {
        mLanguages = languages;
    }

    public Bundle toBundle() {
        Bundle state = new Bundle();
        if(mLanguages != null) {
            state.putStringArray(EXTRA_LANGUAGES,mLanguages);
        }
        return state;
    }
}
