/*
 * Builds an alert dialog for a free walking playback error, choosing its title, message and
 * buttons from two integers kept in the fragment arguments. newInstance reads the playback state
 * from the binder once, turns it into a mode, and stores that mode with the error code. onCreate
 * restores both before onCreateDialog runs, so a recreated fragment shows the same dialog.
 * Location errors offer a button that opens the system location settings, and every other button
 * only dismisses.
 */
package travel.opas.client.ui.fwm.error;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import travel.opas.client.R;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.fwm.IFreeWalkingPlaybackBinder;

public class FreeWalkingErrorDialog extends DialogFragment {
    public static final String FRAGMENT_TAG = FreeWalkingErrorDialog.class.getSimpleName();

    private static final String ARGS_EXTRA_ERROR_MODE = FreeWalkingErrorDialog.class.getSimpleName() + "#ARGS_EXTRA_ERROR_MODE";
    private static final String ARGS_EXTRA_ERROR_CODE = FreeWalkingErrorDialog.class.getSimpleName() + "#ARGS_EXTRA_ERROR_CODE";

    private int mErrorMode, mErrorCode;

    private DialogInterface.OnClickListener mLocationSettingsClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getActivity().startActivity(intent);
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener mDismissClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismiss();
        }
    };

    /**
     * The mode is a snapshot taken here, so a later change in binder state does not alter a dialog
     * that already exists. The caller becomes the target fragment with request code 0.
     */
    public static FreeWalkingErrorDialog newInstance(Fragment caller, PlaybackError error, IFreeWalkingPlaybackBinder binder) {
        Bundle args = new Bundle();
        args.putInt(ARGS_EXTRA_ERROR_MODE, getErrorMode(binder));
        args.putInt(ARGS_EXTRA_ERROR_CODE, error.mErrorCode);

        FreeWalkingErrorDialog dialog = new FreeWalkingErrorDialog();
        dialog.setTargetFragment(caller, 0);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Both values come only from the arguments set in newInstance. A missing key reads as 0,
        // which would select the preparing mode.
        mErrorMode = args.getInt(ARGS_EXTRA_ERROR_MODE);
        mErrorCode = args.getInt(ARGS_EXTRA_ERROR_CODE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // getErrorMode sets mode 0 for preparing, 1 for playing and 2 for anything else. Mode 2
        // gets the builder with nothing added.
        switch (mErrorMode) {
            // playback is being prepared
            case 0: {
                builder.setTitle(R.string.free_walking_start_autoplay_error_title);

                // Example: code 7 while preparing gives the preparing title, the no-location
                // message, an enable button and a cancel button. An unlisted code such as 3 falls
                // through to the unexpected error message with a single OK button.
                switch (mErrorCode) {
                    // location is not available
                    case 6:
                    case 7:
                        builder.setMessage(R.string.free_walking_start_autoplay_no_location_error)
                                .setPositiveButton(R.string.dlg_tour_location_not_available_enable, mLocationSettingsClickListener)
                                .setNegativeButton(R.string.cancel, mDismissClickListener);
                        break;
                    case 2:
                        builder.setMessage(R.string.free_walking_start_autoplay_no_stories_error)
                                .setPositiveButton(R.string.ok, mDismissClickListener);
                        break;
                    case 1:
                    case 8:
                        builder.setMessage(R.string.explore_error_no_connection_title)
                                .setPositiveButton(R.string.ok, mDismissClickListener);
                        break;
                    default:
                        builder.setMessage(R.string.explore_error_unexpected_error_title)
                                .setPositiveButton(R.string.ok, mDismissClickListener);
                        break;
                }

                return builder.create();
            }
            // playback is already playing
            case 1: {
                // While playing, only the location codes fill the dialog, and any other code
                // leaves the builder without a title, message or buttons.
                switch (mErrorCode) {
                    // location is not available
                    case 6:
                    case 7:
                        builder.setTitle(R.string.free_walking_playback_error_title)
                                .setMessage(R.string.free_walking_start_autoplay_no_location_error)
                                .setPositiveButton(R.string.dlg_tour_location_not_available_enable, mLocationSettingsClickListener)
                                .setNegativeButton(R.string.cancel, mDismissClickListener);
                        break;
                    default:
                        break;
                }

                return builder.create();
            }
            default:
                return builder.create();
        }
    }

    /**
     * PLAYING is checked first, so a binder that reports both playing and preparing maps to mode
     * 1.
     */
    private static int getErrorMode(IFreeWalkingPlaybackBinder binder) {
        if (binder.getState() == PlaybackState.PLAYING) {
            // playback already started
            return 1;
        } else if (binder.isPreparing()) {
            // playback is being prepared
            return 0;
        } else {
            return 2;
        }
    }
}
