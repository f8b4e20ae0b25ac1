/*
 * Asks the user to share a story. The dialog uses the common dialog layout, which is filled when
 * it is shown: title, icon, message and button colours. Share and Later each log a statistics
 * event and then call the target fragment's IDialogListener with FRAGMENT_TAG. A cancel logs its
 * own event. newInstance stores the fragment that should receive the clicks.
 */
package travel.opas.client.ui.ta.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.tellevik.framework.ui.dialog.IDialogListener;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;

public class TouristAttractionShareDialog extends DialogFragment {
    public static final String FRAGMENT_TAG = TouristAttractionShareDialog.class.getSimpleName();

    public static TouristAttractionShareDialog newInstance(Fragment target) {
        TouristAttractionShareDialog instance = new TouristAttractionShareDialog();
        // The request code is unused here. The target must implement IDialogListener, or the cast
        // in either click handler throws.
        instance.setTargetFragment(target, 0);

        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(R.layout.dialog_common)
                .setPositiveButton(R.string.tourist_attraction_share_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast runs before the null check. With no target the statistic is
                        // still logged and the callback is skipped.
                        IDialogListener listener = (IDialogListener) getTargetFragment();
                        StatisticHelper.onUserStoryShareScreen("Share");
                        if (listener != null) {
                            listener.doPositiveClick(FRAGMENT_TAG);
                        }
                    }
                })
                .setNegativeButton(R.string.tourist_attraction_share_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IDialogListener listener = (IDialogListener) getTargetFragment();
                        StatisticHelper.onUserStoryShareScreen("Later");
                        if (listener != null) {
                            listener.doNegativeClick(FRAGMENT_TAG);

                        }
                    }
                })
                .create();

        // The custom layout's views can only be found once the dialog is shown, so they are filled
        // in onShow. Each lookup is null-checked in case the layout lacks that id.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Context context = getContext();
                // Without a context the fragment is detached, and the dialog keeps its layout
                // defaults.
                if (context == null) {
                    return;
                }
                TextView title = (TextView) alertDialog.findViewById(R.id.title);
                if (title != null) {
                    title.setText(R.string.tourist_attraction_share_dialog_title);
                }

                ImageView icon = (ImageView) alertDialog.findViewById(R.id.icon);
                if (icon != null) {
                    icon.setImageResource(R.drawable.ic_image_dialog_share_a_story);
                }

                TextView message = (TextView) alertDialog.findViewById(R.id.message);
                if (message != null) {
                    message.setText(R.string.tourist_attraction_share_dialog_message);
                }

                // Colour resources need the context checked above; the buttons come from
                // AlertDialog after it is shown.
                TextView positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    positiveButton.setTextColor(ContextCompat.getColor(context, R.color.primary));

                }
                TextView negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negativeButton != null) {
                    negativeButton.setTextColor(ContextCompat.getColor(context, R.color.black80));
                }
            }
        });
        return alertDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or outside touch cancels the dialog and logs Cancel. Button presses dismiss
        // without cancelling, so they log only Share or Later.
        super.onCancel(dialog);

        StatisticHelper.onUserStoryShareScreen("Cancel");
    }
}
