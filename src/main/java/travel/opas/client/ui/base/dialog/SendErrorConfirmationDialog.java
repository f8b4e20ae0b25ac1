/*
 * Asks the user whether to report an error. Yes opens the UserVoice contact screen through
 * UserVoiceHelper, passing the optional object title; No only dismisses. newInstance stores the
 * title, text and object title in the arguments, and onCreateDialog reads them back when the
 * dialog is built.
 */
package travel.opas.client.ui.base.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import travel.opas.client.R;
import travel.opas.client.uservoice.UserVoiceHelper;

public class SendErrorConfirmationDialog extends DialogFragment {

	private static final String EXTRA_TITLE = SendErrorConfirmationDialog.class.getSimpleName() + "#EXTRA_TITLE";
	private static final String EXTRA_TEXT = SendErrorConfirmationDialog.class.getSimpleName() + "#EXTRA_TEXT";
	private static final String EXTRA_OBJECT_TITLE = SendErrorConfirmationDialog.class.getSimpleName() + "#EXTRA_OBJECT_TITLE";

	public static SendErrorConfirmationDialog newInstance(final String title, final String text, final String objectTitle) {
		final SendErrorConfirmationDialog ret = new SendErrorConfirmationDialog();
		final Bundle args = new Bundle();
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_TEXT, text);
		// The object-title key is written only when a value exists. getString returns null for a
		// missing key, so onCreateDialog sees null in both cases.
		if (objectTitle != null) {
			args.putString(EXTRA_OBJECT_TITLE, objectTitle);
		}
		ret.setArguments(args);
		return ret;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final String title = getArguments().getString(EXTRA_TITLE);
		final String text = getArguments().getString(EXTRA_TEXT);
		final String objectTitle = getArguments().getString(EXTRA_OBJECT_TITLE);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A null title is replaced with an empty string before it reaches the builder.
		builder
				.setIcon(R.drawable.ic_dialog_alert)
				.setTitle(title != null ? title : "")
				.setMessage(text)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// getActivity is null once the fragment is detached; in that case the
						// contact screen is not started.
						if (getActivity() != null) {
							UserVoiceHelper.startUserVoiceContactUs(getActivity(), objectTitle);
							dialog.dismiss();
						}
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
		return builder.create();
	}
}
