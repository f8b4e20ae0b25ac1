/*
 * Collects a password and display name to create an account under the email the host supplies, and
 * passes them on through mEmailSignInActivity.signUpUser. Both the create button and the Done key
 * on the name field run performSignUp, which checks the password and then the name with
 * AwsValidationUtils and stops at the first failure. Host background-task callbacks toggle the
 * inline progress bar and label whatever the tag, and a server-side invalid-password code is shown
 * on the password field.
 */
package travel.opas.client.account.email;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import travel.opas.client.R;
import travel.opas.client.account.email.IEmailSignInActivity.BackgroundTaskTag;
import travel.opas.client.account.email.IEmailSignInActivity.IBackgroundTaskListener;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.ClearErrorTextWatcher;
import travel.opas.client.ui.base.widget.KeyboardHelper;
import travel.opas.client.util.AwsValidationUtils;

public class EmailSignUpFragment extends ABaseEmailFragment implements IBackgroundTaskListener {
    private EditText mEditTextEmail;
    private EditText mEditTextPassword;
    private TextInputLayout mInputLayoutPassword;
    private ClearErrorTextWatcher mTextWatcherPassword;
    private EditText mEditTextName;
    private ClearErrorTextWatcher mTextWatcherName;
    private TextInputLayout mInputLayoutName;
    private ProgressBar mProgressSignUp;
    private TextView mProgressTextSignUp;

    public static EmailSignUpFragment getInstance() {
        return new EmailSignUpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_sign_up, container, false);
        // The email is taken from the host and locked, so the account is always created for that
        // address.
        mEditTextEmail = view.findViewById(R.id.text_view_email);
        mEditTextEmail.setText(mEmailSignInActivity.getEmail());
        mEditTextEmail.setEnabled(false);

        mInputLayoutPassword = view.findViewById(R.id.input_layout_password);
        mEditTextPassword = view.findViewById(R.id.edit_text_password);
        // Both watchers are kept in fields so onDestroyView can remove the same instances.
        mTextWatcherPassword = new ClearErrorTextWatcher(mInputLayoutPassword);
        mEditTextPassword.addTextChangedListener(mTextWatcherPassword);

        mInputLayoutName = view.findViewById(R.id.input_layout_name);
        mEditTextName = view.findViewById(R.id.edit_text_name);
        mEditTextName.addTextChangedListener(mTextWatcherName = new ClearErrorTextWatcher(mInputLayoutName));
        // Done on the name field submits the form; the password field gets no editor action
        // listener here.
        mEditTextName.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    performSignUp();
                    return true;
                }
                return false;
            }
        });

        mProgressSignUp = view.findViewById(R.id.progress_sign_up);
        mProgressTextSignUp = view.findViewById(R.id.text_progress_sign_up);
        RelativeLayout layoutSignUpButton = view.findViewById(R.id.layout_sign_up_button);
        layoutSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSignUp();
            }
        });

        TextView textViewTerms = view.findViewById(R.id.text_view_terms_hint);
        // The terms hint is parsed as HTML, and LinkMovementMethod makes the links in it respond
        // to taps.
        textViewTerms.setText(Html.fromHtml(getString(R.string.sign_up_terms_hint)));
        textViewTerms.setMovementMethod(LinkMovementMethod.getInstance());

        setProgress(false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        StatisticHelper.sendScreenView(getContext(), R.string.ga_screen_user_account_email_sign_up);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mEditTextPassword != null) {
            mEditTextPassword.removeTextChangedListener(mTextWatcherPassword);
        }
        if (mEditTextName != null) {
            mEditTextName.removeTextChangedListener(mTextWatcherName);
        }
    }

    private void performSignUp() {
        // The password is checked first, so when both fields are invalid only the password error
        // shows until it is fixed.
        if (!validatePassword()) {
           return;
        }

        if (!validateName()) {
            return;
        }

        mEmailSignInActivity.signUpUser(mEditTextEmail.getText().toString(), mEditTextPassword.getText().toString(), mEditTextName.getText().toString());
    }

    private boolean validatePassword() {
        // The result enum is mapped to a message resource; on SUCCESS that id is still passed, but
        // errorState is false, so the error is switched off.
        AwsValidationUtils.AwsPasswordValidationResult result = AwsValidationUtils.validatePassword(mEditTextPassword.getText().toString());
        int messageResId = AwsValidationUtils.getPasswordValidationErrorResourceId(result);
        boolean errorState = result != AwsValidationUtils.AwsPasswordValidationResult.SUCCESS;

        setErrorEnabled(mInputLayoutPassword, errorState, messageResId);
        return !errorState;
    }

    private boolean validateName() {
        // Same pattern as validatePassword, applied to the name field and its own result enum.
        AwsValidationUtils.AwsUserNameValidationResult result = AwsValidationUtils.validateUserName(mEditTextName.getText().toString());
        int messageResId = AwsValidationUtils.getUserNameValidationErrorResourceId(result);
        boolean errorState = result != AwsValidationUtils.AwsUserNameValidationResult.SUCCESS;

        setErrorEnabled(mInputLayoutName, errorState, messageResId);
        return !errorState;
    }

    private void setProgress(boolean progress) {
        // Null guard for calls made before onCreateView has found the views.
        if (mProgressSignUp != null && mProgressTextSignUp != null) {
            if (progress) {
                mProgressSignUp.setVisibility(View.VISIBLE);
                mProgressTextSignUp.setText(R.string.creating_account);
            } else {
                mProgressSignUp.setVisibility(View.GONE);
                mProgressTextSignUp.setText(R.string.create_account);
            }
        }
    }

    @Override
    public boolean onBackgroundTaskError(BackgroundTaskTag tag, EmailErrorCode code, Exception exception) {

        // The tag is ignored; only ERROR_SIGN_UP_INVALID_PASSWORD is shown and returns true, other
        // codes return false, and hiding progress is left to onStopBackgroundTask.
        if (code == EmailErrorCode.ERROR_SIGN_UP_INVALID_PASSWORD) {
            setErrorEnabled(mInputLayoutPassword, true, R.string.password_validation_common);
            return true;
        }
        return false;
    }

    @Override
    public boolean onStartBackgroundTask(BackgroundTaskTag tag) {
        // Reacts the same way to every tag: hides the keyboard, clears the password error, shows
        // progress and returns true.
        KeyboardHelper.hideKeyboard(getView());
        setErrorEnabled(mInputLayoutPassword, false, -1);
        setProgress(true);
        return true;
    }

    @Override
    public boolean onStopBackgroundTask(BackgroundTaskTag tag) {
        // Hides progress and returns true for every tag.
        setProgress(false);
        return true;

    }

    @Override
    public boolean onBackgroundTaskSuccess(BackgroundTaskTag tag) {
        // Hides progress but returns false, unlike onStopBackgroundTask.
        setProgress(false);
        return false;
    }
}
