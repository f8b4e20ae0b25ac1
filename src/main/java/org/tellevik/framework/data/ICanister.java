package org.tellevik.framework.data;

import android.content.Context;

/**
 * It was assumed that data canisters should only have two data states: invalidated (no data), or valid data.
 *
 */
public interface ICanister extends IRequestable, Invalidatable {

    /**
     * Get a unique tag for this canister
     */
    String getTag();

    /**
     * Attach a context for this canister's life
     * Must be called when canister is added to canister manager.
     */
    void attachContext(Context context);

    /**
     * Manually detach a context from this canister's life
     * Must be called when canister is removed from the canister manager or the manager's context is detached
     */
    void detachContext();

    /**
     * SimpleCanisterListener keeps the token passed to onCanisterUpdated, which its getToken then
     * returns.
     */
    long getToken();

    boolean isLoading();

    /**
     * Return true if the canister has data
     */
    boolean hasData();

    /**
     * Return true if the error was occurred when we requested this content
     */
    boolean hasError();

    /**
     * Attach any listeners/observers of this canister
     */
    void attachListener(ICanisterListener observer);

    /**
     * Detach a specific listener. This listener will not be notified about canister state change
     */
    void detachListener(ICanisterListener observer);

    /**
     * UIStart functionality to control the canister content (Start loading in UI thread for example).
     */
    void onUiStart();

    /**
     * A data can use this "onStop" to do some actions (For example cancel request)
     */
    void onUiStop();

    /**
     * Called when the canister handling is finished. Detach all part depending on UI Thread
     */
    public void onDestroy();

    /**
     * A data must store a persistent data to a cache or something
     */
    public void savePersistentData();

    /**
     * A simple dependency builder to simply add dependent canisters to each other in order to hook canister listeners easily
     *
     */
    public interface DependencyBuilder {

        /**
         * Finish building dependency
         */
        public void commit();
    }
}
