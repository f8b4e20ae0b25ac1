/*
 * Base for fragments that edit one part of a user story. It supplies permissive defaults: never
 * busy, data required, always valid, never empty, and setData ignored. It also keeps an error
 * reason that survives recreation through saved state. clearErrors resets that reason and returns
 * a parent create fragment to IDLE.
 */
package travel.opas.client.ui.user.story;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.tellevik.framework.model.userstory.IUserStory;

public class AUserStoryDataFragment extends AUserStoryFragment implements IUserStoryDataFragment {

    /**
     * The key is prefixed with the class's simple name.
     */
    private static final String EXTRA_ERROR_REASON = AUserStoryDataFragment.class.getSimpleName() + ".EXTRA_ERROR_REASON";


    private String mErrorReason;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no saved state, so the reason stays null.
        if (savedInstanceState != null) {
            mErrorReason = savedInstanceState.getString(EXTRA_ERROR_REASON);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_ERROR_REASON, mErrorReason);
    }

    public void clearErrors() {
        // The local reason is cleared before the parent's view state is reset.
        setErrorReason(null);
        clearParentErrorState();
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean setDataRequired() {
        return true;
    }

    @Override
    public void setData(final IUserStory userStory) {
    }

    @Override
    public boolean validateData() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    public String getErrorReason() {
        return mErrorReason;
    }

    protected void setErrorReason(String errorReason) {
        mErrorReason = errorReason;
    }

    protected void clearParentErrorState() {
        Fragment parentFragment = getParentFragment();
        // A parent that does not implement IUserStoryCreateFragment is left alone, and only the
        // local reason is cleared.
        if (parentFragment instanceof IUserStoryCreateFragment) {
            ((IUserStoryCreateFragment)parentFragment).applyViewState(IUserStoryCreateFragment.UserStoryCreateViewState.IDLE);
        }
    }
}
