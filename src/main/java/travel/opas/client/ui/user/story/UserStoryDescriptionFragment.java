/*
 * Edits a story's description in the text field that AUserStoryTextFragment provides. setData
 * copies the description into the field, or clears it when the story is null, and then passes the
 * story on. validateData rejects blank text and text longer than the input layout's counter
 * maximum before deferring to the base checks.
 */
package travel.opas.client.ui.user.story;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.tellevik.framework.model.userstory.IUserStory;

import travel.opas.client.R;

public class UserStoryDescriptionFragment extends AUserStoryTextFragment {

    public static final String FRAGMENT_TAG = UserStoryDescriptionFragment.class.getName() + ".FRAGMENT_TAG";

    public static UserStoryDescriptionFragment getInstance() {
        return new UserStoryDescriptionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_story_description, container, false);
    }

    @Override
    public void setData(IUserStory data) {
        // The text is set before super.setData, so the field already shows the story's value when
        // the base class handles the new story.
        setTextValue(data != null ? data.getDescription() : null);
        super.setData(data);
    }

    @Override
    public boolean validateData() {
        String data = getTextValue();
        // Whitespace-only text counts as empty; for example, "   " trims to "" and fails with both
        // a visible error and a reason.
        if (TextUtils.isEmpty(data.trim())) {
            setError(getString(R.string.user_story_validation_description_empty));
            setErrorReason(getString(R.string.fabric_validation_reason_description_empty));
            return false;
        } else if (data.length() > getTextInputLayout().getCounterMaxLength()) {
            setErrorReason(getString(R.string.fabric_validation_reason_description_overflow));
            return false;
        } else {
            return super.validateData();
        }
    }
}
