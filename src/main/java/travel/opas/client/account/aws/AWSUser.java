/*
 * Holds one process-wide Cognito credentials provider and a private preferences store for profile
 * values, and works out the sign-in state from the provider's logins map. The provider is built
 * for the production or staging pools depending on the server stored in PreferencesHelper. It is
 * rebuilt after logout or a server reset, and each rebuild also resets the S3 bucket name. Email
 * sign-in tokens from CognitoEmailUser are written into the logins map from the cached token at
 * construction and again whenever its token listener fires. Token refresh, dataset sync and S3
 * access all go through the current provider instance.
 */
package travel.opas.client.account.aws;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import travel.opas.client.R;
import travel.opas.client.account.email.CognitoEmailUser;
import travel.opas.client.account.email.SimpleAuthenticationHandler;
import travel.opas.client.util.Base64Utils;
import travel.opas.client.util.PreferencesHelper;

/**
 * A helper which provides AWS credentials for the current user session,
 * using a {@link CognitoCachingCredentialsProvider}.
 */
public class AWSUser {
    /**
     * Assigned only in recreateCredentialsProvider, so it follows the server choice made at the
     * last rebuild.
     */
    private String mS3Bucket;

    /**
     * Replaced with a new instance rather than reset in place, so a new provider starts with no
     * logins.
     */
    private CognitoCachingCredentialsProvider mCredentialsProvider;
    private CognitoEmailUser mCognitoEmailUser;
    private SharedPreferences mPreferences;

    private static AWSUser sAWSUser;
    private final Context mContext;

    /**
     * Lazily created under the class lock so concurrent first calls share one instance; only the
     * application context is kept, so no Activity is held by the singleton.
     */
    public static synchronized AWSUser getUser(final Context context) {
        if (sAWSUser == null) {
            sAWSUser = new AWSUser(context.getApplicationContext());
        }
        return sAWSUser;
    }

    private AWSUser(final Context context) {
        mContext = context.getApplicationContext();
        // The provider must exist before the token listener is registered and before the cached
        // token is applied below, because both paths call setEmailLogin, which dereferences it.
        recreateCredentialsProvider();

        mCognitoEmailUser = CognitoEmailUser.getInstance(mContext.getApplicationContext());
        mCognitoEmailUser.setTokenChangeListener(new CognitoEmailUser.TokenChangeListener() {
            @Override
            public void onTokenChange(String token) {
                setEmailLogin(token);
            }
        });

        mPreferences = mContext.getSharedPreferences("aws_user", Context.MODE_PRIVATE);

        final String token = mCognitoEmailUser.getCachedToken();
        if (token != null) {
            setEmailLogin(token);
        }
    }

    /**
     * Merges rather than replaces: entries for other login keys are kept and only the email key's
     * token is overwritten. The map is set back on the provider because getLogins may return null
     * and a fresh map would otherwise be lost.
     */
    public void setEmailLogin(String token) {
        Map<String, String> logins = mCredentialsProvider.getLogins();
        if (logins == null) {
            logins = new HashMap<>();
        }
        logins.put(mCognitoEmailUser.getLoginKey(), token);
        mCredentialsProvider.setLogins(logins);
    }

    public String getId() {
        return mCredentialsProvider.getCachedIdentityId();
    }

    /**
     * The cast throws ClassCastException if the provider's identity provider is not an
     * AWSAbstractCognitoIdentityProvider.
     */
    public boolean isAuthenticated() {
        return ((AWSAbstractCognitoIdentityProvider) mCredentialsProvider.getIdentityProvider()).isAuthenticated();
    }

    public boolean isAuthenticatedByTwitter() {
        final Map<String, String> logins = mCredentialsProvider.getLogins();
        return logins != null && logins.containsKey("api.twitter.com");
    }

    public boolean isAuthenticatedByFacebook() {
        final Map<String, String> logins = mCredentialsProvider.getLogins();
        return logins != null && logins.containsKey("graph.facebook.com");
    }

    public boolean isAuthenticatedByEmail() {
        final Map<String, String> logins = mCredentialsProvider.getLogins();
        return logins != null && logins.containsKey(mCognitoEmailUser.getLoginKey());
    }

    /**
     * Priority is email, then Facebook, then Twitter, so with several logins present only the
     * email key is reported; null when the map is missing or holds none of the three.
     */
    @Nullable
    public String getLoginKey() {
        final Map<String, String> logins = mCredentialsProvider.getLogins();
        if (logins != null) {
            if (logins.containsKey(mCognitoEmailUser.getLoginKey())) {
                return mCognitoEmailUser.getLoginKey();
            } else if (logins.containsKey("graph.facebook.com")) {
                return "graph.facebook.com";
            } else if (logins.containsKey("api.twitter.com")) {
                return "api.twitter.com";
            }
        }

        return null;
    }

    /**
     * Builds a new sync manager on each call. The dataset is chosen in the order Facebook,
     * Twitter, email, which differs from getLoginKey's order. It throws when no login is present.
     */
    public void syncUserAttributes(final Map<String, String> map) {
        final CognitoSyncManager syncManager = new CognitoSyncManager(mContext, Regions.EU_WEST_1, mCredentialsProvider);

        // Open a local dataset.
        final String dataSetName;
        if (isAuthenticatedByFacebook()) {
            dataSetName = "FacebookUserAttributes";
        } else if (isAuthenticatedByTwitter()) {
            dataSetName = "TwitterUserAttributes";
        } else if (isAuthenticatedByEmail()) {
            dataSetName = "UserPoolUserAttributes";
        } else {
            throw new RuntimeException("user is not authenticated");
        }

        // putAll writes to the local copy at once, while synchronizeOnConnectivity defers the
        // upload until the device has connectivity; success and failure results are discarded.
        final Dataset dataset = syncManager.openOrCreateDataset(dataSetName);

        // Insert/Update data
        dataset.putAll(map);

        dataset.synchronizeOnConnectivity(new Dataset.SyncCallback() {
            @Override
            public void onSuccess(final Dataset dataset, final List<Record> updatedRecords) {
            }

            @Override
            public boolean onConflict(final Dataset dataset,
                                      final List<SyncConflict> conflicts) {
                return false;
            }

            @Override
            public boolean onDatasetDeleted(final Dataset dataset,
                                            final String datasetName) {
                return false;
            }

            @Override
            public boolean onDatasetsMerged(final Dataset dataset,
                                            final List<String> datasetNames) {
                return false;
            }

            @Override
            public void onFailure(final DataStorageException dse) {
            }
        });
    }

    public String getUserName() {
        // Stored by the sign-in flow from the profile's name attribute and cleared to null on
        // logout.
        return mPreferences.getString("user_name", null);
    }

    public void setUserName(String userName) {
        mPreferences.edit().putString("user_name", userName).apply();
    }

    /**
     * Passing null stores a null value, which getUnverifiedEmail then reads back as null.
     */
    public void setUnverifiedEmail(String email) {
        mPreferences.edit().putString("email_to_verify", email).apply();
    }

    public String getUnverifiedEmail() {
        return mPreferences.getString("email_to_verify", null);
    }

    public String getFacebookProfileUrl() {
        return mPreferences.getString("facebook_profile_url", null);
    }

    public String getTwitterProfileUrl() {
        return mPreferences.getString("twitter_profile_url", null);
    }

    /**
     * The email user is logged out only while an email login is present; for any login, the name
     * is cleared and the provider's cached identity and credentials are wiped before a fresh
     * provider with an empty logins map is built.
     */
    public void logOut() {
        if (isAuthenticatedByEmail() && mCognitoEmailUser != null) {
            mCognitoEmailUser.logOut(mContext);
        }

        setUserName(null);
        mCredentialsProvider.clear();
        recreateCredentialsProvider();
    }

    /**
     * The email user's servers are reset first, so the provider rebuilt afterwards reads the newly
     * chosen server.
     */
    public void resetAWSServers(Context context) {
        mCognitoEmailUser.resetAWSServers(context);
        mCredentialsProvider.clear();
        recreateCredentialsProvider();
    }

    /**
     * The first refresh may throw NotAuthorizedException. For an email login, the user pool
     * session is refreshed synchronously through the handler and the refresh is retried once; this
     * returns null if the session refresh recorded an exception. For other logins the exception is
     * rethrown.
     */
    public String getToken() throws AmazonClientException {
        String token = null;
        try {
            token = mCredentialsProvider.getIdentityProvider().refresh();
        } catch (NotAuthorizedException ex) {
            if (isAuthenticatedByEmail()) {
                // expired token?
                final SimpleAuthenticationHandler handler = new SimpleAuthenticationHandler();
                mCognitoEmailUser.refreshSession(handler);
                if (handler.getException() == null) {
                    token = mCredentialsProvider.getIdentityProvider().refresh();
                }
            } else {
                throw ex;
            }
        }
        return token;
    }

    /**
     * Returns null when the identity is not authenticated, so callers must check for null before
     * using the client.
     */
    public AmazonS3Client getAmazonS3Client() {
        AmazonS3Client amazonS3Client = null;
        if (isAuthenticated()) {
            // user is authenticated?
            amazonS3Client = new AmazonS3Client(mCredentialsProvider);
            // Enable S3 Transfer Acceleration
            amazonS3Client.setS3ClientOptions(S3ClientOptions.builder().setAccelerateModeEnabled(true).build());
        }
        return amazonS3Client;
    }

    public String getS3Bucket() {
        return mS3Bucket;
    }

    /**
     * Only a stored server equal to the first entry of authority_values selects the production
     * pools; any other value falls through to staging.
     */
    private void recreateCredentialsProvider() {
        final String identityPoolId;
        final String userPoolId;

        final PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(mContext);

        final String[] authorityValues = mContext.getResources().getStringArray(R.array.authority_values);
        if (preferencesHelper.getServer().equals(authorityValues[0])) {
            identityPoolId = Base64Utils.decodeString(mContext, R.string.aws_production_identity_pool_id);
            userPoolId = Base64Utils.decodeString(mContext, R.string.aws_production_identity_pool_auth_role);
            mS3Bucket = "client-uploads-example";
        } else {
            identityPoolId = Base64Utils.decodeString(mContext, R.string.aws_stage_identity_pool_id);
            userPoolId = Base64Utils.decodeString(mContext, R.string.aws_stage_identity_pool_auth_role);
            mS3Bucket = "client-uploads-stage-example";
        }

        // Built with a null account id and null unauthenticated role, with the second decoded
        // value passed in the authenticated-role position.
        mCredentialsProvider = new CognitoCachingCredentialsProvider(
                mContext.getApplicationContext(),
                null,
                identityPoolId,
                null,
                userPoolId,
                Regions.EU_WEST_1,
                new ClientConfiguration()
        );
    }
}
