/*
 * Loads an MTG object through an IP search, but only on a connected Wi-Fi network. The inputs are
 * network state, the boolean preference at R.string.pref_ip_address_museum_notified, the language
 * preference and the access code preference. The constructor builds five canisters, with the
 * object canister fed by a private tanker pump, and starts tracking the four input canisters. Once
 * the network, museum preference and languages all have data, onAllCanistersUpdated sets
 * mInitialized and sends the first request. After that it passes the object canister's error or
 * data on to listeners. toBundle saves state that the constructor's bundle argument restores.
 */
package travel.opas.client.data.mtg.object;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.connectivity.NetworkCanister;
import org.tellevik.framework.data.connectivity.NetworkData;
import org.tellevik.framework.data.mtg.dataroot.ATankerPump;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.preference.PreferenceCanister;
import org.tellevik.framework.data.pump.APumpGroup;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;

import travel.opas.client.R;
import travel.opas.client.data.preference.LanguagesPreferenceCanister;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;

public class MTGObjectByIpPump extends APumpGroup<IDataRoot, MTGObjectExError> {

    private static final String LOG_TAG = MTGObjectByIpPump.class.getSimpleName();

    /**
     * Tags let the update callbacks tell canisters apart; the object canister and its loader pump
     * share one tag.
     */
    private static final String CANISTER_TAG_MTG_OBJECT = MTGObjectByIpPump.class.getName() + ".CANISTER_TAG_MTG_OBJECT";
    private static final String CANISTER_TAG_NETWORK = MTGObjectByIpPump.class.getName() + ".CANISTER_TAG_NETWORK";
    private static final String CANISTER_TAG_WIFI_MUSEUM_PREFERENCE = MTGObjectByIpPump.class.getName() + ".CANISTER_TAG_WIFI_MUSEUM_PREFERENCE";
    private static final String CANISTER_TAG_LANGUAGE_PREFERENCE = MTGObjectByIpPump.class.getName() + ".CANISTER_TAG_LANGUAGE_PREFERENCE";
    private static final String CANISTER_TAG_ACCESS_CODE = MTGObjectByIpPump.class.getName() + ".CANISTER_TAG_ACCESS_CODE";

    /**
     * Keys under which toBundle saves state and the constructor reads it back.
     */
    private static final String EXTRA_NETWORK = MTGObjectByIpPump.class.getName() + "#" + "EXTRA_NETWORK";
    private static final String EXTRA_MTG_OBJECT = MTGObjectByIpPump.class.getName() + "#" + "EXTRA_MTG_OBJECT";

    private NetworkCanister mNetworkCanister;
    private PreferenceCanister<Boolean> mMuseumPreferenceCanister;
    private LanguagesPreferenceCanister mLanguageCanister;
    private PreferenceCanister<String> mAccessCodeCanister;
    private DataRootCanister mMtgObjectCanister;

    /**
     * Stays false until the three required inputs first have data, and until then request loads
     * nothing.
     */
    private boolean mInitialized;

    private MTGObjectLoaderPump mMtgObjectLoaderPump;

    public MTGObjectByIpPump(String tag, String logTag, String[] languages, Bundle bundle) {
        super(tag, logTag);

        mNetworkCanister = new NetworkCanister(CANISTER_TAG_NETWORK, LOG_TAG, bundle != null ? bundle.getBundle(EXTRA_NETWORK) : null);

        mMuseumPreferenceCanister = new PreferenceCanister<>(Boolean.class, CANISTER_TAG_WIFI_MUSEUM_PREFERENCE, LOG_TAG,
                R.string.pref_ip_address_museum_notified, null);
        mLanguageCanister = new LanguagesPreferenceCanister(CANISTER_TAG_LANGUAGE_PREFERENCE, LOG_TAG, null);
        mAccessCodeCanister = new PreferenceCanister<>(String.class, CANISTER_TAG_ACCESS_CODE, LOG_TAG,
                R.string.pref_access_code_key, null);

        mMtgObjectLoaderPump = new MTGObjectLoaderPump(CANISTER_TAG_MTG_OBJECT, LOG_TAG, languages);
        mMtgObjectCanister = new DataRootCanister(CANISTER_TAG_MTG_OBJECT, LOG_TAG, bundle != null ? bundle.getBundle(EXTRA_MTG_OBJECT) : null);
        // The pump is attached so that requests on the object canister run through the IP search
        // loader.
        mMtgObjectCanister.applyPump(mMtgObjectLoaderPump);

        List<ICanister> canisters = new ArrayList<>(5);
        canisters.add(mNetworkCanister);
        canisters.add(mMuseumPreferenceCanister);
        canisters.add(mLanguageCanister);
        canisters.add(mAccessCodeCanister);
        canisters.add(mMtgObjectCanister);

        setCanisterList(canisters, bundle);

        // The access code is tracked here but is not required for initialization.
        startLoadingTracking(new String[] {CANISTER_TAG_NETWORK, CANISTER_TAG_WIFI_MUSEUM_PREFERENCE, CANISTER_TAG_LANGUAGE_PREFERENCE, CANISTER_TAG_ACCESS_CODE }, bundle);
    }

    @Override
    protected void onSingleCanisterUpdated(ICanister canister, Bundle bundle) {
        String canisterTag = canister.getTag();

        // Updates from the object canister are not handled here; its result reaches listeners
        // through onAllCanistersUpdated.
        if (CANISTER_TAG_NETWORK.equals(canisterTag) || CANISTER_TAG_WIFI_MUSEUM_PREFERENCE.equals(canisterTag)
                || CANISTER_TAG_LANGUAGE_PREFERENCE.equals(canisterTag) || CANISTER_TAG_ACCESS_CODE.equals(canisterTag)) {
            Bundle loadBundle = new Bundle();
            // Changes to the network, museum preference or access code cancel any pending load and
            // restart it. A language change requests a reload without cancelling.
            if (CANISTER_TAG_NETWORK.equals(canisterTag) || CANISTER_TAG_WIFI_MUSEUM_PREFERENCE.equals(canisterTag) ||
                    CANISTER_TAG_ACCESS_CODE.equals(canisterTag)) {
                MTGObjectLoaderPump.addForceRestartLoaderToLoadBundle(loadBundle);
            }

            request(loadBundle);
        }
    }

    @Override
    protected void onAllCanistersUpdated(Bundle bundle) {
        super.onAllCanistersUpdated(bundle);

        if (!mInitialized && mMuseumPreferenceCanister.getData() != null && mNetworkCanister.getData() != null && mLanguageCanister.getData() != null) {
            mInitialized = true;

            request(null);
        } else {
            // After initialization, an error from the object canister takes precedence over its
            // data.
            if (mMtgObjectCanister.getError() != null) {
                notifyOnError(mMtgObjectCanister.getError(), null);
            } else {
                notifyOnUpdate(mMtgObjectCanister.getData(), null);
            }
        }
    }

    @Override
    public void request(Bundle bundle) {
        super.request(bundle);

        if (mInitialized) {
            NetworkData networkData = mNetworkCanister.getData();
            // Example: with the preference false and a connected Wi-Fi network, a load starts; on
            // a non-Wi-Fi connection nothing is requested.
            if (!mMuseumPreferenceCanister.getData() && networkData.isConnected() && networkData.isWiFi()) {
                // Languages from the preference replace those given to the constructor before each
                // load.
                mMtgObjectLoaderPump.setLanguages(mLanguageCanister.getData());
                startLoadingTracking(new String[]{CANISTER_TAG_MTG_OBJECT}, bundle);
                mMtgObjectCanister.request(bundle);
            }
        }
    }

    @Override
    protected void onAllCanistersRestored(List<ICanister> restoredCanisters) {
    }

    /**
     * Only the network and object canisters are saved; preference canisters are not saved.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putBundle(EXTRA_NETWORK, mNetworkCanister.toBundle());
        bundle.putBundle(EXTRA_MTG_OBJECT, mMtgObjectCanister.toBundle());

        return bundle;
    }

    private static class MTGObjectLoaderPump extends ATankerPump {

        private static final String LOAD_BUNDLE_FIELD_FORCE_RESTART_LOADER = MTGObjectLoaderPump.class.getName() + "." + "LOAD_BUNDLE_FIELD_FORCE_RESTART_LOADER";

        private String[] mLanguages;

        MTGObjectLoaderPump(String tag, String logTag, String[] languages) {
            super(tag, logTag);
            mLanguages = languages;
        }

        /**
         * Sets the flag on the bundle it is given and returns that same bundle.
         */
        public static Bundle addForceRestartLoaderToLoadBundle(Bundle bundle) {
            bundle.putBoolean(LOAD_BUNDLE_FIELD_FORCE_RESTART_LOADER, true);
            return bundle;
        }

        public void setLanguages(String[] languages) {
            mLanguages = languages;
        }

        @Override
        public void request(Bundle bundle) {
            // A null bundle never forces a restart.
            if (bundle != null) {
                boolean forceRestartLoader = bundle.getBoolean(LOAD_BUNDLE_FIELD_FORCE_RESTART_LOADER);
                // A pending request would drop this one and deliver its older result, so it is
                // cancelled first.
                if (forceRestartLoader) {
                    cancelRequest();
                }
            }

            super.request(bundle);
        }

        /**
         * tankerDomains are not used. Every request is a GET IP search built from the current mLanguages.
         */
        @Override
        protected Request paramsToRequest(String[] tankerDomains) {
            return new RequestBuilderModel1_2(getContext())
                    .appendSearchIp(Action.GET, mLanguages, null, null, null, null)
                    .build(getContext());
        }

        @Override
        protected String getResultEntityName() {
            return null;
        }

    }

}
