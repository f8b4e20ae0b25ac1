/*
 * Base for user-story editor pages that hold one text field. The layout must contain a
 * TextInputEditText with id text inside a TextInputLayout with id layout, or onViewCreated throws.
 * The fragment tracks an error message shown under the field. Text and error are saved to the
 * instance state by hand, with the view's own saving turned off, and are put back in
 * onViewCreated. mInitialized starts false, and either setData overload sets it. That turns on
 * hint animation, makes setDataRequired return false and lets typing clear the error.
 */
package travel.opas.client.ui.user.story;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.tellevik.framework.model.userstory.IUserStory;

import travel.opas.client.R;
import travel.opas.client.util.ViewUtils;

public abstract class AUserStoryTextFragment extends AUserStoryDataFragment implements TextWatcher {

    private static final String EXTRA_ERROR = AUserStoryTextFragment.class.getName() + "#EXTRA_ERROR";
    private static final String EXTRA_TEXT = AUserStoryTextFragment.class.getName() + "#EXTRA_TEXT";
    private boolean mInitialized = false;
    private TextInputLayout mTextInputLayout;
    private TextInputEditText mEditText;
    private String mError;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEditText = ViewUtils.findViewById(view, R.id.text, TextInputEditText.class);
        if (mEditText == null) {
            throw new RuntimeException("EditText with id R.id.text must be declared");
        }
        // Restored in onViewCreated manually
        mEditText.setSaveEnabled(false);

        mTextInputLayout = ViewUtils.findViewById(view, R.id.layout, TextInputLayout.class);
        if (mTextInputLayout == null) {
            throw new RuntimeException("TextInputLayout with id R.id.layout must be declared");
        }
        // Stays off until a setData overload runs, so the initial fill of the field shows the hint
        // without animating it.
        mTextInputLayout.setHintAnimationEnabled(false);

        if (savedInstanceState != null) {
            // The error is read back before setError below. The text goes through setData(Bundle),
            // which also marks the fragment initialized.
            mError = savedInstanceState.getString(EXTRA_ERROR);

            setData(savedInstanceState);
        }
        // Runs even without saved state; a null mError then turns the error display off.
        setError(mError);

        // Added only after the text is restored, so restoring it does not fire afterTextChanged
        // and wipe the restored error.
        mEditText.addTextChangedListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-empty error is stored; a missing key reads back as null on restore.
        if (!TextUtils.isEmpty(mError)) {
            outState.putString(EXTRA_ERROR, mError);
        }
        if (mEditText != null) {
            // Stores the trimmed text, so surrounding whitespace is not restored.
            outState.putString(EXTRA_TEXT, getTextValue());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mEditText != null) {
            mEditText.removeTextChangedListener(this);
        }
        mEditText = null;
        mTextInputLayout = null;
    }

    protected final TextInputLayout getTextInputLayout() {
        return mTextInputLayout;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Text changes before initialization are ignored; once initialized, every edit clears the
        // shown error.
        if (mInitialized) {
            clearErrors();
        }
    }

    @Override
    public boolean setDataRequired() {
        // Returns true until either setData overload has run.
        return !mInitialized;
    }

    @Override
    public void setData(IUserStory userStory) {
        if (mTextInputLayout != null) {
            mTextInputLayout.setHintAnimationEnabled(true);
        }

        mInitialized = true;
    }

    protected void setData(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_TEXT)) {
            setTextValue(savedInstanceState.getString(EXTRA_TEXT));
        }

        if (mTextInputLayout != null) {
            mTextInputLayout.setHintAnimationEnabled(true);
        }
        mInitialized = true;
    }

    public String getTextValue() {
        // Trims the text. It throws a NullPointerException after onDestroyView, because mEditText
        // is null then.
        return mEditText.getText().toString().trim();
    }

    protected void setTextValue(String value) {
        mEditText.setText(value);
    }

    protected void setError(String errorMessage) {
        mError = errorMessage;
        // Needs mTextInputLayout, so it is only valid between onViewCreated and onDestroyView. A
        // null or empty message turns the error display off.
        mTextInputLayout.setError(errorMessage);
        mTextInputLayout.setErrorEnabled(!TextUtils.isEmpty(errorMessage));
    }

    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(getTextValue());
    }

    @Override
    public boolean validateData() {
        // Always passes; subclasses wanting real checks override this and call setError.
        clearErrors();

        return true;
    }

    @Override
    public void clearErrors() {
        setError(null);

        super.clearErrors();
    }
}
