/*
 * Supplies the inherited request builder with the server host, API key and access code, drawing
 * each from app preferences and resources. The constructor reads the two API keys, the four server
 * setting values and, when server switching is available, the token expiration time, all once.
 * getCurrentAuthority and getCurrentApiKey read preferences on every call, so their answers follow
 * settings changed after construction. setOpenIDToken puts a new HTTP context carrying the token
 * and the stored expiration time on the inherited instance.
 */
package travel.opas.client.model.installation;

import android.content.Context;

import org.tellevik.framework.tanker.HttpContext;
import org.tellevik.framework.tanker.installation.ARequestBuilderModelIziPrivate;

import travel.opas.client.R;
import travel.opas.client.util.ConfigInfo;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class RequestBuilderModelIziPrivate extends ARequestBuilderModelIziPrivate {

    private static final String LOG_TAG = RequestBuilderModelIziPrivate.class.getSimpleName();
    private final String mAuthorityValueProduction;
    private final String mAuthorityValueStage;
    private final String mAuthorityValueDev;
    private final String mAuthorityValueDev1;
    private final String mTokenExpirationTime;

    private final PreferencesHelper mPreferencesHelper;
    private final String mRentalModeIziApiKey;
    private final String mIziApiKey;

    public RequestBuilderModelIziPrivate(final Context context) {
        mPreferencesHelper = PreferencesHelper.getInstance(context);

        mRentalModeIziApiKey = context.getResources().getString(R.string.rental_izi_api_key);
        mIziApiKey = context.getResources().getString(R.string.izi_api_key);

        // Read only once and left null when server switching is unavailable, so later preference
        // changes never reach contexts built by setOpenIDToken.
        mTokenExpirationTime = ConfigInfo.isSwitchingServerAvailable(context) ? mPreferencesHelper.getTokenExpirationTime() : null;

        // The array needs at least four entries, in the order production, stage, dev, dev1 that
        // getCurrentAuthority maps to hosts. With fewer entries the constructor throws
        // ArrayIndexOutOfBoundsException.
        String[] authorityValues = context.getResources().getStringArray(R.array.authority_values);
        mAuthorityValueProduction = authorityValues[0];
        mAuthorityValueStage = authorityValues[1];
        mAuthorityValueDev = authorityValues[2];
        mAuthorityValueDev1 = authorityValues[3];
    }

    public void setOpenIDToken(final String token) {
        // Each call starts from a new default context rather than changing an existing one, then
        // adds the token and expiration time.
        HttpContext httpContext = this.createDefaultHttpContext();
        httpContext.setOpenIDToken(token);
        httpContext.setTokenExpirationTime(mTokenExpirationTime);
        mInstance.setHttpContext(httpContext);
    }

    @Override
    public String getCurrentAuthority() {
        String answer;
        String authoritySettingsValue = mPreferencesHelper.getServer();
        // Comparing from the stored value's side means a null preference never throws and simply
        // fails every branch. For example, a preference equal to the second array entry returns
        // the stage host.
        if (mAuthorityValueProduction.equals(authoritySettingsValue)) {
            answer = "izi.travel";
        } else if (mAuthorityValueStage.equals(authoritySettingsValue)) {
            answer = "stage.izi.travel";
        } else if (mAuthorityValueDev.equals(authoritySettingsValue)) {
            answer = "dev.izi.travel";
        } else if (mAuthorityValueDev1.equals(authoritySettingsValue)) {
            answer = "dev1.izi.travel";
        } else {
            // Unknown values, null included, are logged and then get the production host, the same
            // result as the first branch.
            Log.e(LOG_TAG, "unknown authority setting value " + authoritySettingsValue);
            answer = "izi.travel";
        }
        return answer;
    }

    @Override
    protected String getCurrentApiKey() {
        // Checked on each call, so switching rental mode changes the key for the next request
        // built.
        return mPreferencesHelper.isRentalModeEnabled () ? mRentalModeIziApiKey : mIziApiKey;
    }

    @Override
    protected String getCurrentAccessCode() {
        return null;
    }

}
