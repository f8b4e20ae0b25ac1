/*
 * Screen where the user enters the emailed verification code and a new password. Both fields are
 * checked locally with AwsValidationUtils before the host's changeUserPassword runs the request.
 * The host then reports the task's start, success and errors through the IBackgroundTaskListener
 * methods, which switch the progress row or mark the code field. A resend link opens a
 * confirmation dialog; an OK result with request code 61680 that comes back through
 * onActivityResult asks the host to request a new password. Text watchers clear a field's error
 * while the user types, and they are detached in onDestroyView.
 */
package travel.opas.client.account.email;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.ClearErrorTextWatcher;
import travel.opas.client.ui.base.widget.ExtendedTextInputLayout;
import travel.opas.client.ui.base.widget.KeyboardHelper;
import travel.opas.client.util.AwsValidationUtils;

public class EmailChangePasswordFragment extends ABaseEmailFragment implements IEmailSignInActivity.IBackgroundTaskListener {

    // Ui
    private ExtendedTextInputLayout mInputLayoutCode;
    private EditText mEditTextCode;
    private ExtendedTextInputLayout mInputLayoutPassword;
    private EditText mEditTextPassword;
    private ProgressBar mProgressChangePassword;
    private TextView mProgressTextChangePassword;

    // Object
    private ClearErrorTextWatcher mTextWatcherCode;
    private ClearErrorTextWatcher mTextWatcherPassword;

    public static EmailChangePasswordFragment getInstance() {
        return new EmailChangePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_change_password, container, false);

        mInputLayoutCode = (ExtendedTextInputLayout) view.findViewById(R.id.text_input_layout_code);
        mEditTextCode = (EditText) view.findViewById(R.id.edit_text_code);
        // The watcher is kept in a field so onDestroyView can remove the same instance.
        mTextWatcherCode = new ClearErrorTextWatcher(mInputLayoutCode);
        mEditTextCode.addTextChangedListener(mTextWatcherCode);

        mInputLayoutPassword = (ExtendedTextInputLayout) view.findViewById(R.id.text_input_layout_password);
        mEditTextPassword = (EditText) view.findViewById(R.id.edit_text_password);
        mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's Done action submits just like the button. It returns true so the
                // key event is treated as consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    performChangePassword();
                    return true;
                }
                return false;
            }
        });
        mTextWatcherPassword = new ClearErrorTextWatcher(mInputLayoutPassword);
        mEditTextPassword.addTextChangedListener(mTextWatcherPassword);

        mProgressChangePassword = (ProgressBar) view.findViewById(R.id.progress_change_password);
        mProgressTextChangePassword = (TextView) view.findViewById(R.id.textview_change_password_change);

        View buttonChangePassWord = view.findViewById(R.id.button_change_password);
        buttonChangePassWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performChangePassword();
            }
        });

        TextView textChangePasswordResend = (TextView) view.findViewById(R.id.text_view_change_resend);
        textChangePasswordResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                Fragment dialogFragment = fragmentManager.findFragmentByTag("resend_verification_code_dialog_fragment");
                if (dialogFragment == null) {
                    // Passes this fragment and request code 61680, plus the email held by the
                    // host, for the dialog.
                    EmailResendVerificationCodeDialog.getInstance(EmailChangePasswordFragment.this,
                            61680,
                            mEmailSignInActivity.getEmail())
                            .show(fragmentManager, "reset_password_confirmation_fragment");
                }
            }
        });

        // Starts idle, with the spinner hidden and the plain "change password" label.
        setProgress(false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        StatisticHelper.sendScreenView(getContext(), R.string.ga_screen_user_account_email_change_password);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only request code 61680 is handled, and only a RESULT_OK result triggers a new
            // password request.
            case 61680:
                if (resultCode == Activity.RESULT_OK) {
                    mEmailSignInActivity.requestNewPassword();
                }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both watchers are detached here because the views they watch are being discarded.
        if (mEditTextCode != null) {
            mEditTextCode.removeTextChangedListener(mTextWatcherCode);
        }

        if (mEditTextPassword != null) {
            mEditTextPassword.removeTextChangedListener(mTextWatcherPassword);
        }
    }

    // ==========================================================================
    // Private methods
    private void performChangePassword() {
        // The code is checked before the password. If the code fails, the password is not checked,
        // so only one field shows an error and shakes at a time.
        if (!validateCode()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }

        mEmailSignInActivity.changeUserPassword(mEditTextCode.getText().toString(), mEditTextPassword.getText().toString());
    }

    private boolean validateCode() {
        AwsValidationUtils.AwsVerificationCodeValidationResult result =
                AwsValidationUtils.validateVerificationCode(mEditTextCode.getText().toString());
        int errorResId = AwsValidationUtils.getVerificationCodeValidationErrorResourceId(result);
        // On SUCCESS, error is false, so setErrorEnabled clears any earlier error on the field.
        boolean error = result != AwsValidationUtils.AwsVerificationCodeValidationResult.SUCCESS;
        setErrorEnabled(mInputLayoutCode, error, errorResId);
        return !error;
    }

    private boolean validatePassword() {
        AwsValidationUtils.AwsPasswordValidationResult result =
                AwsValidationUtils.validatePassword(mEditTextPassword.getText().toString());
        int errorResId = AwsValidationUtils.getPasswordValidationErrorResourceId(result);
        boolean error = result != AwsValidationUtils.AwsPasswordValidationResult.SUCCESS;
        setErrorEnabled(mInputLayoutPassword, error, errorResId);
        return !error;
    }

    /**
     * Switches between a visible spinner with the "changing password" text and a hidden spinner
     * with the "change password" text.
     */
    private void setProgress(boolean progress) {
        if (progress) {
            mProgressChangePassword.setVisibility(View.VISIBLE);
            mProgressTextChangePassword.setText(R.string.changing_password);
        } else {
            mProgressChangePassword.setVisibility(View.GONE);
            mProgressTextChangePassword.setText(R.string.change_password);
        }
    }

    // Background task listener
    @Override
    public boolean onBackgroundTaskError(IEmailSignInActivity.BackgroundTaskTag tag, EmailErrorCode errorCode, Exception e) {
        // The progress row is reset for every error, even ones this screen does not handle. Only
        // expired and mismatched codes are consumed; for any other code it returns false.
        setProgress(false);
        boolean eventConsumed = false;
        switch (errorCode) {
            case ERROR_VERIFICATION_CODE_EXPIRED:
                setErrorEnabled(mInputLayoutCode, true, R.string.email_error_verification_code_expired);
                eventConsumed = true;
                break;
            case ERROR_VERIFICATION_CODE_MISMATCH:
                setErrorEnabled(mInputLayoutCode, true, R.string.email_error_wrong_verification_code);
                eventConsumed = true;
                break;
        }
        return eventConsumed;
    }

    @Override
    public boolean onStartBackgroundTask(IEmailSignInActivity.BackgroundTaskTag tag) {
        // The keyboard is hidden for every task, but only CHANGE_PASSWORD turns on this screen's
        // progress row.
        KeyboardHelper.hideKeyboard(getView());
        boolean eventConsumed = false;
        if (tag == IEmailSignInActivity.BackgroundTaskTag.CHANGE_PASSWORD) {
            setProgress(true);
            eventConsumed = true;
        }

        return eventConsumed;
    }

    @Override
    public boolean onStopBackgroundTask(IEmailSignInActivity.BackgroundTaskTag tag) {
        boolean eventConsumed = false;
        // This only claims the event. The progress row stays on until onBackgroundTaskSuccess or
        // onBackgroundTaskError resets it.
        if (tag == IEmailSignInActivity.BackgroundTaskTag.CHANGE_PASSWORD) {
            eventConsumed = true;
        }

        return eventConsumed;
    }

    @Override
    public boolean onBackgroundTaskSuccess(IEmailSignInActivity.BackgroundTaskTag tag) {
        // Stays false in every case, so the method always reports the event as not consumed, even
        // when it changes the UI.
        boolean eventConsumed = false;
        switch (tag) {
            case CHANGE_PASSWORD: {
                setProgress(false);
                break;
            }
            case REQUEST_NEW_PASSWORD: {
                // A successful REQUEST_NEW_PASSWORD, triggered by the resend dialog, shows a hint
                // that a new code was sent.
                Toast.makeText(getActivity(), R.string.verification_send_code_helper_hint, Toast.LENGTH_SHORT).show();
                break;
            }
        }

        return eventConsumed;
    }
}
