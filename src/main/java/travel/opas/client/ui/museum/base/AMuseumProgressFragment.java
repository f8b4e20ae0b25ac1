/*
 * Base for museum screens that switch between a loading indicator, content and an error panel
 * through ProgressFragment. The subclass content view is built in onCreateView and installed once
 * the base view exists. State saved in onSaveInstanceState is kept in a field and handed to the
 * subclass when the framework passes none, then dropped once the view is created. Each show method
 * records whether an error is displayed, and it touches the action bar only while
 * getUserVisibleHint is true.
 */
package travel.opas.client.ui.museum.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;

import travel.opas.client.R;
import travel.opas.client.ui.actionbar.ActionBarView;
import travel.opas.client.ui.base.fragment.ProgressFragment;
import travel.opas.client.ui.error.MTGObjectErrorFragment;

public abstract class AMuseumProgressFragment extends ProgressFragment {

    protected IMuseumActivity mMuseumActivity;

    protected ActionBarView mActionBarView;

    private Bundle mInternalSavedInstanceState;

    private View mContentView;

    private boolean mErrorShown;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof IMuseumActivity)) {
            throw new IllegalStateException("attached activity shall implement IMuseumActivity interface");
        }
        mMuseumActivity = (IMuseumActivity) activity;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The action bar is set before the base call and before listener registration, so both run
        // with it already available.
        mActionBarView = mMuseumActivity.getActionBarView();
        super.onActivityCreated(savedInstanceState);
        addCanisterListeners();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The content view is created first, from the framework's state or else the internally
        // kept state. The base onCreateView then builds the progress container that will hold it.
        mContentView = onCreateContentView(inflater, savedInstanceState != null ? savedInstanceState : mInternalSavedInstanceState);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState != null ? savedInstanceState : mInternalSavedInstanceState);
        // The content view can be installed only now, after the base class has created its
        // container.
        setContentView(mContentView);
        // The kept state is used for one recreation only.
        mInternalSavedInstanceState = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mMuseumActivity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        removeCanisterListeners();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The action bar is re-fetched whenever the menu is built, since onDestroyOptionsMenu
        // nulls it. The show methods dereference it whenever getUserVisibleHint is true.
        mActionBarView = mMuseumActivity.getActionBarView();
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        mActionBarView = null;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Keep the saved state so a recreated view without one can still restore it.
        super.onSaveInstanceState(outState);
        mInternalSavedInstanceState = outState;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mInternalSavedInstanceState = null;
    }

    protected abstract void addCanisterListeners();

    protected abstract void removeCanisterListeners();

    protected abstract View onCreateContentView(final LayoutInflater inflater, final Bundle savedInstanceState);

    /**
     * True after showError or showNoItemError, and false again after showLoading or showContent.
     */
    public boolean isErrorShown() {
        return mErrorShown;
    }

    protected void showError(final MTGObjectExError mtgObjectError) {

        mErrorShown = true;

        // Marks the content as empty with an error and installs an MTGObjectErrorFragment whose UI
        // mode is derived from the error.
        setContentEmpty(false, true);
        setErrorFragment(getChildFragmentManager(), MTGObjectErrorFragment.getInstance(MTGObjectErrorFragment.mtgObjectErrorToUIMode(mtgObjectError)));

        if (getUserVisibleHint()) {
            mActionBarView.setItemsColor(getResources().getColor(R.color.museum_action_bar_item_color));
            mActionBarView.setActionsShown(true);
        }
        setContentShown(true);
    }

    protected void showNoItemError() {

        mErrorShown = true;

        setContentEmpty(false, true);
        // Same flow as showError, but with a fixed UI mode instead of one derived from an error.
        setErrorFragment(getChildFragmentManager(), MTGObjectErrorFragment.getInstance(3));

        if (getUserVisibleHint()) {
            mActionBarView.setItemsColor(getResources().getColor(R.color.museum_action_bar_item_color));
            mActionBarView.setActionsShown(true);
        }
        setContentShown(true);
    }

    protected void showLoading() {

        mErrorShown = false;

        // Hides the content without animation and hides the action bar actions while loading.
        setContentShownNoAnimation(false);

        if (getUserVisibleHint()) {
            mActionBarView.setItemsColor(getResources().getColor(R.color.museum_action_bar_item_color));
            mActionBarView.setActionsShown(false);
        }
    }

    protected void showContent() {

        mErrorShown = false;

        if (getUserVisibleHint()) {
            mActionBarView.setActionsShown(true);
        }
        // The empty/error state is cleared before showing, so a previous error panel does not stay
        // in place over the content.
        setContentEmpty(false, false);
        setContentShown(true);
    }

}
