/*
 * Dialog that offers to install an external audio recorder app. It uses the shared dialog_common
 * layout and fills in its title, icon and message once the dialog is shown, also recoloring both
 * buttons. The positive button opens the app's store page through a market: URI, falling back to a
 * web URL when nothing handles that scheme. The negative button only closes the dialog.
 */
package travel.opas.client.ui.user.story;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import travel.opas.client.R;

public class ExternalRecorderDialog extends DialogFragment {
    public static final String FRAGMENT_TAG = ExternalRecorderDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(R.layout.dialog_common)
                .setPositiveButton(R.string.external_recorder_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PackageManager packageManager = getContext().getPackageManager();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sonymobile.androidapp.audiorecorder"));
                        // An empty list means no installed app handles market: URIs, so the https
                        // link is used instead and opens in whatever handles web URLs.
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
                        if (activities.size() == 0) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sonymobile.androidapp.audiorecorder"));
                        }
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing
                    }
                })
                .create();

        // The custom layout's views and the dialog buttons are only reliably available once the
        // dialog is shown, so they are filled in here rather than right after create().
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Context context = getContext();
                // Colors need a Context, so nothing is set up if the fragment is no longer
                // attached.
                if (context == null) return;

                // Each view lookup is null-checked, so a layout missing an id simply leaves that
                // part unset.
                TextView titleTV = (TextView) alertDialog.findViewById(R.id.title);
                if (titleTV != null) {
                    titleTV.setText(R.string.external_recorder_dialog_title);
                }

                ImageView iconIV = (ImageView) alertDialog.findViewById(R.id.icon);
                if (iconIV != null) {
                    iconIV.setImageResource(R.drawable.ic_image_dialog_record_in_other_app);
                }

                TextView messageTV = (TextView) alertDialog.findViewById(R.id.message);
                if (messageTV != null) {
                    messageTV.setText(R.string.external_recorder_dialog_message);
                }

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
}
