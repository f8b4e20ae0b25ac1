/*
 * Shows one feature fragment in the manager's container: the first start creates and adds it, or
 * completes the feature when createFragment gives null, and later starts only reattach it when
 * detach-on-stop is set. Lookups mix the fragment tag and the container view id, and activity
 * results and permission results are forwarded to the fragment found by tag. resetFragment swaps
 * in a fresh fragment, and most methods do nothing but log an error when the manager has no
 * activity.
 */
package org.tellevik.framework.ui.feature;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.tellevik.framework.data.ui.ICanisterFragmentClient;

import travel.opas.client.base.IFragmentLifecycleExtension;
import travel.opas.client.util.Log;

/**
 * To be used for features that show a single fragment.
 * 
 */
public abstract class AUiFeatureOneFragment extends AUiFeature {
	/**
	 * When true and the activity is not finishing, onUiFeatureStop detaches the container's
	 * fragment, and onUiFeatureStart reattaches it on starts after the first.
	 */
	private boolean mDetachOnStop;

	/**
	 * Defaults to no detach on stop and, through the next constructor, a home button.
	 */
	public AUiFeatureOneFragment(int id) {
		this(id, false);
	}

	public AUiFeatureOneFragment(int id, boolean detachOnStop) {
		this(id, detachOnStop, true);
	}
	
	public AUiFeatureOneFragment(int id, boolean detachOnStop, boolean homeButton) {
		super(id, homeButton);

		mDetachOnStop= detachOnStop;
	}

	@Override
	public UI_MODE getUiMode() {
		return UI_MODE.FEATURE_FRAGMENTS;
	}

	/**
	 * @return A new fragment for the concrete feature, or null if the feature
	 *         has nothing to show.
	 */
	protected abstract Fragment createFragment();

	/**
	 * @return The tag of the Fragment.
	 */

	protected abstract String getFragmentTag();

	/**
	 * Looks up by container view id, so it returns whatever fragment occupies the container, not
	 * necessarily the one with getFragmentTag(); null when the activity is gone.
	 */
	public Fragment getLoadedFragment() {
		if (mUiFeatureManager.getActivity() != null) {
			return mUiFeatureManager.getActivity().getSupportFragmentManager()
					.findFragmentById(mUiFeatureManager.getFragmentContainerViewId());
		}
		Log.e("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "getLoadedFragment failed since the activity is not available");
		return null;
	}

	public void resetFragment() {
	    // Unlike the other methods, this also tolerates a null manager.
	    FragmentActivity activity = mUiFeatureManager != null ? mUiFeatureManager.getActivity() : null;
		if (activity != null) {
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			Fragment loadedFragment = getLoadedFragment();
			if (loadedFragment != null) {
				fragmentManager.beginTransaction().remove(loadedFragment).commit();
				// The removal is still pending here; it runs at executePendingTransactions below.
				if(loadedFragment instanceof ICanisterFragmentClient){
					((ICanisterFragmentClient) loadedFragment).destroyCanisterFragments();
				}
			}
			// A null fragment leaves the container empty; unlike onUiFeatureStart, no completion
			// is signalled.
			Fragment newFragment = createFragment();
			if (newFragment != null) {
				fragmentManager.beginTransaction()
						.add(mUiFeatureManager.getFragmentContainerViewId(), newFragment, getFragmentTag()).commit();
			}
			// Runs the remove and add now so that onUiFeaturePostResume can find the new fragment
			// by tag.
			fragmentManager.executePendingTransactions();
			onUiFeaturePostResume();
		} else {
			Log.e("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "resetFragment failed since the activity is not available");
		}
	}

	@Override
	public void onUiFeatureStart() {
		if (mUiFeatureManager.getActivity() != null) {
			// On the first start an existing fragment with the tag, such as one the fragment
			// manager restored, is reused instead of creating another.
			if (!isStarted()) {
				FragmentManager fragmentManager = mUiFeatureManager.getActivity().getSupportFragmentManager();
				Fragment fragment = fragmentManager.findFragmentByTag(getFragmentTag());
				if (fragment == null) {
					fragment = createFragment();
					if (fragment != null) {
						// replace also drops any other fragment in the container.
						fragmentManager.beginTransaction()
								.replace(mUiFeatureManager.getFragmentContainerViewId(), fragment, getFragmentTag()).commit();
						// Executes the add at once so the fragment exists before onUiFeatureStart
						// returns and later lookups by tag find it.
						fragmentManager.executePendingTransactions();
					} else {
						// Nothing to show, so the feature is treated as successfully complete.
						notifyOnSuccessComplete();
					}
				}
			} else {
				if (mDetachOnStop) {
					Log.d("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "Try to attach the detached fragment");
					FragmentManager fragmentManager = mUiFeatureManager.getActivity().getSupportFragmentManager();
					// Found by container id, the same lookup onUiFeatureStop used to detach it.
					Fragment fragment = fragmentManager.findFragmentById(mUiFeatureManager.getFragmentContainerViewId());
					if (fragment != null && fragment.isDetached()) {
						fragmentManager.beginTransaction().attach(fragment).commit();
						fragmentManager.executePendingTransactions();
						Log.d("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "The detached fragment attach commit is successfull");
					}
				}
			}
		} else {
			Log.e("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "onUiFeatureStart failed since the activity is not available");
		}
	}

	@Override
	public void onUiFeaturePostResume() {
		if (mUiFeatureManager.getActivity() != null) {
			Fragment fragment = mUiFeatureManager.getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());
			if (fragment != null && fragment instanceof IFragmentLifecycleExtension) {
			    ((IFragmentLifecycleExtension) fragment).onActivityPostResume();
			}
		} else {
			Log.e("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "onUiFeaturePostResume failed since the activity is not available");
		}
	}

	@Override
	public void onUiFeatureStop() {
		if (mUiFeatureManager.getActivity() != null) {
			// Detaching only matters when a later start can reattach, so a finishing activity is
			// skipped.
			if (!mUiFeatureManager.getActivity().isFinishing()) {
				if (mDetachOnStop) {
					Log.d("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "Try to detach the attached fragment");
					FragmentManager fragmentManager = mUiFeatureManager.getActivity().getSupportFragmentManager();
					Fragment fragment = fragmentManager.findFragmentById(mUiFeatureManager.getFragmentContainerViewId());
					if (fragment != null && !(fragment.isDetached())) {
						// Allows state loss because stop can follow onSaveInstanceState, where a
						// plain commit throws IllegalStateException.
						fragmentManager.beginTransaction().detach(fragment).commitAllowingStateLoss();
						Log.d("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "The attached fragment detach commit is successful");
					} else {
						Log.e("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "The fragment cannot be detached, it's not found or already detached");
					}
				}
			}
		} else {
			Log.e("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "onUiFeatureStop failed since the activity is not available");
		}
	}

	@Override
	public void onUiFeatureActivityResult(int requestCode, int resultCode, Intent data) {
		if (mUiFeatureManager.getActivity() != null) {
			String tag = getFragmentTag();
			// A null tag means no fragment can be matched, so the result is only passed to super.
			if (tag != null) {
			    Fragment frag = mUiFeatureManager.getActivity().getSupportFragmentManager().findFragmentByTag(tag);
				if (frag != null) {
					frag.onActivityResult(requestCode, resultCode, data);
				}
			}
		} else {
			Log.e("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "onUiFeatureActivityResult failed since the activity is not available");
		}
		// Runs whether or not the activity or fragment was found.
		super.onUiFeatureActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "onRequestPermissionsResult");
        if (mUiFeatureManager.getActivity() != null) {
            String tag = getFragmentTag();
            if (tag != null) {
                Log.i("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "onRequestPermissionsResult: fragment tag " + tag);
                Fragment frag = mUiFeatureManager.getActivity().getSupportFragmentManager().findFragmentByTag(tag);
                if (frag != null) {
                    Log.i("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "onRequestPermissionsResult: fragment found: " + frag);
                    frag.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } else {
                    Log.e("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "onRequestPermissionsResult: No fragment found");
                }
            } else {
                Log.e("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "onRequestPermissionsResult: No fragment tag found");
            }
        } else {
            Log.e("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "onRequestPermissionsResult failed since the activity is not available");
        }
        // As with activity results, super runs even when forwarding failed; AUiFeature's version
        // is empty.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Removes the tagged fragment without running pending transactions or marking the feature
     * complete.
     */
    protected void removeUi() {
		if (mUiFeatureManager.getActivity() != null) {
			FragmentManager fragmentManager = mUiFeatureManager.getActivity().getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag(getFragmentTag());
			if (fragment != null) {
				fragmentManager.beginTransaction().remove(fragment).commit();
			}
		} else {
			Log.e("org.tellevik.framework.ui.feature.AUiFeatureOneFragment", "removeUi failed since the activity is not available");
		}
	}
}
