/*
 * Collects an email address, validates it and asks the host activity to send an invitation in the
 * device language, then mirrors the progress of background task 1 on screen. The three ViewState
 * values form a small state machine: IDLE goes to PROGRESS when the task starts, then to DONE on
 * success or back to IDLE on failure, and editing the text in DONE returns to IDLE. The state is
 * saved in the instance state and applied again whenever the view is rebuilt. The host must
 * implement IWelcomeToCMSActivity, which also delivers the task events.
 */
package travel.opas.client.ui.user.story.welcometocms;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import org.tellevik.framework.tanker.TankerError;

import travel.opas.client.R;
import travel.opas.client.ui.base.fragment.background.IBackgroundTaskListener;
import travel.opas.client.ui.base.widget.KeyboardHelper;
import travel.opas.client.util.ViewUtils;

public class WelcomeToCMSFragment extends Fragment {
    public static final String FRAGMENT_TAG = WelcomeToCMSFragment.class.getName() + ".FRAGMENT_TAG";
    /**
     * Bundle key for the whole mViewState, not only the button's state.
     */
    private static final String EXTRA_BUTTON_STATE = WelcomeToCMSFragment.class.getName() + "#EXTRA_BUTTON_STATE";
    private IWelcomeToCMSActivity mActivity;
    private TextInputEditText mEditTextEmail;
    private TextInputLayout mInputLayoutEmail;
    private RelativeLayout mButtonSend;
    private TextView mButtonClose;
    /**
     * Current screen state, written only by onCreate and ApplyViewState; it is kept even while no
     * view exists.
     */
    private ViewState mViewState;
    private TextView mMessage;

    private TextWatcher mEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Any edit after a finished invitation re-enables sending so another address can be
            // invited; in IDLE and PROGRESS edits change nothing.
            if (mViewState == ViewState.DONE) {
                ApplyViewState(ViewState.IDLE);
            }
        }
    };

    private View.OnClickListener mButtonSendOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The short-circuit means validateEmail, and its error and shake, run only in IDLE, so
            // taps during PROGRESS or DONE are ignored silently.
            if (mViewState.equals(ViewState.IDLE) && validateEmail()) {
                String language = Locale.getDefault().getLanguage();
                // An empty default language falls back to "en" from Locale.US; a device locale
                // fr_FR yields "fr".
                String inviteLanguage = TextUtils.isEmpty(language) ? Locale.US.getLanguage() : language;
                String email = mEditTextEmail.getText().toString();
                KeyboardHelper.hideKeyboard(v);
                mActivity.inviteContentProvider(email, inviteLanguage);
            }
        }
    };

    /**
     * Events are consumed (true) only for task id 1; any other id returns false and leaves the
     * state untouched.
     */
    private IBackgroundTaskListener mBackgroundTaskListener = new IBackgroundTaskListener() {
        @Override
        public boolean onBackgroundTaskStarted(final Integer taskId, final Bundle arguments) {
            if (taskId != 1) {
                return false;
            }
            ApplyViewState(ViewState.PROGRESS);
            return true;
        }

        @Override
        public boolean onBackgroundTaskResult(final Integer taskId, final Bundle result) {
            if (taskId != 1) {
                return false;
            }
            // Only the exact status "success" counts as success; a missing status or any other
            // value takes the failure branch.
            String status = result.getString("extra_key_status");
            if (status != null && status.equals("success")) {
                ApplyViewState(ViewState.DONE);
            } else {
                // The error bundle is wrapped in TankerError; error code 1 also shows a short
                // toast, and every failure returns to IDLE so the user can retry.
                if (new TankerError(result.getBundle("extra_key_error")).getErrorCode() == 1) {
                    Toast.makeText(getContext(), R.string.explore_error_no_connection_title, Toast.LENGTH_SHORT).show();
                }
                ApplyViewState(ViewState.IDLE);
            }
            return true;
        }

        @Override
        public boolean onBackgroundTaskStopped(final Integer taskId, final Bundle arguments) {
            // Stop events are never consumed and do not change the state, so a stopped task can
            // leave the screen in PROGRESS.
            return false;
        }
    };

    /**
     * Factory with no arguments; all state comes from onCreate and the host.
     */
    public static WelcomeToCMSFragment getInstance() {
        return new WelcomeToCMSFragment();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Fails fast at attach time, because every later call to mActivity relies on this cast.
        if (context instanceof IWelcomeToCMSActivity == false) {
            throw new RuntimeException("Context must be instance of IWelcomeToCMSActivity");
        }
        mActivity = (IWelcomeToCMSActivity) context;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration happens here and is undone in onDestroyView, so task events reach this
        // fragment only while its view exists.
        mActivity.registerBackgroundTaskListener(mBackgroundTaskListener);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rotation during PROGRESS restores PROGRESS, so the inputs stay disabled until the task
        // result arrives.
        mViewState = savedInstanceState != null ? (ViewState) savedInstanceState.getSerializable(EXTRA_BUTTON_STATE) : ViewState.IDLE;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome_to_cms, container, false);
        mMessage = ViewUtils.findViewById(rootView, R.id.message, TextView.class);
        mEditTextEmail = ViewUtils.findViewById(rootView, R.id.edit_text_email, TextInputEditText.class);
        mEditTextEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard's Done action reuses the send listener, so it gets the same
                    // IDLE and validation checks.
                    mButtonSendOnClickListener.onClick(mButtonSend);
                    return true;
                }
                return false;
            }
        });
        mEditTextEmail.addTextChangedListener(mEditTextWatcher);
        mInputLayoutEmail = ViewUtils.findViewById(rootView, R.id.input_layout_email, TextInputLayout.class);

        mButtonSend = ViewUtils.findViewById(rootView, R.id.button_send, RelativeLayout.class);
        if (mButtonSend != null) {
            mButtonSend.setOnClickListener(mButtonSendOnClickListener);
        }
        mButtonClose = ViewUtils.findViewById(rootView, R.id.button_close, TextView.class);
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Finishes the whole host activity; the button is visible only in DONE.
                getActivity().finish();
            }
        });
        // Pushes the restored or initial state onto the newly inflated views.
        ApplyViewState(mViewState);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_BUTTON_STATE, mViewState);
    }

    @Override
    public void onDestroyView() {
        // The listener is unregistered first so a late task result cannot reach views that are
        // being released.
        mActivity.unregisterBackgroundTaskListener(mBackgroundTaskListener);
        if (mEditTextEmail != null) {
            mEditTextEmail.setOnEditorActionListener(null);
            mEditTextEmail.removeTextChangedListener(mEditTextWatcher);
        }
        mEditTextEmail = null;
        mInputLayoutEmail = null;
        if (mButtonSend != null) {
            mButtonSend.setOnClickListener(null);
        }
        mButtonSend = null;
        if (mButtonClose != null) {
            mButtonClose.setOnClickListener(null);
        }
        mButtonClose = null;
        mMessage = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    private boolean validateEmail() {
        int errorResId = -1;
        String email = mEditTextEmail.getText().toString().trim();

        if (email.isEmpty()) {
            errorResId = R.string.email_validation_empty;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorResId = R.string.email_validation_invalid;
        }
        if (errorResId != -1) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
            mInputLayoutEmail.setError(getString(errorResId));
            mInputLayoutEmail.startAnimation(animation);
            return false;
        } else {
            mInputLayoutEmail.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * If no view exists (mButtonSend is null) only the state is recorded, to be applied later by
     * onCreateView. IDLE enables everything and hides the image and progress bar; PROGRESS
     * disables input and button and shows the progress bar; DONE keeps input enabled, disables
     * sending, and shows the image, the close button and the done message.
     */
    private void ApplyViewState(ViewState state) {
        if (mButtonSend != null) {
            switch (state) {
                case IDLE:
                    mEditTextEmail.setEnabled(true);
                    mInputLayoutEmail.setEnabled(true);
                    mButtonSend.setEnabled(true);
                    mButtonSend.findViewById(R.id.image).setVisibility(View.GONE);
                    mButtonSend.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    ((TextView) mButtonSend.findViewById(R.id.text)).setText(R.string.welcome_to_cms_send_invitation);
                    mButtonClose.setVisibility(View.GONE);
                    mMessage.setText(R.string.welcome_to_cms_message);
                    break;
                case PROGRESS:
                    mEditTextEmail.setEnabled(false);
                    mInputLayoutEmail.setEnabled(false);
                    mButtonSend.setEnabled(false);
                    mButtonSend.findViewById(R.id.image).setVisibility(View.GONE);
                    mButtonSend.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    ((TextView) mButtonSend.findViewById(R.id.text)).setText(R.string.welcome_to_cms_send_invitation_progress);
                    mButtonClose.setVisibility(View.GONE);
                    mMessage.setText(R.string.welcome_to_cms_message);
                    break;
                case DONE:
                    mEditTextEmail.setEnabled(true);
                    mInputLayoutEmail.setEnabled(true);
                    mButtonSend.setEnabled(false);
                    mButtonSend.findViewById(R.id.image).setVisibility(View.VISIBLE);
                    mButtonSend.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    ((TextView) mButtonSend.findViewById(R.id.text)).setText(R.string.welcome_to_cms_send_invitation_done);
                    mButtonClose.setVisibility(View.VISIBLE);
                    mMessage.setText(R.string.welcome_to_cms_message_done);
                    break;
            }
        }
        mViewState = state;
    }

    /**
     * Enum values are Serializable, which lets onSaveInstanceState store the state with
     * putSerializable.
     */
    private enum ViewState {
        IDLE,
        PROGRESS,
        DONE,
    }
}
