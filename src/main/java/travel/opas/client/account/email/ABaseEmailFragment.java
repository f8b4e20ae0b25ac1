/*
 * Base class for the email sign-in screens. While attached, it holds the host as
 * IEmailSignInActivity. It also offers helpers that mark a text input with an error and shake it.
 */
package travel.opas.client.account.email;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import travel.opas.client.R;

public class ABaseEmailFragment extends Fragment {

    // Object
    protected IEmailSignInActivity mEmailSignInActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws if the host does not implement IEmailSignInActivity. The field is null
        // after onDetach, so subclasses must not use it then.
        mEmailSignInActivity = (IEmailSignInActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mEmailSignInActivity = null;
    }

    protected void startShakeAnimation(View view) {
        if (view == null) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        view.startAnimation(animation);
    }

    protected void setErrorEnabled(final TextInputLayout inputLayout, boolean onOff, int resId) {
        if (inputLayout == null) {
            return;
        }

        if (onOff) {
            inputLayout.requestFocus();
            // A resId of -1 means no error text is set, but the field still gets focus and shakes.
            if (resId != -1) {
                inputLayout.setError(getString(resId));
            }
            startShakeAnimation(inputLayout);
        } else {
            // Turning an error off removes the error text and the space kept for it.
            inputLayout.setErrorEnabled(false);
        }
    }
}
