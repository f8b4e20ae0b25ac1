/*
 * Shows the error view for the drafts list. The UI mode is stored in the fragment arguments. Mode
 * 1 swaps in a drafts-specific no-data layout, and every other mode falls back to the base class
 * view.
 */
package travel.opas.client.ui.user.story;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import travel.opas.client.R;

public class UserStoryListDraftsErrorFragment extends AUserStoryListErrorFragment {
    public static final String FRAGMENT_TAG = UserStoryListDraftsErrorFragment.class.getName() + ".FRAGMENT_TAG";

    /**
     * Storing the mode in the arguments bundle keeps it when the framework re-creates the
     * fragment.
     */
    public static UserStoryListDraftsErrorFragment getInstance(int uiMode) {
        UserStoryListDraftsErrorFragment f = new UserStoryListDraftsErrorFragment();

        Bundle args = new Bundle();
        args.putInt("ui_mode_extra", uiMode);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        switch (getUiMode()) {
            case 1:
                v = inflater.inflate(R.layout.user_story_list_drafts_empty_no_data_view, container, false);
                break;
            default:
                v = super.onCreateView(inflater, container, savedInstanceState);
        }
        return v;
    }
}
