/*
 * Plain progress screen shown while the host checks the email address. It claims only the start
 * and stop events of the CHECK_EMAIL task. It returns false for every error and every success,
 * leaving those to other handlers.
 */
package travel.opas.client.account.email;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import travel.opas.client.R;

public class EmailProgressFragment extends ABaseEmailFragment implements IEmailSignInActivity.IBackgroundTaskListener {


    public static EmailProgressFragment getInstance() {
        return new EmailProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_progress, container, false);
    }

    @Override
    public boolean onStartBackgroundTask(IEmailSignInActivity.BackgroundTaskTag tag) {
        // Returning true only for CHECK_EMAIL tells the host that this screen handles that task's
        // start and stop events.
        return tag == IEmailSignInActivity.BackgroundTaskTag.CHECK_EMAIL;
    }

    @Override
    public boolean onStopBackgroundTask(IEmailSignInActivity.BackgroundTaskTag tag) {
        return tag == IEmailSignInActivity.BackgroundTaskTag.CHECK_EMAIL;
    }

    @Override
    public boolean onBackgroundTaskError(IEmailSignInActivity.BackgroundTaskTag tag, EmailErrorCode errorCode, Exception exception) {
        return false;
    }

    @Override
    public boolean onBackgroundTaskSuccess(IEmailSignInActivity.BackgroundTaskTag tag) {
        return false;
    }
}
