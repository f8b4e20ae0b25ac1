package org.tellevik.framework.data.pump;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;

/**
 * Base pump implementation that operates on a group of canisters
 *
 * @param <D>
 * @param <E>
 */
public abstract class APumpGroup<D, E> extends APump<D, E> {
    private static final String LOG_TAG = "APumpGroup";
    /**
     * Tags still awaiting an update. A non-empty set means loading tracking is on.
     */
    private HashSet<String> mPendingUpdateSet = new HashSet<>();
    /**
     * Null until setCanisterList runs. The methods that iterate it require that call first.
     */
    private ArrayList<CanisterEntity> mCanisterList;

    /**
     * Constructor
     * @param canisterTag
     * @param owner
     */
    public APumpGroup(String canisterTag, String owner) {
        super(canisterTag, owner);
    }

    /**
     * Abstract callback indicating that all specified canisters has been restored
     *
     * @param list list of restores canisters
     */
    protected abstract void onAllCanistersRestored(List<ICanister> list);

    /**
     * Callback indicating single canister invalidation, triggered by the canister entity
     * once the canister has been set
     *
     * @param canister     invalidated canister
     * @param bundle bundle instance passed with the invalidation
     */
    protected void onSingleCanisterInvalidate(ICanister canister, Bundle bundle) {

    }

    /**
     * Callback indicating single canister loading state change, triggered by the canister entity
     *
     * @param canister  loading canister
     * @param isLoading flag indicating loading state
     * @param args      bundle instance passed with the loading state
     */
    protected void onSingleCanisterLoading(ICanister canister, boolean isLoading, Bundle args) {

    }

    /**
     * Abstract callback indicating single canister update, called when loading tracking is off
     * or the canister is not found in the tracking set
     *
     * @param canister updated canister
     * @param bundle   bundle instance passed with the update
     */
    protected abstract void onSingleCanisterUpdated(ICanister canister, Bundle bundle);

    /**
     * Initializes canisters list to be listened by pump
     *
     * @param list list of canisters
     * @param args
     */
    protected void setCanisterList(List<ICanister> list, Bundle args) {
        ensureNotDestroyed("setCanisterList");
        // The list can be set only once per instance.
        if (mCanisterList != null) {
            throw new RuntimeException("Canisters already defined, the reinitialization is not supported");
        }
        mCanisterList = new ArrayList<>(list.size());
        for (ICanister canister : list) {
            CanisterEntity entity = new CanisterEntity();
            entity.setCanister(canister);
            mCanisterList.add(entity);
        }

        // Non-null args are taken as a restore, and only then is onAllCanistersRestored called.
        if (args != null) {
            onAllCanistersRestored(list);
        }
    }

    /**
     * Internal single canister update callback
     *
     * @param canister updated canister
     * @param bundle   bundle instance passed with the update
     */
    protected void onSingleCanisterUpdatedInternal(ICanister canister, Bundle bundle) {
        debugLog(LOG_TAG, "On single canister update, canister=%s", canister.getTag());
        if (isDestroyed()) {
            warningLog(LOG_TAG, "On single canister update failed since the instance is destroyed");
            return;
        }
        // While tracking, an update for a tracked tag only removes that tag. Untracked tags are
        // still reported one by one.
        if (!mPendingUpdateSet.isEmpty()) {
            boolean canisterRemoved = mPendingUpdateSet.remove(canister.getTag());
            if (!canisterRemoved) {
                warningLog(LOG_TAG, "Canister %s update complete but the canister instance is not found " +
                        "in the loading set, notifying on update anyway", canister.getTag());
                // A null bundle is replaced by an empty one, so subclasses never receive null
                // here.
                onSingleCanisterUpdated(canister, bundle == null ? new Bundle() : bundle);
                return;
            }
            // The last tracked tag triggers the group callback with that update's bundle. For
            // example, with tracking {"a","b"}, an update to a reports nothing and an update to b
            // calls onAllCanistersUpdated.
            if (mPendingUpdateSet.isEmpty()) {
                debugLog(LOG_TAG, "All canisters defined for updating have done");
                onAllCanistersUpdated(bundle == null ? new Bundle() : bundle);
            }
        } else {
            onSingleCanisterUpdated(canister, bundle == null ? new Bundle() : bundle);
        }
    }

    /**
     * Default callback for all loading canisters received
     *
     * @param args bundle instance passed with the last update
     */
    protected void onAllCanistersUpdated(Bundle args) {
        notifyOnLoading(false, null);
    }

    /**
     * Enables loading state tracking for loadable canisters
     *
     * @param tagArray loadable canisters identifier array
     * @param args
     */
    protected void startLoadingTracking(String[] tagArray, Bundle args) {
        ensureNotDestroyed("startLoadingTracking");
        verboseLog(LOG_TAG, "Start loading tracking called");
        // Any previous tracking is replaced and duplicate tags collapse. An empty array still
        // sends loading=true, but tracking stays off.
        mPendingUpdateSet.clear();
        Collections.addAll(mPendingUpdateSet, tagArray);
        notifyOnLoading(true, args);
    }

    /**
     * Adds a canister tag to be tracked
     *
     * @param tag
     */
    protected void addLoadingTrackingCanisterTag(String tag) {
        ensureNotDestroyed("addLoadingTrackingCanisterTag");
        // This only extends an active tracking set and cannot start tracking.
        if (isLoadingTracking()) {
            mPendingUpdateSet.add(tag);
        } else {
            errorLog(LOG_TAG, "Adding of the canister tag %s to the tracking set failed since the tracking is off", tag);
        }
    }

    /**
     * Stops loading tracking
     */
    protected void stopLoadingTracking() {
        ensureNotDestroyed("stopLoadingTracking");
        if (isLoadingTracking()) {
            debugLog(LOG_TAG, "Stop loading tracking called");
            mPendingUpdateSet.clear();
            notifyOnLoading(false, null);
        }
    }

    /**
     * Flag indicates whether loading state tracking is enabled
     *
     * @return
     */
    protected boolean isLoadingTracking() {
        // Tracking switches off by itself once the last tracked tag has reported.
        return !mPendingUpdateSet.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void request(Bundle args) {
        debugLog(LOG_TAG, "Loading called");
        ensureNotDestroyed("load");

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelRequest() {
        ensureNotDestroyed("cancel");
    }

    /**
     * Finds entity by the entity tag
     *
     * @param entityTag
     * @return
     */
    protected CanisterEntity findEntity(String entityTag) {
        for (CanisterEntity entity : mCanisterList) {
            // The first matching entity wins. A null or unknown tag gives null.
            if (entity.getTag().equals(entityTag)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Finds canister entity by the entity tag
     *
     * @param entityTag
     * @return
     */
    public ICanister findCanister(String entityTag) {
        CanisterEntity entity = findEntity(entityTag);
        return entity != null ? entity.getCanister() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attachContext(Context context) {
        for (CanisterEntity entity : mCanisterList) {
            entity.getCanister().attachContext(context);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void detachContext() {
        for (CanisterEntity entity : mCanisterList) {
            entity.getCanister().detachContext();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUiStop() {
        super.onUiStop();
        for (CanisterEntity entity : mCanisterList) {
            entity.getCanister().onUiStop();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUiStart() {
        // Canisters start before the pump marks itself started, which mirrors the reverse order in
        // onUiStop.
        for (CanisterEntity entity : mCanisterList) {
            entity.getCanister().onUiStart();
        }
        super.onUiStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // The pump is torn down and marked destroyed first. Canister callbacks fired during their
        // own onDestroy then hit the destroyed check.
        super.onDestroy();
        for (CanisterEntity entity : mCanisterList) {
            entity.getCanister().onDestroy();
        }
    }

    /**
     * Canister listener implementation tied with certain canister by means of the unique identifier
     */
    protected class CanisterEntity implements ICanisterListener {
        private ICanister mCanister;
        private String mTag;
        private long mToken = 0;
        private boolean mInitialized;
        private boolean mIsLoading;

        /**
         * @param canister
         */
        void setCanister(ICanister canister) {
            mTag = canister.getTag();
            mCanister = canister;
            // Invalidate and update callbacks made synchronously during attach are ignored,
            // because mInitialized is set only after it.
            mCanister.attachListener(this);
            mInitialized = true;
        }

        /**
         * @return tag of the internal canister
         */
        public String getTag() {
            // Reads the tag from the canister itself, not the stored mTag.
            return mCanister.getTag();
        }

        /**
         * @return internal canister instance
         */
        public ICanister getCanister() {
            return mCanister;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getToken() {
            return mToken;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCanisterLoading(ICanister canister, boolean loading, Bundle args) {
            mIsLoading = loading;
            onSingleCanisterLoading(canister, loading, args);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCanisterInvalidated(ICanister canister, Bundle args) {
            if (!mInitialized) {
                return;
            }
            onSingleCanisterInvalidate(canister, args);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCanisterUpdated(ICanister canister, long notificationToken, Bundle args) {
            // The token is recorded even when the update is otherwise ignored.
            mToken = notificationToken;
            if (!mInitialized) {
                return;
            }
            onSingleCanisterUpdatedInternal(canister, args);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onAttachedToCanister(ICanister canister) {

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDetachFromCanister(ICanister canister) {

        }
    }

}
