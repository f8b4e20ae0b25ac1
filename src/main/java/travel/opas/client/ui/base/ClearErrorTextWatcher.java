/*
 * Only onTextChanged does any work; the other two TextWatcher callbacks are empty, and the layout
 * passed to the constructor is the only state.
 */
package travel.opas.client.ui.base;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Clears the error of a text input layout as soon as the user edits its text.
 */
public class ClearErrorTextWatcher implements TextWatcher {

    private final TextInputLayout mInputLayout;

    public ClearErrorTextWatcher(TextInputLayout inputLayout) {
        mInputLayout = inputLayout;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The check skips the work on keystrokes once the error is gone. Disabling the error, and
        // not only clearing its text, also turns off the layout's error display.
        if (mInputLayout.isErrorEnabled()) {
            mInputLayout.setError(null);
            mInputLayout.setErrorEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
