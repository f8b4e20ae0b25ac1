/*
 * Shows a non-cancellable, indeterminate progress dialog while downloads are being deleted, and
 * dismisses itself when the download service broadcasts that deletion has finished. The local
 * receiver is registered in onCreate and unregistered in onDestroy, and the retained instance
 * keeps that pairing intact across activity recreation.
 */
package travel.opas.client.ui.download;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import travel.opas.client.R;
import travel.opas.client.download.service.DownloadService;

public class DeleteProgressDialogFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = DeleteProgressDialogFragment.class.getName() + ".FRAGMENT_TAG";

    /**
     * Uses dismissAllowingStateLoss because the finish broadcast may arrive after the host has
     * saved its state, when a plain dismiss would throw.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissAllowingStateLoss();
        }
    };

    public static DeleteProgressDialogFragment getInstance() {
        DeleteProgressDialogFragment fragment = new DeleteProgressDialogFragment();
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate and onDestroy do not run again on
        // configuration changes, so the receiver stays registered for the whole deletion.
        setRetainInstance(true);
        startBroadcastReceiver();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.delete_progress));
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for the back key consumes it, so a back press cannot close the
                // dialog; other keys are left to default handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same receiver object that onCreate registered, so the finish broadcast
        // no longer reaches a destroyed fragment.
        destroyBroadcastReceiver();
    }

    private void startBroadcastReceiver() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter(DownloadService.ACTION_DELETION_FINISH);
        broadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    private void destroyBroadcastReceiver() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.unregisterReceiver(mBroadcastReceiver);
    }
}
