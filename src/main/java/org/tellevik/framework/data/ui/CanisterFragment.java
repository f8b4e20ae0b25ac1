package org.tellevik.framework.data.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.tellevik.framework.data.CanisterManager;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.pump.ILoaderManagerProvider;

import travel.opas.client.app.OpasApplication;
import travel.opas.client.base.IFragmentLifecycleExtension;
import travel.opas.client.util.Log;

/**
 * A fragment which is able to control a work of the canister.
 */
public class CanisterFragment extends Fragment implements ICanisterFragment, ICanisterFragmentClient, ILoaderManagerProvider {

    private static final String LOG_TAG = CanisterFragment.class.getSimpleName();

    // The flag to add the canister by a derived class once
    private boolean mAddCanister = true;

    // The flag to add the listeners to the canisters of the child canister fragments by a derived class once
    private boolean mAddListeners = true;

    // The canister manager of the fragment, the manager lifecycle equals the fragment one is
    private CanisterManager mCanisterManager;

    // The flag of the fragment's lifecycle state, true if it's in the onStart() state, otherwise false
    private boolean mIsStarted = false;

    // The list of non-ready canisters
    private HashSet<String> mNotReadyList = new HashSet<String>();

    // The canisters added to the manager, which the requestable and invalidatable calls go to
    private final List<ICanister> mCanisters = new ArrayList<ICanister>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(LOG_TAG, "onCreate() called");

        // The manager is created once per instance. Because the fragment is retained, the manager
        // outlives activity recreation. Its context is attached in onActivityCreated() and
        // detached in onDetach().
        mCanisterManager = new CanisterManager(getClass().getSimpleName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Add the canister: Derived class add its canisters in the function

        // Add all canister fragments to the current fragment: Find for fragments, if the fragment does not exist add the corresponding fragments to the current fragment.

        super.onActivityCreated(savedInstanceState);

        Log.v(LOG_TAG, "onActivityCreated() called");

        // The context is attached on every onActivityCreated(), including after a retained
        // instance is recreated. This happens before canisters are added or any client is
        // notified.
        mCanisterManager.attachContext(getActivity());

        // Add canisters the first creation, further just reattach to the current activity

        if (mAddCanister) {
            // The flag is cleared before onAddCanister() so isReady() holds from here on. For a
            // retained instance this block runs only the first time, so canisters are never
            // registered twice.
            mAddCanister = false;

            onAddCanister(savedInstanceState);
        }

        // Notify the activity or the parent fragment that the current fragment is ready

        FragmentActivity activity = getActivity();
        // The activity and the target fragment are notified separately. If both are clients, both
        // receive the readiness report.
        if (activity instanceof ICanisterFragmentClient) {
            Log.v(LOG_TAG, "Notify canister client activity about this fragment ready");
            ((ICanisterFragmentClient) activity).onCanisterFragmentReady(this, getTag());
        }

        ICanisterFragmentClient targetFragment = (ICanisterFragmentClient) getTargetFragment();
        if (targetFragment != null) {
            Log.v(LOG_TAG, "Notify canister client fragment about this fragment ready");
            targetFragment.onCanisterFragmentReady(this, getTag());
            // The target is cleared after notifying it. A later onActivityCreated() of this
            // retained instance then does not report to the same client again, and no reference to
            // it is kept.
            setTargetFragment(null, 0);
        }

        String[] canisterFragmentTags = getCanisterFragmentTags();
        if (canisterFragmentTags != null) {
            FragmentManager fragmentManager = getFragmentManager();

            // Add tags to the list of non-ready canisters
            for (String canisterFragmentTag : canisterFragmentTags) {
                // All tags go into the set before any callback, so the first ready child cannot
                // empty it early.
                mNotReadyList.add(canisterFragmentTag);
            }

            Log.v(LOG_TAG, "Looking for fragments " + Arrays.toString(canisterFragmentTags));

            for (String canisterFragmentTag : canisterFragmentTags) {
                ICanisterFragment canisterFragment = (ICanisterFragment) fragmentManager.findFragmentByTag(canisterFragmentTag);
                if (canisterFragment != null) {

                    Log.v(LOG_TAG, "Canister fragment %s exists", canisterFragmentTag);

                    // The canister fragment already created
                    if (canisterFragment.isReady()) {

                        Log.v(LOG_TAG, "Canister fragment %s is ready", canisterFragmentTag);

                        // The canisterFragment's onActivityCreated() has been executed already
                        onCanisterFragmentReady(canisterFragment, canisterFragmentTag);

                    } else {

                        Log.v(LOG_TAG, "Canister fragment %s is not ready, wait for the onActivityCreated() executed", canisterFragmentTag);

                        // The canisterFragment's onActivityCreated() hasn't yet been executed

                        // The proper return to the current fragment from the canisterFragment has to be assure
                        canisterFragment.setTargetFragment(this, 0);
                    }

                } else {

                    Log.v(LOG_TAG, "Canister fragment %s has to be created", canisterFragmentTag);

                    canisterFragment = createCanisterFragment(canisterFragmentTag);
                    if (canisterFragment != null) {

                        // The auto-recycling of the canister data has to be forbidden
                        canisterFragment.setFragmentAsRetain();

                        // The proper return to the current fragment from the canisterFragment has to be assure
                        canisterFragment.setTargetFragment(this, 0);

                        // The canisterFragment will call when it ready to the onCanisterFragmentReady()
                        // The canisterFragment will be ready when it called the onActivityCreated()
                        fragmentManager.beginTransaction().add((Fragment) canisterFragment, canisterFragmentTag).commit();

                    } else {
                        // A null fragment for a listed tag would keep that tag in the not-ready
                        // set forever, so it is treated as fatal.
                        throw new RuntimeException("Fragnment is not created");
                    }
                }
            }
        }
    }

    /**
     * This is true once onActivityCreated() has run onAddCanister(). It stays true for the life of
     * the instance, including across retained recreation.
     */
    @Override
    public boolean isReady() {
        // The fragment is ready from the finishing of the onActivityCreated()
        // The flag means whether the fragment has added its canisters
        return !mAddCanister;
    }

    @Override
    public void onCanisterFragmentReady(ICanisterFragment canisterFragment, String tag) {
        //  Check whether all canisters are ready, if yes - a derived class can add its listener on canisters data
        if (mAddListeners) {
            Log.v(LOG_TAG, "Fragment %s is ready", tag);

            mNotReadyList.remove(tag);
            // Example: with tags {"a", "b"}, only the second report empties the set, so
            // onAddCanisterFragmentListeners() runs once.
            if (mNotReadyList.isEmpty()) {
                Log.v(LOG_TAG, "All fragments connected, add listeners");

                // All canister fragments are ready
                mAddListeners = false;

                // All fragments are ready, a derived class can listen all events from the canisters as usual
                onAddCanisterFragmentListeners();
            }
        }
    }

    @Override
    public void destroyCanisterFragments() {
        // Completely remove the canister's sub-fragments
        Log.v(LOG_TAG, "Destroy canister fragments");
        String[] canisterFragmentTags = getCanisterFragmentTags();
        if (canisterFragmentTags != null) {
            FragmentManager fragmentManager = getFragmentManager();

            for (String canisterFragmentTag : canisterFragmentTags) {

                Log.v(LOG_TAG, "Destroy canister fragment %s", canisterFragmentTag);

                Fragment canisterFragment = fragmentManager.findFragmentByTag(canisterFragmentTag);
                if (canisterFragment != null) {
                    fragmentManager.beginTransaction().remove(canisterFragment).commit();
                } else {
                    Log.e(LOG_TAG, "Fragment with the tag=%s not found", canisterFragmentTag);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.v(LOG_TAG, "onPause() called");

        // Persistenting of the canisters' data at every pausing
        mCanisterManager.savePersistentData();
    }

    @Override
    public void onStart() {
        // The flag is set before the manager and the superclass start. Canisters added from then
        // on receive onUiStart() directly from addCanister().
        mIsStarted = true;

        mCanisterManager.onUIStart();

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The flag is cleared before the manager stops, so canisters added afterwards are not
        // started.
        mIsStarted = false;

        mCanisterManager.onUIStop();
    }

    @Override
    public void onActivityPostResume() {
        // Notify the all canister fragments that the parent activity / fragment is ready to reconnect itself

        String[] canisterFragmentTags = getCanisterFragmentTags();
        if (canisterFragmentTags != null) {
            FragmentManager fragmentManager = getFragmentManager();

            for (String canisterFragmentTag : canisterFragmentTags) {
                IFragmentLifecycleExtension canisterFragment = (ICanisterFragment) fragmentManager.findFragmentByTag(canisterFragmentTag);
                if (canisterFragment != null) {
                    canisterFragment.onActivityPostResume();
                } else {
                    Log.e(LOG_TAG, "Canister fragment %s not found, on post resume failed", canisterFragmentTag);
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v(LOG_TAG, "onDestroy() called");

        // Clear instance of the canister manager
        mCanisterManager.destroy();
        OpasApplication.watchRef(getActivity(), this);
    }

    @Override
    public void onDetach() {

        // Listeners are removed before detaching, and only if they were added. The reset allows
        // them to be added again after the fragment reattaches.
        if (!mAddListeners) {
            // All listeners have been adding that means the canister fragments are ready and the listeners have to be removed from the canister fragment
            onRemoveCanisterFragmentListeners();
            mAddListeners = true;
        }

        super.onDetach();

        Log.v(LOG_TAG, "onDetach() called");

        // Detach context from the canister manager
        mCanisterManager.detachContext();
    }

    @Override
    public LoaderManager getLoaderManagerImpl() {
        return LoaderManager.getInstance(this);
    }

    /**
     * True while any of the fragment's canisters is loading.
     */
    public boolean isRequestInProgress() {
        for (ICanister canister : mCanisters) {
            if (canister.isRequestInProgress()) {
                return true;
            }
        }
        return false;
    }

    public void cancelRequest() {
        for (ICanister canister : mCanisters) {
            canister.cancelRequest();
        }
    }

    /**
     * True when none of the fragment's canisters holds data.
     */
    public boolean isInvalidated() {
        for (ICanister canister : mCanisters) {
            if (!canister.isInvalidated()) {
                return false;
            }
        }
        return true;
    }

    public void invalidate(Bundle bundle) {
        for (ICanister canister : mCanisters) {
            canister.invalidate(bundle);
        }
    }

    /**
     * Registers the canister inside of the canister manager.
     *
     * @param canister The canister instance which will be managed by the canister manager
     */
    public void addCanister(ICanister canister) {
        mCanisters.add(canister);
        mCanisterManager.addCanister(canister);
        // A canister added while started has missed the earlier mCanisterManager.onUIStart() call,
        // so it is told directly here.
        if (mIsStarted) {
            canister.onUiStart();
        }
    }

    /**
     * Adds the listener to the canister.
     *
     * @param canister The canister will be listened
     * @param listener    The listener of the canister
     */
    public void addCanisterListener(ICanister canister, ICanisterListener listener) {
        mCanisterManager.addCanisterListener(canister, listener);
    }

    /**
     * Removes the listener from the canister.
     *
     * @param canister The canister will no longer be listened
     * @param listener    The listener of the canister
     */
    public void removeCanisterListener(ICanister canister, ICanisterListener listener) {
        mCanisterManager.removeCanisterListener(canister, listener);
    }

    @Override
    public boolean addCanisterListener(String canisterTag, ICanisterListener listener) {
        // Listeners are refused until onAddCanister() has run. A false return tells the caller
        // that the canister is not registered yet or that the tag is unknown.
        if (!mAddCanister) {
            ICanister resultCanister = mCanisterManager.findCanister(canisterTag);
            if (resultCanister != null) {
                addCanisterListener(resultCanister, listener);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean removeCanisterListener(String canisterTag, ICanisterListener listener) {
        // Removal has no readiness check; it only needs the canister to be found by its tag.
        ICanister resultCanister = mCanisterManager.findCanister(canisterTag);
        if (resultCanister != null) {
            removeCanisterListener(resultCanister, listener);
            return true;
        }

        return false;
    }

    @Override
    public void setFragmentAsRetain() {
        // Retaining keeps the canister manager and its canisters across configuration changes.
        // onCreate() and onDestroy() then run once for the instance, not once per activity.
        setRetainInstance(true);
    }

    @Override
    public ICanister findCanister(String canisterTag) {
        return mCanisterManager.findCanister(canisterTag);
    }

    // Derived class implements this method to form the list of canisters which it uses
    protected void onAddCanister(Bundle savedInstanceState) {
    }

    /**
     * Creates the canister fragment by its tag.
     *
     * @param tag The canister fragment tag
     * @return The canister fragment instance
     */
    protected ICanisterFragment createCanisterFragment(String tag) {
        return null;
    }

    /**
     * Returns the tags of canister fragments which are required by this fragment to work.
     *
     * @return The tag list
     */
    protected String[] getCanisterFragmentTags() {
        // The null default means there are no child canister fragments. onActivityCreated() then
        // skips that phase, and onAddCanisterFragmentListeners() is never called.
        return null;
    }

    /**
     * Adds the listeners to the canister fragments.
     */
    protected void onAddCanisterFragmentListeners() {
    }

    /**
     * Removes the listeners from the canister fragments.
     */
    protected void onRemoveCanisterFragmentListeners() {
    }
}
