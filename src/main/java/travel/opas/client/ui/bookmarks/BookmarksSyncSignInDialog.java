/*
 * Asks the user whether to sign in so bookmarks can sync, and reports the answer to the fragment
 * that opened the dialog. newInstance stores the opener as the target fragment. Each button later
 * casts that target to IDialogListener, calls its positive or negative method with this dialog's
 * tag, and then dismisses. The opener must therefore implement IDialogListener.
 */
package travel.opas.client.ui.bookmarks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.tellevik.framework.ui.dialog.IDialogListener;

import travel.opas.client.R;

/**
 * A dialog which prompts the user to choose between continuing to sign in with an account and not signing in to automatically sync bookmarks
 */
public class BookmarksSyncSignInDialog extends DialogFragment {
    /**
     * Tag for showing and finding the dialog; because the listener receives getTag(), showing the
     * dialog under this tag lets the opener tell its answers apart from other dialogs.
     */
    public static final String FRAGMENT_TAG = BookmarksSyncSignInDialog.class.getSimpleName();

    /**
     * Creates the new instance of the dialog
     * @param initiator reference to the fragment, which initiated the {@link BookmarksSyncSignInDialog} to appear
     */
    public static BookmarksSyncSignInDialog newInstance( final Fragment initiator ) {
        BookmarksSyncSignInDialog dialog = new BookmarksSyncSignInDialog();
        // The target fragment is the only link back to the opener, so the button handlers find it
        // through getTargetFragment.
        dialog.setTargetFragment(initiator, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setView(R.layout.dialog_bookmark_sync_signin)
                .setPositiveButton(R.string.bookmarks_sync_sign_in_dialog_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // If there is no target fragment, the click is not reported and dismiss()
                        // is not called by this handler.
                        final IDialogListener initiator = (IDialogListener) getTargetFragment();
                        if (initiator != null) {
                            initiator.doPositiveClick(getTag());
                            dismiss();
                        }

                    }
                })
                .setNegativeButton(R.string.bookmarks_sync_sign_in_dialog_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Same steps as the positive button, but the opener is told through
                        // doNegativeClick.
                        final IDialogListener initiator = (IDialogListener) getTargetFragment();
                        if (initiator != null) {
                            initiator.doNegativeClick(getTag());
                            dismiss();
                        }
                    }
                })
                .setCancelable(false)
                .create();

    }
}
