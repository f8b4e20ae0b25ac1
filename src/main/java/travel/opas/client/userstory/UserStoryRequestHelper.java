/*
 * Wraps each user story server call in a static method that builds one request with the caller's
 * OpenID token, sends it through the shared Tankers instance and returns the Response captured by
 * a per-call callback. The OrThrow variants run one of these calls and turn a response that is not
 * ok into a UserStoryException carrying the TankerError, so callers can branch on its error code.
 */
package travel.opas.client.userstory;

import android.content.Context;

import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.model.installation.RequestBuilderModelIziPrivate;

public class UserStoryRequestHelper {

    /**
     * Captures the Response delivered to onRequestComplete; getResponse returns null until that
     * happens.
     */
    private static class UserStoryRequestCallback extends RequestCallback {

        private Response mCallbackResponse;

        @Override
        protected void onRequestComplete(Response pResponse) {
            mCallbackResponse = pResponse;
        }

        public Response getResponse() {

            return mCallbackResponse;
        }
    }

    /**
     * Every helper follows the same steps: set the fixed domain and the token, append one
     * operation, ensure Tankers is initialised with the context, run the request, and read what
     * the callback stored by the time initiateRequest returns.
     */
    public static Response getAppContentProvider(Context pContext, String pOpenIDToken) {
        Response lResult = null;
        RequestBuilderModelIziPrivate lBuilder = new RequestBuilderModelIziPrivate(pContext);
        lBuilder.tankerDomain("server.izi.travel");
        lBuilder.setOpenIDToken(pOpenIDToken);
        lBuilder.appendGetAppContentProvider(null, null);

        Tankers lTankers = Tankers.mInstance;
        lTankers.ensureInitialized(pContext);
        UserStoryRequestCallback lCallback = new UserStoryRequestCallback();
        lTankers.initiateRequest(lBuilder.build(pContext), lCallback, false, null);
        // The result is whatever the callback holds once initiateRequest has returned; if
        // onRequestComplete has not run by then, this is null.
        lResult = lCallback.getResponse();

        return lResult;
    }

    /**
     * Same pattern as getAppContentProvider, with the provider name as the only request argument
     * besides the token.
     */
    public static Response createAppContentProvider(Context pContext, String pContentProviderName, String pOpenIDToken) {

        Response lResult = null;
        RequestBuilderModelIziPrivate lBuilder = new RequestBuilderModelIziPrivate(pContext);
        lBuilder.tankerDomain("server.izi.travel");
        lBuilder.setOpenIDToken(pOpenIDToken);
        lBuilder.appendCreateAppContentProvider(pContentProviderName, null, null);

        Tankers lTankers = Tankers.mInstance;
        lTankers.ensureInitialized(pContext);
        UserStoryRequestCallback lCallback = new UserStoryRequestCallback();
        lTankers.initiateRequest(lBuilder.build(pContext), lCallback, false, null);
        lResult = lCallback.getResponse();

        return lResult;
    }

    /**
     * Same pattern; the package id and the language identify the attraction to create.
     */
    public static Response createTouristAttraction(Context pContext, String pPackageId, String pLanguage, String pOpenIDToken) {

        Response lResult = null;
        RequestBuilderModelIziPrivate lBuilder = new RequestBuilderModelIziPrivate(pContext);
        lBuilder.tankerDomain("server.izi.travel");
        lBuilder.setOpenIDToken(pOpenIDToken);
        lBuilder.appendCreateContentProviderTouristAttraction(pPackageId, pLanguage, null, null);


        Tankers lTankers = Tankers.mInstance;
        lTankers.ensureInitialized(pContext);
        UserStoryRequestCallback lCallback = new UserStoryRequestCallback();
        lTankers.initiateRequest(lBuilder.build(pContext), lCallback, false, null);
        lResult = lCallback.getResponse();

        return lResult;
    }

    /**
     * Same pattern; the package id names the tourist attraction to delete.
     */
    public static Response deleteTouristAttraction(Context pContext, String pPackageId, String pOpenIDToken) {
        Response lResult = null;
        RequestBuilderModelIziPrivate lBuilder = new RequestBuilderModelIziPrivate(pContext);
        lBuilder.tankerDomain("server.izi.travel");
        lBuilder.setOpenIDToken(pOpenIDToken);
        lBuilder.appendDeleteTouristAttraction(pPackageId, null, null);

        Tankers lTankers = Tankers.mInstance;
        lTankers.ensureInitialized(pContext);
        UserStoryRequestCallback lCallback = new UserStoryRequestCallback();
        lTankers.initiateRequest(lBuilder.build(pContext), lCallback, false, null);
        lResult = lCallback.getResponse();

        return lResult;
    }

    /**
     * Queries the creation status of the package's tourist attraction;
     * checkTouristAttractionStatusOrThrow wraps this call.
     */
    public static Response checkTouristAttractionStatus(Context pContext, String pPackageId, String pOpenIDToken) {
        Response lResult = null;
        RequestBuilderModelIziPrivate lBuilder = new RequestBuilderModelIziPrivate(pContext);
        lBuilder.tankerDomain("server.izi.travel");
        lBuilder.setOpenIDToken(pOpenIDToken);
        lBuilder.appendGetTouristAttractionCreationStatus(pPackageId, null, null);

        Tankers lTankers = Tankers.mInstance;
        lTankers.ensureInitialized(pContext);
        UserStoryRequestCallback lCallback = new UserStoryRequestCallback();
        lTankers.initiateRequest(lBuilder.build(pContext), lCallback, false, null);
        lResult = lCallback.getResponse();

        return lResult;
    }

    /**
     * pForceSso is handed to the request builder as a string, unchanged.
     */
    public static Response sendUserSignInInfo(Context pContext, String pForceSso, String pOpenIDToken) {
        Response lResult = null;
        RequestBuilderModelIziPrivate lBuilder = new RequestBuilderModelIziPrivate(pContext);
        lBuilder.tankerDomain("server.izi.travel");
        lBuilder.setOpenIDToken(pOpenIDToken);
        lBuilder.appendSendUserSignInInfo(pForceSso, null, null);

        Tankers lTankers = Tankers.mInstance;
        lTankers.ensureInitialized(pContext);
        UserStoryRequestCallback lCallback = new UserStoryRequestCallback();
        lTankers.initiateRequest(lBuilder.build(pContext), lCallback, false, null);
        lResult = lCallback.getResponse();

        return lResult;
    }

    /**
     * Email and password go into the request exactly as given, together with the language.
     */
    public static Response inviteAppContentProvider(Context pContext, String pLanguage, String pEmail, String pPassword, String pOpenIDToken) {
        Response lResult = null;
        RequestBuilderModelIziPrivate lBuilder = new RequestBuilderModelIziPrivate(pContext);
        lBuilder.tankerDomain("server.izi.travel");
        lBuilder.setOpenIDToken(pOpenIDToken);
        lBuilder.appendInviteAppContentProvider(pLanguage, pEmail, pPassword, null, null);

        Tankers lTankers = Tankers.mInstance;
        lTankers.ensureInitialized(pContext);
        UserStoryRequestCallback lCallback = new UserStoryRequestCallback();
        lTankers.initiateRequest(lBuilder.build(pContext), lCallback, false, null);
        lResult = lCallback.getResponse();

        return lResult;
    }

    /**
     * A response that is not ok is converted to a UserStoryException holding its TankerError; an
     * ok response is returned as is.
     */
    public static Response checkTouristAttractionStatusOrThrow(Context pContext, String pPackageId, String pOpenIDToken) throws UserStoryException {
        Response lResult = null;

        lResult = checkTouristAttractionStatus(pContext, pPackageId, pOpenIDToken);
        if (!lResult.isOk()) {
            TankerError lError = lResult.getError();
            throw new UserStoryException(lError);
        }

        return lResult;
    }

    /**
     * The user story id is sent as the package id of the tourist attraction to delete, with the
     * same rule of turning a response that is not ok into an exception.
     */
    public static Response deleteTouristAttractionOrThrow(Context pContext, String pUserStoryId, String pOpenIDToken) throws UserStoryException {
        Response lResult = null;

        lResult = deleteTouristAttraction(pContext, pUserStoryId, pOpenIDToken);
        if (!lResult.isOk()) {
            TankerError lError = lResult.getError();
            throw new UserStoryException(lError);
        }

        return lResult;
    }

    /**
     * Checked exception that keeps the TankerError of a failed request: its message is the error
     * message, and getErrorCode reads the error's code.
     */
    public static class UserStoryException extends Exception {
        private final TankerError mTankerError;

        public UserStoryException(TankerError pTankerError) {
            // The TankerError must be non-null, since its message is read in the super call.
            super(pTankerError.getErrorMessage());
            mTankerError = pTankerError;
        }

        public int getErrorCode() {
            return mTankerError.getErrorCode();
        }

        public TankerError getTankerError() {
            return mTankerError;
        }
    }
}
