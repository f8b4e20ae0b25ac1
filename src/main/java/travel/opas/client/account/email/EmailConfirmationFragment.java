/*
 * Screen where the user types the verification code sent by email and submits it, puts
 * verification off, or asks for a new code. Input is checked locally first, and only a code that
 * passes is handed to the host sign-in activity. The activity runs the work and reports back
 * through the background-task callbacks here. Those callbacks drive the progress indicator, put
 * verify errors under the input field and show a toast after a resend. Asking for a resend goes
 * through a confirmation dialog, whose answer comes back through onActivityResult with the
 * matching request code.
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

import androidx.fragment.app.FragmentManager;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.ClearErrorTextWatcher;
import travel.opas.client.ui.base.widget.ExtendedTextInputLayout;
import travel.opas.client.ui.base.widget.KeyboardHelper;
import travel.opas.client.util.AwsValidationUtils;

public class EmailConfirmationFragment extends ABaseEmailFragment implements IEmailSignInActivity.IBackgroundTaskListener {

    /**
     * Request code given to the resend dialog and matched again in onActivityResult. The two
     * places must use the same value.
     */
    private static final int REQUEST_RESEND_VERIFICATION_CODE = 0xf0f0;

    /**
     * Kept in a field so onDestroyView can detach the same watcher instance that onCreateView
     * attached.
     */
    private ClearErrorTextWatcher mTextWatcherCode;
    private EditText mEditTextCode;
    private ExtendedTextInputLayout mInputLayoutCode;
    private ProgressBar mProgressVerify;
    private TextView mProgressTextVerify;

    /**
     * Takes no arguments because the email and flow state are read from the host through the
     * inherited mEmailSignInActivity field.
     */
    public static EmailConfirmationFragment getInstance() {
        return new EmailConfirmationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_email_confirmation, container, false);

        mInputLayoutCode = rootView.findViewById(R.id.email_confirmation_code_input_layout);
        mEditTextCode = rootView.findViewById(R.id.email_confirmation_code);
        // The keyboard's Done action submits just like the Verify button. Returning true consumes
        // it, and any other action returns false so default handling still runs.
        mEditTextCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    performVerify();
                    return true;
                }
                return false;
            }
        });
        // Clears the layout's error as soon as the code is edited, so an old validation or server
        // error does not stay visible.
        mTextWatcherCode = new ClearErrorTextWatcher(mInputLayoutCode);
        mEditTextCode.addTextChangedListener(mTextWatcherCode);

        mProgressVerify = rootView.findViewById(R.id.email_confirmation_verify_progress);
        mProgressTextVerify = rootView.findViewById(R.id.email_confirmation_verify_progress_text);

        rootView.findViewById(R.id.email_confirmation_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performVerify();
            }
        });
        rootView.findViewById(R.id.email_confirmation_verify_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmailSignInActivity.verifyLater();
            }
        });
        TextView resendCodeTextView = rootView.findViewById(R.id.email_confirmation_resend_code);
        resendCodeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                // Looking up the tag stops repeated taps from stacking a second dialog. It also
                // finds a dialog the fragment manager restored after recreation.
                if (fragmentManager.findFragmentByTag("resend_verification_code_dialog_fragment") == null) {
                    // This fragment is made the target, so the dialog's positive button calls back
                    // into onActivityResult here with REQUEST_RESEND_VERIFICATION_CODE.
                    EmailResendVerificationCodeDialog dialog = EmailResendVerificationCodeDialog.getInstance(EmailConfirmationFragment.this, REQUEST_RESEND_VERIFICATION_CODE, mEmailSignInActivity.getEmail());
                    dialog.show(fragmentManager, "resend_verification_code_dialog_fragment");
                }
            }
        });
        // Starts idle, with the spinner gone and the label showing the verify text rather than the
        // in-progress text.
        setProgress(false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        StatisticHelper.sendScreenView(getContext(), R.string.ga_screen_user_account_email_verify);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the resend request is handled. RESULT_OK comes from the dialog's positive button,
        // and the resend it triggers ends in the toast in onBackgroundTaskSuccess.
        switch (requestCode) {
            case REQUEST_RESEND_VERIFICATION_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    mEmailSignInActivity.resendConfirmationCode();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guards against a view that was never created, where there is no listener to remove.
        if (mEditTextCode != null) {
            mEditTextCode.removeTextChangedListener(mTextWatcherCode);
        }
    }

    /**
     * A code that fails validation only marks the field, and nothing is sent to the activity.
     */
    private void performVerify() {
        if (!validateCode()) {
            return;
        }
        mEmailSignInActivity.verifyUser(mEditTextCode.getText().toString());
    }

    private boolean validateCode() {
        // Only the SUCCESS result counts as valid. Any other result turns the field's error on,
        // using the resource id mapped from that result.
        AwsValidationUtils.AwsVerificationCodeValidationResult result = AwsValidationUtils.validateVerificationCode(mEditTextCode.getText().toString());
        int errorRes = AwsValidationUtils.getVerificationCodeValidationErrorResourceId(result);
        boolean hasError = result != AwsValidationUtils.AwsVerificationCodeValidationResult.SUCCESS;
        setErrorEnabled(mInputLayoutCode, hasError, errorRes);
        return !hasError;
    }

    private void setProgress(boolean progress) {
        // The views stay null until onCreateView has run, so a callback that arrives earlier
        // changes nothing.
        if (mProgressVerify != null && mProgressTextVerify != null) {
            if (progress) {
                mProgressVerify.setVisibility(View.VISIBLE);
                mProgressTextVerify.setText(R.string.verifying_email);
            } else {
                mProgressVerify.setVisibility(View.GONE);
                mProgressTextVerify.setText(R.string.verify_email);
            }
        }
    }

    @Override
    public boolean onBackgroundTaskError(IEmailSignInActivity.BackgroundTaskTag tag, EmailErrorCode errorCode, Exception exception) {
        // Progress is cleared for every error, whatever its tag. Only a VERIFY task with a
        // mismatched or expired code is handled here, by showing a message under the field and
        // returning true. For example, ERROR_VERIFICATION_CODE_EXPIRED on VERIFY shows the expiry
        // message and returns true, while ERROR_IO_EXCEPTION on VERIFY returns false.
        setProgress(false);
        switch (tag) {
            case VERIFY:
                switch (errorCode) {
                    case ERROR_VERIFICATION_CODE_MISMATCH:
                        setErrorEnabled(mInputLayoutCode, true, R.string.email_error_wrong_verification_code);
                        return true;
                    case ERROR_VERIFICATION_CODE_EXPIRED:
                        setErrorEnabled(mInputLayoutCode, true, R.string.email_error_verification_code_expired);
                        return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onStartBackgroundTask(IEmailSignInActivity.BackgroundTaskTag tag) {
        // The keyboard is hidden whenever any task starts, but only VERIFY shows the spinner and
        // is claimed by returning true.
        KeyboardHelper.hideKeyboard(getView());
        switch (tag) {
            case VERIFY:
                setProgress(true);
                return true;
        }
        return false;
    }

    @Override
    public boolean onBackgroundTaskSuccess(IEmailSignInActivity.BackgroundTaskTag tag) {
        switch (tag) {
            // A successful resend shows a short toast. The method still returns false for every
            // tag.
            case RESEND_CONFIRMATION_CODE:
                Toast.makeText(getActivity(), R.string.verification_send_code_helper_hint, Toast.LENGTH_SHORT).show();
                break;
        }
        return false;
    }

    @Override
    public boolean onStopBackgroundTask(IEmailSignInActivity.BackgroundTaskTag tag) {
        return false;
    }
}
