/*
 * Checks the typed email, then hands the sign-in to a headless fragment that is kept under a fixed
 * tag, so it is found again after the activity is recreated. The fragment reports back through the
 * IAWSAuthenticatorActivity callbacks, which switch the busy state and deliver the token or an
 * error. Only a successful sign-in stores a result for finish to send.
 */
package travel.opas.client.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;

import travel.opas.client.R;
import travel.opas.client.account.aws.signin.AWSAuthenticatorBackgroundFragment;
import travel.opas.client.account.aws.signin.IAWSAuthenticatorActivity;
import travel.opas.client.account.email.EmailErrorCode;

/**
 * The sign-in screen that AWSAuthenticator hands AccountManager: the user gives an email, the
 * AWSAuthenticatorBackgroundFragment runs EmailSignInActivity on it and gets the AWS token, and the
 * result (account and token, or an error) goes back to AccountManager's response.
 */
public class AWSAuthenticatorActivity extends AppCompatActivity implements IAWSAuthenticatorActivity {
    /**
     * Both onCreate and signIn look the fragment up under this tag.
     */
    private static final String BACKGROUND_FRAGMENT_TAG = "aws_authenticator_background_fragment";

    /**
     * Null when the activity was not started by AccountManager. It is cleared once finish has
     * answered.
     */
    private AccountAuthenticatorResponse mResponse;
    /**
     * Set only by onAWSSignIn. While it stays null, finish reports a cancel.
     */
    private Bundle mResult;
    private TextInputLayout mEmailLayout;
    private EditText mEmail;
    private ProgressBar mProgress;
    private View mContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // onRequestContinued tells AccountManager the request is still in progress while this
        // screen is shown.
        if (mResponse != null) {
            mResponse.onRequestContinued();
        }
        setContentView(R.layout.activity_aws_authenticator);
        setTitle(R.string.pref_sign_in_title);
        mEmailLayout = findViewById(R.id.aws_email_input_layout);
        mEmail = findViewById(R.id.aws_email);
        mProgress = findViewById(R.id.aws_progress);
        mContinue = findViewById(R.id.aws_email_continue);
        mContinue.setOnClickListener(v -> signIn());

        FragmentManager fm = getSupportFragmentManager();
        AWSAuthenticatorBackgroundFragment fragment = (AWSAuthenticatorBackgroundFragment) fm.findFragmentByTag(BACKGROUND_FRAGMENT_TAG);
        if (fragment == null) {
            fragment = AWSAuthenticatorBackgroundFragment.getInstance();
            // commitNow attaches the fragment at once, so signIn's findFragmentByTag finds it.
            fm.beginTransaction().add(fragment, BACKGROUND_FRAGMENT_TAG).commitNow();
        }
        if (savedInstanceState == null) {
            // an email that still waits for its confirmation code is offered again
            mEmail.setText(fragment.getUnverifiedEmail());
        }
        // A task started before recreation may still be running, so the busy state comes from the
        // fragment.
        setBusy(fragment.isIsBusy());
    }

    /**
     * An empty or malformed email is refused here, before any request.
     */
    private void signIn() {
        // Trimmed so spaces around a pasted address do not fail the pattern.
        String email = mEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailLayout.setError(getString(R.string.email_validation_invalid));
            return;
        }
        // signIn does not set the busy state itself; that happens when the fragment calls
        // onStartBackgroundTask.
        mEmailLayout.setError(null);
        ((AWSAuthenticatorBackgroundFragment) getSupportFragmentManager().findFragmentByTag(BACKGROUND_FRAGMENT_TAG)).signInEmail(email);
    }

    private void setBusy(boolean busy) {
        mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        mContinue.setEnabled(!busy);
    }

    @Override
    public void onEmailSignInCancel(boolean verifyLater) {
        setBusy(false);
        // When verifyLater is false, the screen stays open for another try.
        if (verifyLater) {
            // the user verifies the email later: the request ends here
            finish();
        }
    }

    @Override
    public void onAWSSignIn(String token) {
        // Account, type and token type come from the launching intent's extras. Android's Account
        // constructor throws if the name or type is empty.
        String accountName = getIntent().getStringExtra("account_name");
        String accountType = getIntent().getStringExtra("account_type");
        Account account = new Account(accountName, accountType);
        AccountManager accountManager = AccountManager.get(this);
        // The false result when the account already exists is ignored, and the token is stored
        // either way.
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, getIntent().getStringExtra("token_type"), token);
        mResult = new Bundle();
        mResult.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
        mResult.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        mResult.putString(AccountManager.KEY_AUTHTOKEN, token);
        // No data intent is set: the account and token reach AccountManager through finish.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onAWSSignInFailure() {
        setBusy(false);
        // The busy state is cleared and the error is shown under the email field, so the user can
        // try again.
        mEmailLayout.setError(getString(R.string.toast_settings_sign_in_error));
    }

    @Override
    public void onEmailSignInError(EmailErrorCode errorCode, String exceptionMessage) {
        setBusy(false);
        mEmailLayout.setError(exceptionMessage);
    }

    @Override
    public void onStartBackgroundTask() {
        setBusy(true);
    }

    @Override
    public void onStopBackgroundTask() {
        setBusy(false);
    }

    /**
     * AccountManager hears once: the account and token after a sign-in, else that it was canceled.
     */
    @Override
    public void finish() {
        if (mResponse != null) {
            // A sign-in that fails without closing leaves mResult null, so leaving the screen then
            // reports ERROR_CODE_CANCELED.
            if (mResult != null) {
                mResponse.onResult(mResult);
            } else {
                mResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mResponse = null;
        }
        super.finish();
    }
}
