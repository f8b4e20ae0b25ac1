package travel.opas.client.ui.base.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment that shows a progress indicator until its content is ready, and then its content, an
 * empty view or an error fragment. Subclasses set their content with setContentView() from
 * onViewCreated() and switch with setContentShown() and setContentEmpty(). Used as it is, it
 * shows the progress alone. The switching itself is done by a ProgressFragmentDelegate.
 */
public class ProgressFragment extends Fragment {

    private ProgressFragmentDelegate mDelegate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mDelegate = new ProgressFragmentDelegate(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mDelegate.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDelegate.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        mDelegate.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDelegate.onDestroy();
    }

    public View getContentView() {
        return mDelegate.getContentView();
    }

    public void setContentView(int layoutResId) {
        mDelegate.setContentView(layoutResId);
    }

    public void setContentView(View view) {
        mDelegate.setContentView(view);
    }

    public void setEmptyView(View emptyView) {
        mDelegate.setEmptyView(emptyView);
    }

    public void setEmptyText(CharSequence text) {
        mDelegate.setEmptyText(text);
    }

    public boolean isContentShown() {
        return mDelegate.isContentShown();
    }

    public boolean isContentEmpty() {
        return mDelegate.isContentEmpty();
    }

    public boolean isContentError() {
        return mDelegate.isContentError();
    }

    public void setContentEmpty(boolean empty) {
        mDelegate.setContentEmpty(empty);
    }

    public void setContentEmpty(boolean empty, boolean error) {
        mDelegate.setContentEmpty(empty, error);
    }

    public void setContentShown(boolean shown) {
        mDelegate.setContentShown(shown);
    }

    public void setContentShownNoAnimation(boolean shown) {
        mDelegate.setContentShownNoAnimation(shown);
    }

    /**
     * Puts the fragment into the error container; call setContentEmpty(false, true) to show it.
     */
    public void setErrorFragment(FragmentManager fragmentManager, Fragment fragment) {
        mDelegate.setErrorFragment(fragmentManager, fragment);
    }
}
