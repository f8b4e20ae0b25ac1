package org.tellevik.framework.data.appcontentprovider;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.pump.APumpGroup;

/**
 * Chains two canisters: the user token first, then the content provider request that uses that
 * token. Listeners get only the final data or an error from either step.
 */
class AppUserContentProviderPumpGroup extends APumpGroup<IDataRoot, AppUserContentProviderError> {
    private static final String EXTRA_USER_TOKEN    = AppUserContentProviderPumpGroup.class.getName() + "#EXTRA_USER_TOKEN";
    private static final String EXTRA_USER_CONTENT_PROVIDER = AppUserContentProviderPumpGroup.class.getName() + "#EXTRA_USER_CONTENT_PROVIDER";

    private AppUserTokenCanister mUserTokenCanister;
    private AppContentProviderCanister mContentProviderCanister;

    AppUserContentProviderPumpGroup(String tag, String parentTag, Bundle bundle) {
        super(tag, parentTag);

        List<ICanister> canisterList = new ArrayList<>();
        mUserTokenCanister = new AppUserTokenCanister(
                CANISTER_TAG_APP_USER_TOKEN,
                parentTag,
                bundle != null ? bundle.getBundle(EXTRA_USER_TOKEN) : null);
        canisterList.add(mUserTokenCanister);

        mContentProviderCanister = new AppContentProviderCanister(
                CANISTER_TAG_APP_CONTENT_PROVIDER,
                parentTag,
                bundle != null ? bundle.getBundle(EXTRA_USER_CONTENT_PROVIDER) : null);
        canisterList.add(mContentProviderCanister);

        // The saved bundle is passed so the base group can restore each child canister's state.
        super.setCanisterList(canisterList, bundle);
    }

    @Override
    protected void onAllCanistersRestored(List<ICanister> canisterList) {

    }

    @Override
    protected void onSingleCanisterUpdated(ICanister canister, Bundle requestBundle) {

    }

    @Override
    protected void onSingleCanisterLoading(ICanister canister, boolean isLoading, Bundle requestBundle) {
        // Only the start of loading is forwarded. The end is reported once, when the chain
        // finishes with data or an error.
        if (isLoading) {
            notifyOnLoading(true, requestBundle);
        }
    }

    @Override
    protected void onSingleCanisterUpdatedInternal(ICanister singleCanister, Bundle requestBundle) {
        // Child callbacks that arrive after destroy are ignored.
        if (isDestroyed()) return;

        switch (singleCanister.getTag()) {
            case CANISTER_TAG_APP_USER_TOKEN: {

                if (mUserTokenCanister.hasError()) {
                    // Clears the previous token from the content provider pump.
                    mContentProviderCanister.setOpenIDToken(null);

                    notifyOnLoading(false, requestBundle);
                    notifyOnError(mUserTokenCanister.getError(), requestBundle);
                } else {
                    AppUserTokenData userTokenData = mUserTokenCanister.getData();
                    // A successful token starts the content provider request at once, and loading
                    // stays on.
                    mContentProviderCanister.setOpenIDToken(userTokenData.getUserToken());
                    mContentProviderCanister.request(requestBundle);
                }

                break;
            }

            case CANISTER_TAG_APP_CONTENT_PROVIDER: {

                if (mContentProviderCanister.hasError()) {
                    MTGObjectExError err = mContentProviderCanister.getError();
                    // The retry happens at most once per group request, because the invalidate
                    // flag stays true until the next request resets it.
                    if (err.getErrorSource() == 7 &&
                            err.getTankerError().getErrorCode() == 9 &&
                            !mUserTokenCanister.getInvalidateToken()) {
                        // Backend doesn't recognize the user, try another attempt with invalidated token
                        mUserTokenCanister.setInvalidateToken(true);
                        mUserTokenCanister.request(requestBundle);
                    } else {
                        // Any other error, or a repeat failure after the retry, ends loading and
                        // is wrapped as ERROR_FROM_LIBRARY.
                        notifyOnLoading(false, requestBundle);
                        notifyOnError(new AppUserContentProviderError(err), requestBundle);
                    }
                } else {
                    notifyOnLoading(false, requestBundle);
                    notifyOnUpdate(mContentProviderCanister.getData(), requestBundle);
                }

                break;
            }
        }
    }

    @Override
    public void request(Bundle requestBundle) {
        super.request(requestBundle);

        // Reset here so each new request gets one fresh retry with an invalidated token.
        mUserTokenCanister.setInvalidateToken(false);
        mUserTokenCanister.request(requestBundle);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBundle(EXTRA_USER_TOKEN, mUserTokenCanister.toBundle());
        bundle.putBundle(EXTRA_USER_CONTENT_PROVIDER, mContentProviderCanister.toBundle());
        return bundle;
    }

    // region Constants
    private static final String CANISTER_TAG_APP_USER_TOKEN        = "CANISTER_TAG_APP_USER_TOKEN";
    private static final String CANISTER_TAG_APP_CONTENT_PROVIDER  = "CANISTER_TAG_APP_CONTENT_PROVIDER";
    // endregion
}
