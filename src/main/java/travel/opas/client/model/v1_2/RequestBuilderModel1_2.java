/*
 * Supplies the base 1.2 request builder with the current API key, server authority and access
 * code. Resource strings are read once in the constructor. Preferences are read on every call, so
 * a changed rental mode, server or access code applies to the next request without building a new
 * instance.
 */
package travel.opas.client.model.v1_2;

import android.content.Context;

import org.tellevik.framework.tanker.v1_2.ARequestBuilderModel1_2;

import travel.opas.client.R;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Provides current values of variable parts of request url.
 */
public class RequestBuilderModel1_2 extends ARequestBuilderModel1_2 {

    private static final String LOG_TAG = RequestBuilderModel1_2.class.getSimpleName();

    private final PreferencesHelper mPreferencesHelper;
    private final String mRentalModeIziApiKey;
    private final String mIziApiKey;
    private final String mAuthorityValueProduction;
    private final String mAuthorityValueStage;
    private final String mAuthorityValueDev;
    private final String mAuthorityValueDev1;

    public RequestBuilderModel1_2(Context context) {
        mPreferencesHelper = PreferencesHelper.getInstance(context);
        mRentalModeIziApiKey = context.getResources().getString(R.string.rental_izi_api_key);
        mIziApiKey = context.getResources().getString(R.string.izi_api_key);
        // The resource array must hold at least four entries, ordered production, stage, dev and
        // dev1. Fewer entries make construction throw ArrayIndexOutOfBoundsException.
        String[] authorityValues = context.getResources().getStringArray(R.array.authority_values);
        mAuthorityValueProduction = authorityValues[0];
        mAuthorityValueStage = authorityValues[1];
        mAuthorityValueDev = authorityValues[2];
        mAuthorityValueDev1 = authorityValues[3];
    }

    @Override
    protected String getCurrentApiKey() {
        // Rental mode, read fresh on each call, chooses between the two keys loaded at
        // construction.
        return mPreferencesHelper.isRentalModeEnabled() ? mRentalModeIziApiKey : mIziApiKey;
    }

    @Override
    public String getCurrentAuthority() {
        // Each comparison calls equals on the stored resource value, so a null server setting
        // matches none of them and falls through to the default.
        String server = mPreferencesHelper.getServer();
        if (mAuthorityValueProduction.equals(server)) {
            return "izi.travel";
        }
        else if (mAuthorityValueStage.equals(server)) {
            return "stage.izi.travel";
        }
        else if (mAuthorityValueDev.equals(server)) {
            return "dev.izi.travel";
        }
        else if (mAuthorityValueDev1.equals(server)) {
            return "dev1.izi.travel";
        }
        // An unrecognized server value is logged and mapped to the production host.
        Log.e(LOG_TAG, "unknown authority setting value " + server);
        return "izi.travel";
    }

    @Override
    protected String getCurrentAccessCode() {
        // Returns the access code exactly as stored in preferences.
        return mPreferencesHelper.getAccessCode();
    }
}
