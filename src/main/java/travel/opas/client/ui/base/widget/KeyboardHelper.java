package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Shows and hides the soft keyboard.
 */
public final class KeyboardHelper {

    private KeyboardHelper() {
    }

    /**
     * Hides the keyboard opened for the window of the given view. A null view does nothing.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the edit text of the layout and opens the keyboard for it.
     */
    public static void showKeyboard(TextInputLayout inputLayout) {
        View editText = inputLayout.getEditText() != null ? inputLayout.getEditText() : inputLayout;
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
