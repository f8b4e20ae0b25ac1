package org.tellevik.framework.data.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;
import java.util.HashSet;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;

import travel.opas.client.app.OpasApplication;
import travel.opas.client.base.IFragmentLifecycleExtension;
import travel.opas.client.ui.base.fragment.ProgressFragment;
import travel.opas.client.util.Log;

/**
 * The abstract class of a fragment which is able to host the canister fragments.
 */
public abstract class ACanisterClientProgressFragment extends ProgressFragment implements ICanisterFragmentClient, IFragmentLifecycleExtension {

    private static final String LOG_TAG = ACanisterClientProgressFragment.class.getSimpleName();

    // The flag which contains a state of the canister listener adding when the canister fragments not ready
    private boolean mAddListeners = true;

    // The list of non-ready canisters
    private HashSet<String> mNotReadyList = new HashSet<String>();

    /**
     * Every required tag is marked not-ready first. Then each canister fragment is either reused
     * or created. Ready ones report back at once, and the others report through the target
     * fragment when their own onActivityCreated() runs. Listeners are added only after the last
     * tag has reported.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Find for listener fragments, if the fragment does not exist add corresponding fragments to activity

        super.onActivityCreated(savedInstanceState);

        FragmentManager fragmentManager = getFragmentManager();

        String[] canisterFragmentTags = getCanisterFragmentTags();
        if (canisterFragmentTags != null) {

            // Add tags to the list of non-ready canisters
            for (String canisterFragmentTag : canisterFragmentTags) {
                // All tags must be in the set before any readiness callback. Otherwise the first
                // ready fragment could empty the set and trigger onAddCanisterListeners() while
                // others are still pending.
                mNotReadyList.add(canisterFragmentTag);
            }

            Log.d(LOG_TAG, "Looking for fragments " + Arrays.toString(canisterFragmentTags));

            for (String canisterFragmentTag : canisterFragmentTags) {
                ICanisterFragment canisterFragment = (ICanisterFragment) fragmentManager.findFragmentByTag(canisterFragmentTag);
                if (canisterFragment != null) {

                    Log.d(LOG_TAG, "Canister fragment %s exists", canisterFragmentTag);

                    // The canister fragment already created
                    if (canisterFragment.isReady()) {

                        Log.d(LOG_TAG, "Canister fragment %s is ready", canisterFragmentTag);

                        // The canisterFragment's onActivityCreated() has been executed already
                        onCanisterFragmentReady(canisterFragment, canisterFragmentTag);

                    } else {

                        Log.d(LOG_TAG, "Canister fragment %s is not ready, wait for the onActivityCreated() executed", canisterFragmentTag);

                        // The canisterFragment's onActivityCreated() hasn't yet been executed

                        // The proper return to the current fragment from the canisterFragment has to be assure
                        canisterFragment.setTargetFragment(this, 0);
                    }

                } else {

                    Log.d(LOG_TAG, "Canister fragment %s has to be created", canisterFragmentTag);

                    // A null result for a listed tag is fatal because that tag could never leave
                    // the not-ready set, so the listeners would never be added.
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
                        throw new RuntimeException("Fragment is not created");
                    }
                }
            }
        }
    }

    /**
     * Forwards the post-resume hook to every canister fragment. A fragment that is not found is
     * only logged, and the rest are still notified.
     */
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

    /**
     * Once all listeners are added, further readiness reports are ignored until onDestroyView()
     * resets the flag. A repeated report for a tag already removed does not change the set.
     */
    @Override
    public void onCanisterFragmentReady(ICanisterFragment canisterFragment, String tag) {

        //  Check whether all canisters are ready, if yes - a derived class can add its listener on canisters data
        if (mAddListeners) {
            Log.d(LOG_TAG, "Fragment %s is ready", tag);

            mNotReadyList.remove(tag);
            // Example: with tags {"a", "b"}, the report for "a" leaves {"b"}. Only the report for
            // "b" empties the set, and onAddCanisterListeners() then runs exactly once.
            if (mNotReadyList.isEmpty()) {
                Log.d(LOG_TAG, "All fragments connected, add listeners");

                // All canister fragments are ready
                mAddListeners = false;

                // All fragments are ready, a derived class can listen all events from the canisters as usual
                onAddCanisterListeners();
            }
        }
    }

    /**
     * Each removal is committed in its own transaction. A tag whose fragment is not found is
     * logged and skipped, and the remaining fragments are still removed.
     */
    @Override
    public void destroyCanisterFragments() {
        // Completely remove the canister's sub-fragments
        // An action will happen when the canister client is closed
        Log.d(LOG_TAG, "Destroy canister fragments");
        String[] canisterFragmentTags = getCanisterFragmentTags();
        if (canisterFragmentTags != null) {
            FragmentManager fragmentManager = getFragmentManager();

            for (String canisterFragmentTag : canisterFragmentTags) {

                Log.d(LOG_TAG, "Destroy canister fragment", canisterFragmentTag);

                Fragment canisterFragment = fragmentManager.findFragmentByTag(canisterFragmentTag);
                if (canisterFragment != null) {
                    fragmentManager.beginTransaction().remove(canisterFragment).commit();
                } else {
                    Log.e(LOG_TAG, "Fragment with the tag=%s not found", canisterFragmentTag);
                }
            }
        }
    }

    /**
     * Adds a listener to the canister.
     *
     * @param fragmentTag   The canister parent's tag
     * @param canisterTag   The canister tag
     * @param canisterListener The listener for the listening of the canister's events
     */
    protected void addCanisterListener(String fragmentTag, String canisterTag, ICanisterListener canisterListener) {
        // The fragment is looked up by its fragment tag, and the canister is then resolved inside
        // it by the canister tag. A false return leaves the listener unregistered; it is only
        // logged.
        ICanisterFragment canisterFragment = (ICanisterFragment) getFragmentManager().findFragmentByTag(fragmentTag);
        if (canisterFragment != null) {
            if (!canisterFragment.addCanisterListener(canisterTag, canisterListener)) {
                Log.e(LOG_TAG, "Canister listener cannot be added, fragment returned false (canisterTag=%s, listener=%s)",
                    canisterTag, canisterListener);
            }
        } else {
            Log.e(LOG_TAG, "Canister listener cannot be added, fragment %s not found", fragmentTag);
        }
    }

    /**
     * Removes the listener from the canister.
     *
     * @param fragmentTag   The canister parent's tag
     * @param canisterTag   The canister tag
     * @param canisterListener The listener for the listening of the canister's events
     */
    protected void removeCanisterListener(String fragmentTag, String canisterTag, ICanisterListener canisterListener) {
        ICanisterFragment canisterFragment = (ICanisterFragment) getFragmentManager().findFragmentByTag(fragmentTag);
        if (canisterFragment != null) {
            if (!canisterFragment.removeCanisterListener(canisterTag, canisterListener)) {
                Log.e(LOG_TAG, "Canister listener cannot be removed, fragment returned false (canisterTag=%s, listener=%s)",
                    canisterTag, canisterListener);
            }
        } else {
            Log.e(LOG_TAG, "Canister listener cannot be removed, fragment %s not found", fragmentTag);
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Listeners are removed only if they were added. Resetting the flag lets the next
        // onActivityCreated(), which refills the not-ready set, add them again.
        if (!mAddListeners) {
            // All listeners have been adding that means the canister fragments are ready and the listeners have to be removed from the canister fragment
            onRemoveCanisterListeners();
            mAddListeners = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OpasApplication.watchRef(getActivity(), this);
    }

    /**
     * Creates the canister fragment by its tag.
     *
     * @param tag The canister fragment tag
     * @return The canister fragment instance
     */
    protected abstract ICanisterFragment createCanisterFragment(String tag);

    /**
     * Returns the tags of canister fragments which are required by this fragment to work.
     *
     * @return The tag list
     */
    protected abstract String[] getCanisterFragmentTags();

    /**
     * Adds the listeners to the canisters.
     */
    protected abstract void onAddCanisterListeners();

    /**
     * Removes the listeners from the canisters.
     */
    protected abstract void onRemoveCanisterListeners();

    /**
     * Returns the canister by its tag and its fragment tag.
     *
     * @param fragmentTag The fragment tag
     * @param canisterTag The canister tag
     * @return The canister instance if it exists, otherwise null
     */
    protected ICanister findCanister(final String fragmentTag, final String canisterTag) {
        // The fragment manager is null while the fragment is not attached. In that case, or when
        // either tag is unknown, null is returned instead of throwing.
        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            final ICanisterFragment fragment = (ICanisterFragment) fragmentManager.findFragmentByTag(fragmentTag);
            if (fragment != null) {
                return fragment.findCanister(canisterTag);
            }
        }
        return null;
    }
}
