/*
 * Shows the password step of email sign-in for an email the host already holds, and passes the
 * typed password to the host through mEmailSignInActivity. The keyboard's Done key and the sign-in
 * button both go through performSignIn, which stops on an empty password before calling
 * signInUser. The host's background-task callbacks then drive the UI: the inline progress bar and
 * label for SIGN_IN, a wait dialog for REQUEST_NEW_PASSWORD, and error text on the password field.
 * The forgot-password link opens a confirmation dialog, and an OK result from it makes the host
 * request a new password.
 */
package travel.opas.client.account.email;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;

import travel.opas.client.R;
import travel.opas.client.account.email.IEmailSignInActivity.BackgroundTaskTag;
import travel.opas.client.account.email.IEmailSignInActivity.IBackgroundTaskListener;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.ClearErrorTextWatcher;
import travel.opas.client.ui.base.widget.KeyboardHelper;
import travel.opas.client.ui.dialog.WaitProgressDialogFragment;

public class EmailSignInFragment extends ABaseEmailFragment implements IBackgroundTaskListener {
    /**
     * Looked up before showing the confirmation dialog, so repeated taps on forgot password do not
     * stack a second copy.
     */
    private static final String EMAIL_RESET_PASSWORD_CONFIRMATION_FRAGMENT_TAG = "reset_password_confirmation_fragment";
    /**
     * Used in the child fragment manager both when showing and when dismissing the wait dialog, so
     * both sides must use this same tag and the same manager.
     */
    private static final String WAIT_PROGRESS_DIALOG_FRAGMENT_TAG = "wait_progress_dialog_fragment";
    /**
     * Handed to the confirmation dialog together with this fragment, and matched again in
     * onActivityResult to recognise that dialog's result.
     */
    private static final int REQUEST_CODE_EMAIL_RESET_PASSWORD_CONFIRMATION = 1056;

    private EditText mEditTextEmail;
    private EditText mEditTextPassword;
    private TextInputLayout mInputLayoutPassword;
    private ClearErrorTextWatcher mTextWatcherPassword;
    private ProgressBar mProgressSignIn;
    private TextView mProgressText;
    public static EmailSignInFragment getInstance() {
        return new EmailSignInFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_sign_in, container, false);
        mEditTextEmail = view.findViewById(R.id.text_view_email);
        // The email comes from the host and is shown read-only; performSignIn sends it back
        // unchanged.
        mEditTextEmail.setText(mEmailSignInActivity.getEmail());
        mEditTextEmail.setEnabled( false);

        mInputLayoutPassword = view.findViewById(R.id.input_layout_password);
        mEditTextPassword = view.findViewById(R.id.edit_text_password);
        // Only the Done action starts sign-in; any other action returns false so the default
        // editor handling still runs.
        mEditTextPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    performSignIn();
                    return true;
                }
                return false;
            }
        });
        // Kept in a field so onDestroyView can remove this exact watcher instance.
        mTextWatcherPassword = new ClearErrorTextWatcher(mInputLayoutPassword);
        mEditTextPassword.addTextChangedListener(mTextWatcherPassword);

        mProgressSignIn = view.findViewById(R.id.progress_sign_in);
        mProgressText = view.findViewById(R.id.text_progress);
        RelativeLayout layoutSignInButton = view.findViewById(R.id.layout_sign_in_button);
        layoutSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSignIn();
            }
        });

        // Forgot password button
        TextView buttonForgotPassword = view.findViewById(R.id.button_forgot_password);
        buttonForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                // This dialog goes through getFragmentManager, the manager holding this fragment,
                // while the wait dialog uses the child manager.
                if (fragmentManager.findFragmentByTag(EMAIL_RESET_PASSWORD_CONFIRMATION_FRAGMENT_TAG) == null) {
                    DialogFragment dialogFragment = EmailResetPasswordConfirmationDialog.getInstance(EmailSignInFragment.this, REQUEST_CODE_EMAIL_RESET_PASSWORD_CONFIRMATION);
                    dialogFragment.show(fragmentManager, EMAIL_RESET_PASSWORD_CONFIRMATION_FRAGMENT_TAG);
                }
            }
        });

        // Puts the button in its idle state: bar hidden and the normal sign-in label shown.
        setProgress(false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        StatisticHelper.sendScreenView(getContext(), R.string.ga_screen_user_account_email_sign_in);
        // The null check covers onStart running when onCreateView has not set the field.
        if (mInputLayoutPassword != null) {
            mInputLayoutPassword.requestFocus();
            KeyboardHelper.showKeyboard(mInputLayoutPassword);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for this request code triggers the request; a cancel or any other code
        // is ignored.
        if (requestCode == REQUEST_CODE_EMAIL_RESET_PASSWORD_CONFIRMATION && resultCode == Activity.RESULT_OK) {
            mEmailSignInActivity.requestNewPassword();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the watcher added in onCreateView; the null check covers a view that was never
        // created.
        if (mEditTextPassword != null) {
            mEditTextPassword.removeTextChangedListener(mTextWatcherPassword);
        }
    }

    private void performSignIn() {
        // Only emptiness is checked locally; a wrong password comes back later as
        // ERROR_INCORRECT_PASSWORD in onBackgroundTaskError.
        if (!validatePassword()) {
            return;
        }
        mEmailSignInActivity.signInUser(mEditTextEmail.getText().toString(), mEditTextPassword.getText().toString());
    }

    private boolean validatePassword() {
        if (TextUtils.isEmpty(mEditTextPassword.getText())) {
            setErrorEnabled(mInputLayoutPassword, true, R.string.password_validation_empty_sign_in);
            return  false;
        }
        // Clears any shown error; -1 is passed because no message is needed when the error is off.
        setErrorEnabled(mInputLayoutPassword, false, -1);
        return true;
    }

    private void setProgress(boolean progress) {
        // Both views are null until onCreateView runs, so a call made before that changes nothing.
        if (mProgressSignIn != null && mProgressText!= null) {
            if (progress) {
                mProgressSignIn.setVisibility(View.VISIBLE);
                mProgressText.setText(R.string.authenticate_email_account_progress);
            } else {
                mProgressSignIn.setVisibility(View.GONE);
                mProgressText.setText(R.string.authenticate_email_account);
            }
        }
    }

    @Override
    public boolean onBackgroundTaskError(BackgroundTaskTag tag, EmailErrorCode code, Exception exception) {
        // Progress is hidden for every tag and code before the error itself is inspected.
        setProgress(false);
        switch (tag) {
            case SIGN_IN:
                // Only these two SIGN_IN codes are put on the password field and return true; any
                // other code, or any tag other than SIGN_IN, returns false.
                switch (code) {
                    case ERROR_INCORRECT_PASSWORD:
                        setErrorEnabled(mInputLayoutPassword, true, R.string.email_sign_in_error_incorrect_password);
                        return true;
                    case ERROR_PASSWORD_ATTEMPTS_EXCEEDED:
                        setErrorEnabled(mInputLayoutPassword, true, R.string.email_sign_in_error_password_attempts_exceeded);
                        return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onStartBackgroundTask(BackgroundTaskTag tag) {
        // The keyboard is hidden for every tag, including tags that then fall through and return
        // false.
        KeyboardHelper.hideKeyboard(getView());
        switch (tag) {
            case SIGN_IN:
                setProgress(true);
                return true;
            case REQUEST_NEW_PASSWORD:
                // The wait dialog lives in the child fragment manager; the tag lookup keeps a
                // second start from showing a second dialog.
                FragmentManager fragmentManager = getChildFragmentManager();
                if (fragmentManager.findFragmentByTag(WAIT_PROGRESS_DIALOG_FRAGMENT_TAG) == null) {
                    DialogFragment dialogFragment = WaitProgressDialogFragment.getInstance();
                    dialogFragment.show(fragmentManager, WAIT_PROGRESS_DIALOG_FRAGMENT_TAG);
                }
                return true;
        }
        return false;
    }

    @Override
    public boolean onStopBackgroundTask(BackgroundTaskTag tag) {
        switch (tag) {
            case SIGN_IN:
                setProgress(false);
                return true;
            case REQUEST_NEW_PASSWORD:
                // A missing dialog, never shown or already gone, is skipped, so a stop without a
                // matching start does nothing.
                DialogFragment dialogFragment = (DialogFragment) getChildFragmentManager().findFragmentByTag(WAIT_PROGRESS_DIALOG_FRAGMENT_TAG);
                if (dialogFragment != null) {
                    dialogFragment.dismiss();
                }
                return true;
        }
        return false;
    }

    @Override
    public boolean onBackgroundTaskSuccess(BackgroundTaskTag tag) {
        // On SIGN_IN success the progress is hidden and any password error cleared, yet the method
        // returns false for every tag, SIGN_IN included.
        switch (tag) {
            case SIGN_IN:
                setProgress(false);
                setErrorEnabled(mInputLayoutPassword, false, -1);
                break;
        }
        return false;
    }
}
