/*
 * The text always goes into text1. When the launch intent carries a URI, a dialog offers to open
 * it. mUrlDialogDismissed is set by every dialog outcome and kept in saved state, so an answered
 * dialog does not reappear after the activity is recreated.
 */
package travel.opas.client.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import travel.opas.client.R;
import travel.opas.client.ui.base.activity.BaseActivity;

/**
 * An Activity to display the result of a QR Code Scan.
 * It will always display the text it is given, 
 *     and offer to open the link if a URI is given. 
 * Use one of the two static methods for launching the result Intent. 
 */
public class QRCodeResultActivity extends BaseActivity {

    /**
     * Keys carry the canonical class name as a prefix, so they do not clash with other extras.
     */
    private final static String EXTRA_TEXT = QRCodeResultActivity.class.getCanonicalName() + "#EXTRA_TEXT";
    private final static String EXTRA_URI = QRCodeResultActivity.class.getCanonicalName() + "#EXTRA_URI";
    /**
     * Used as a saved-state key, not as an intent extra.
     */
    private final static String EXTRA_URL_DIALOG_DISMISSED = QRCodeResultActivity.class.getCanonicalName() + "#EXTRA_URL_DIALOG_DISMISSED";
    
    public final static Intent getLaunchIntent(Context context, String text) {
        Intent i = new Intent(context, QRCodeResultActivity.class);
        i.putExtra(EXTRA_TEXT, text);
        return i;
    }

    /**
     * Only this overload adds EXTRA_URI, so only intents built with it offer to open a link.
     */
    public final static Intent getLaunchIntent(Context context, String text, String uri) {
        Intent i = new Intent(context, QRCodeResultActivity.class);
        i.putExtra(EXTRA_TEXT, text);
        i.putExtra(EXTRA_URI, uri);
        return i;
    }

    private boolean mUrlDialogDismissed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.qrcode_result_activity_title);
        setContentView(R.layout.activity_qrcode_result);
        Intent intent = getIntent();
        TextView text = (TextView) findViewById(android.R.id.text1);
        String textString = intent.getStringExtra(EXTRA_TEXT);
        text.setText(textString);
        // Restored from saved state; it is false on a fresh launch.
        mUrlDialogDismissed = savedInstanceState != null ? 
                savedInstanceState.getBoolean(EXTRA_URL_DIALOG_DISMISSED) : 
                    false;
        // The dialog depends on the extra being present, not on its value. If the activity is
        // recreated while the dialog is open and unanswered, the flag is still false and the
        // dialog is shown again.
        if (intent.hasExtra(EXTRA_URI)&&!mUrlDialogDismissed) {
            AlertDialog dialog = buildUriOpenDialog(textString, intent.getStringExtra(EXTRA_URI));
            dialog.show();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_URL_DIALOG_DISMISSED, mUrlDialogDismissed);
    }
    
    private AlertDialog buildUriOpenDialog(String text, final String uri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The scanned text is formatted into the message resource, so the user sees what will be
        // opened.
        builder.setMessage(getResources().getString(R.string.dialog_qr_open_url_message, text))
            .setTitle(getResources().getString(R.string.dialog_qr_open_url_title))
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling counts as an answer, just like yes or no.
                    mUrlDialogDismissed = true;
                }
            })
            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mUrlDialogDismissed = true;
                    // ACTION_VIEW lets the system choose an app for the parsed URI.
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    try {
                        startActivity(urlIntent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this URI; the scanned text stays on screen.
                    }
                }
            })
            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mUrlDialogDismissed = true;
                }
            });
        return builder.create();
    }
}
