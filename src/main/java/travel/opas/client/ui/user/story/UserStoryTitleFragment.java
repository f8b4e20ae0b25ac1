/*
 * Title step of the user story editor, built on the shared text fragment. It shows the story's
 * title, changes the character counter as the user types, and rejects empty or over-long titles
 * before running the base class checks.
 */
package travel.opas.client.ui.user.story;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.tellevik.framework.model.userstory.IUserStory;

import travel.opas.client.R;

public class UserStoryTitleFragment extends AUserStoryTextFragment {

	public final static String FRAGMENT_TAG = UserStoryTitleFragment.class.getName() + ".FRAGMENT_TAG";

	public static UserStoryTitleFragment getInstance() {
		return new UserStoryTitleFragment();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_user_story_title, container, false);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		super.onTextChanged(s, start, before, count);
		// The counter shows a limit of 50 until the text reaches 50 characters, then 255; 49
		// characters show as 49/50 and 50 as 50/255.
		int counterMaxLength = s != null && s.length() >= 50 ? 255 : 50;
		getTextInputLayout().setCounterMaxLength(counterMaxLength);
	}

	@Override
	public void setData(IUserStory userStory) {
		// A null story clears the field to an empty string before the base class handles the
		// story.
		setTextValue(userStory != null ? userStory.getTitle() : "");
		super.setData(userStory);
	}

	@Override
	public boolean validateData() {
		String title = getTextValue();
		// A title of only whitespace counts as empty.
		if (TextUtils.isEmpty(title.trim())) {
			setError(getString(R.string.user_story_validation_title_empty));
			setErrorReason(getString(R.string.fabric_validation_reason_title_empty));
			return false;
		}

		// The check uses the counter's current maximum, which is 255 once 50 or more characters
		// were typed. A 300-character title fails, with only the reason recorded.
		if (title.length() > getTextInputLayout().getCounterMaxLength()) {
			setErrorReason(getString(R.string.fabric_validation_reason_title_overflow));
			return false;
		}

		return super.validateData();
	}
}
