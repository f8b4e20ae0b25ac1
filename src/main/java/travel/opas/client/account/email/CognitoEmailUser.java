/*
 * Wraps an Amazon Cognito user pool for email accounts. A single process-wide instance holds the
 * pool, the current CognitoUser, and a private preferences file that caches the user's email and
 * latest ID token. The pool is built from credentials decoded from resources. The production or
 * stage set is chosen by the server stored in PreferencesHelper, and the pool is rebuilt on log
 * out or server reset. The account operations run through mCognitoUser, which is set once an email
 * is known: loaded from preferences at construction, or set by setUserEmail, createUser or
 * requestNewPassword. A successful session stores the JWT ID token and notifies the optional
 * TokenChangeListener before the caller's handler runs.
 */
package travel.opas.client.account.email;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.ResourceNotFoundException;

import java.util.Locale;

import travel.opas.client.R;
import travel.opas.client.util.Base64Utils;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class CognitoEmailUser {
    // ==========================================================================
    // Constants
    private final static String USER_EMAIL = "email"; //email
    private final static String USER_ID_TOKEN = "id_token"; //id_token
    /**
     * Created lazily by the synchronized getInstance and kept for the life of the process.
     */
    private static CognitoEmailUser sCognitoEmailUser;
    private CognitoUserPool mCognitoUserPool;
    private CognitoUser mCognitoUser;

    // Object
    private TokenChangeListener mTokenListener;

    private SharedPreferences mPreferences;

    /**
     * Decoded together with the pool credentials in initUserPool and replaced each time the pool
     * is rebuilt.
     */
    private String mLoglnKey;

    /**
     * Only the first call's context is used to build the instance. Contexts passed later are
     * ignored here.
     */
    public static synchronized CognitoEmailUser getInstance(Context context) {
        if (sCognitoEmailUser == null) {
            sCognitoEmailUser = new CognitoEmailUser(context);
        }
        return sCognitoEmailUser;
    }

    private CognitoEmailUser(Context context) {
        initUserPool(context);
        mPreferences = context.getSharedPreferences("cognito_user", Context.MODE_PRIVATE);

        // Restores the user from an email cached in an earlier run. Without a cached email,
        // mCognitoUser stays null until an email is supplied.
        String userId = getUserId();
        if (userId != null) {
            mCognitoUser = mCognitoUserPool.getUser(userId);
        }
    }

    public String getLoginKey() {
        return mLoglnKey;
    }

    public String getUserEmail() {
        return mPreferences.getString(USER_EMAIL, null);
    }

    public String getCachedToken() {
        return mPreferences.getString(USER_ID_TOKEN, null);
    }

    public void setTokenChangeListener(TokenChangeListener listener) {
        mTokenListener = listener;
    }

    public void setUserEmail(String email) {
        mPreferences.edit().putString(USER_EMAIL, email).apply();
        // Rebinds the user to the username derived from the new email, so later calls act on this
        // account.
        mCognitoUser = mCognitoUserPool.getUser(getUserId());
    }

    public void authenticateUser(final String password, final AuthenticationHandler handler) {
        // When there is no usable cached session, getSession asks for credentials through
        // getAuthenticationDetails, where the password is supplied.
        mCognitoUser.getSession(new SimpleAuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession userSession, CognitoDevice device) {
                super.onSuccess(userSession, device);

                final String token = userSession.getIdToken().getJWTToken();
                // The token is cached before the listener and the caller hear of it, so
                // getCachedToken already returns the new value inside their callbacks.
                mPreferences.edit().putString(USER_ID_TOKEN, token).apply();
                if (mTokenListener != null) {
                    mTokenListener.onTokenChange(token);
                }

                handler.onSuccess(userSession, device);
            }

            @Override
            public void getAuthenticationDetails(
                    AuthenticationContinuation authenticationContinuation, String userId) {
                super.getAuthenticationDetails(authenticationContinuation, userId);

                // Uses the username derived from the stored email rather than the userId argument.
                // No validation data is sent.
                AuthenticationDetails authenticationDetails = new AuthenticationDetails(CognitoEmailUser.this.getUserId(), password, null);
                authenticationContinuation.setAuthenticationDetails(authenticationDetails);
                // Sign-in stays paused at this step until continueTask is called with the details
                // set.
                authenticationContinuation.continueTask();
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                handler.onFailure(exception);
            }
        });
    }

    public void createUser(final String email, final String password, String name, final SignUpHandler handler) {
        final CognitoUserAttributes attributes = new CognitoUserAttributes();
        attributes.addAttribute("email", email);
        attributes.addAttribute("name", name);
        // Sends the device language code, e.g. "en", as a custom attribute.
        attributes.addAttribute("custom:language", Locale.getDefault().getLanguage());
        mCognitoUserPool.signUp(getUserID(email), password, attributes, null, new SignUpHandler() {
            @Override
            public void onSuccess(CognitoUser user, boolean signUpConfirmationState, CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
                mCognitoUser = user;
                // The email is cached only after sign-up succeeds, so a failed sign-up leaves the
                // stored account unchanged.
                mPreferences.edit().putString(USER_EMAIL, email).apply();
                handler.onSuccess(user, signUpConfirmationState, cognitoUserCodeDeliveryDetails);
            }

            @Override
            public void onFailure(Exception exception) {
                handler.onFailure(exception);
            }
        });
    }

    public void confirmUser(String code, final GenericHandler handler) {
        try {
            // If the SDK call throws synchronously, the error goes to the same handler, so the
            // caller sees a single failure path.
            mCognitoUser.confirmSignUp(code, false, handler);
        } catch (Exception e) {
            handler.onFailure(e);
        }
    }

    public void resendConfirmationCode(final VerificationHandler verificationHandler) {
        mCognitoUser.resendConfirmationCode(new VerificationHandler() {
            @Override
            public void onSuccess(CognitoUserCodeDeliveryDetails verificationCodeDeliveryMedium) {
                verificationHandler.onSuccess(verificationCodeDeliveryMedium);
            }

            @Override
            public void onFailure(Exception exception) {
                verificationHandler.onFailure(exception);
            }
        });
    }

    public void requestNewPassword(final String email, final ForgotPasswordHandler forgotPasswordHandler) {
        // Points mCognitoUser at this email first, so the reset is requested for the address just
        // entered.
        setUserEmail(email);
        try {
            mCognitoUser.forgotPassword(forgotPasswordHandler);
        } catch (ResourceNotFoundException e) {
            Log.e("CognitoEmailUser", e.toString());
        } catch (Exception e) {
            forgotPasswordHandler.onFailure(e);
        }
    }

    public void changePassword(String code, String newPassword, final ForgotPasswordHandler forgotPasswordHandler) {
        try {
            // The code is the one sent by the forgot-password request. Cognito checks it together
            // with the new password.
            mCognitoUser.confirmPassword(code, newPassword, forgotPasswordHandler);
        } catch (Exception e) {
            forgotPasswordHandler.onFailure(e);
        }
    }

    public void getDeatails(GetDetailsHandler handler) {
        try {
            mCognitoUser.getDetails(handler);
        } catch (Exception e) {
            handler.onFailure(e);
        }
    }

    public void refreshSession(final AuthenticationHandler handler) {
        // Unlike authenticateUser, no credentials are supplied here, so this relies on a session
        // that is still valid or can be refreshed.
        mCognitoUser.getSession(new SimpleAuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession userSession, CognitoDevice device) {
                super.onSuccess(userSession, device);

                final String token = userSession.getIdToken().getJWTToken();
                mPreferences.edit().putString(USER_ID_TOKEN, token).apply();
                if (mTokenListener != null) {
                    mTokenListener.onTokenChange(token);
                }

                handler.onSuccess(userSession, device);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                handler.onFailure(exception);
            }
        });
    }

    public void logOut(Context context) {
        // Clearing the file removes both the cached email and the token, so the next instance
        // built from it starts with no user.
        mPreferences.edit().clear().apply();
        if (mCognitoUser != null) {
            mCognitoUser.signOut();
        }
        mCognitoUser = null;

        // Rebuilds the pool so it uses the server currently selected in preferences.
        initUserPool(context);
    }

    public void resetAWSServers(Context context) {
        // Unlike logOut, the cached email and token are kept. Only the user object is dropped, and
        // the pool is rebuilt for the current server.
        mCognitoUser = null;
        initUserPool(context);
    }

    // ==========================================================================
    // Private Methods
    private String getUserId() {
        String email = mPreferences.getString(USER_EMAIL, null);
        if (email != null) {
            return getUserID(email);
        }
        return null;
    }

    private void initUserPool(Context context) {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(context);
        String[] serverValues = context.getResources().getStringArray(R.array.authority_values);
        String poolId;
        String clientid;
        String appSecret;
        // Only the first entry of authority_values selects the production credentials. Any other
        // server value uses stage.
        if (preferencesHelper.getServer().equals(serverValues[0])) { // production
            poolId = Base64Utils.decodeString(context, R.string.aws_production_user_pool_id);
            clientid = Base64Utils.decodeString(context, R.string.aws_production_user_pool_app_client_id);
            appSecret = Base64Utils.decodeString(context, R.string.aws_production_user_pool_client_secret);
            mLoglnKey = Base64Utils.decodeString(context, R.string.aws_production_email_login_key);
        } else { // stage
            poolId = Base64Utils.decodeString(context, R.string.aws_stage_user_pool_id);
            clientid = Base64Utils.decodeString(context, R.string.aws_stage_user_pool_app_client_id);
            appSecret = Base64Utils.decodeString(context, R.string.aws_stage_user_pool_app_client_secret);
            mLoglnKey = Base64Utils.decodeString(context, R.string.aws_stage_email_login_key);
        }
        // Both credential sets use the same EU_WEST_1 region.
        mCognitoUserPool = new CognitoUserPool(context.getApplicationContext(),
                poolId, clientid, appSecret, new ClientConfiguration(), Regions.EU_WEST_1);


    }

    private static String getUserID(String email) {
        return String.format(Locale.US, "izi@%s", email).toLowerCase();
    }

    // ==========================================================================
    // Inner Classes and Interfaces
    public interface TokenChangeListener {
        void onTokenChange(String token);
    }
}
