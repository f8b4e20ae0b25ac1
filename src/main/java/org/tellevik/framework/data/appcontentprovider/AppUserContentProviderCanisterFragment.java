package org.tellevik.framework.data.appcontentprovider;

import android.os.Bundle;

import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.IRequestable;
import org.tellevik.framework.data.ui.CanisterFragment;

/**
 * Holds the user content provider canister, forwards requests to it and saves its state across
 * recreation.
 */
public class AppUserContentProviderCanisterFragment extends CanisterFragment implements IRequestable {
    private AppUserContentProviderCanister mCanister;

    /**
     * Creates the fragment that loads the content provider of the current user.
     *
     * @param requestBundle Bundle passed to the canister request once the canister is added.
     * @return An instance of {@link AppUserContentProviderCanisterFragment} fragment initialized
     * with the provided request bundle.
     */
    public static AppUserContentProviderCanisterFragment getInstance(Bundle requestBundle) {
        AppUserContentProviderCanisterFragment fragment = new AppUserContentProviderCanisterFragment();

        Bundle args = new Bundle();
        args.putBundle(AppUserContentProviderCanisterFragment.REQUEST_BUNDLE, requestBundle);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void onAddCanister(Bundle bundle) {
        super.onAddCanister(bundle);

        Bundle arguments = getArguments();
        if (arguments != null) {
            Bundle requestBundle = arguments.getBundle(REQUEST_BUNDLE);
            // Create canister
            mCanister = new AppUserContentProviderCanister(
                    CANISTER_TAG_APP_USER_CONTENT_PROVIDER,
                    "app_user_content_provider_canister_fragment",
                    bundle != null ? bundle.getBundle(EXTRA_CANISTER) : null);
            // Register listener
            addCanister(mCanister);
            // Request data
            if (requestBundle != null) {
                // This comes after addCanister, so the registered listener receives the loading
                // and result callbacks.
                request(requestBundle);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Relies on onAddCanister having created mCanister.
        outState.putBundle(EXTRA_CANISTER, mCanister.toBundle());
    }

    @Override
    public void request(Bundle requestBundle) {
        // A local copy keeps the null check and the call on the same reference.
        Canister canister = mCanister;
        if (canister != null) {
            canister.request(requestBundle);
        }
    }

    @Override
    public boolean isRequestInProgress() {
        Canister canister = mCanister;
        return canister != null && canister.isRequestInProgress();
    }

    // region Constants
    private static final String CANISTER_TAG_APP_USER_CONTENT_PROVIDER = "AppUserContentProviderCanisterFragment#CANISTER_TAG_APP_USER_CONTENT_PROVIDER";

    public static final  String REQUEST_BUNDLE = "AppUserContentProviderCanisterFragment#REQUEST_BUNDLE";
    private static final String EXTRA_CANISTER = "AppUserContentProviderCanisterFragment#EXTRA_CANISTER";
    // endregion
}
