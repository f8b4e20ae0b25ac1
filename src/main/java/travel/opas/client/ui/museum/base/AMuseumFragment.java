/*
 * Base for museum fragments hosted by an activity that implements IMuseumActivity. The host is
 * checked and stored on attach and cleared on detach. Once the activity is created, subclass
 * canister listeners are registered and the action bar is fetched; both are released when the view
 * is destroyed.
 */
package travel.opas.client.ui.museum.base;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import travel.opas.client.app.OpasApplication;
import travel.opas.client.ui.actionbar.ActionBarView;

public abstract class AMuseumFragment extends Fragment {

    protected IMuseumActivity mMuseumActivity;

    protected ActionBarView mActionBarView;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Fails fast on attach, so later calls through mMuseumActivity need no type check.
        if (!(activity instanceof IMuseumActivity)) {
            throw new IllegalStateException("attached activity shall implement IMuseumActivity interface");
        }
        mMuseumActivity = (IMuseumActivity) activity;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addCanisterListeners();

        mActionBarView = mMuseumActivity.getActionBarView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the host reference is null, so subclasses must not use it past this point.
        mMuseumActivity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeCanisterListeners();
        mActionBarView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Watch for potential memory leaks
        OpasApplication.watchRef(getActivity(), this);
    }

    protected abstract void addCanisterListeners();

    protected abstract void removeCanisterListeners();

}
