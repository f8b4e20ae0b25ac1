/*
 * Dialog shown when publishing a user story fails; it turns an error code and an optional JSON
 * list of processing errors into a localized message. getInstance stores both strings as
 * arguments, and onCreateDialog reads them back and formats the message through getErrorMessage.
 * For "processing_error", getErrorMessage parses the JSON array and maps only the first entry's
 * code through getProcessingErrorMessage. Cancel and OK report to the parent fragment, as an
 * IDialogListener, with this dialog's tag and then dismiss the dialog. Null or unrecognized codes
 * fall back to the generic unexpected-error text.
 */
package travel.opas.client.ui.user.story;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.tellevik.framework.model.izi_private.json.JsonStoryCreationError;
import org.tellevik.framework.ui.dialog.IDialogListener;

import travel.opas.client.R;

public class UserStoryPublishingErrorFragment extends AppCompatDialogFragment {

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The parent may be null, which skips the callback, but a parent that does not
            // implement IDialogListener makes this cast throw ClassCastException.
            IDialogListener listener = (IDialogListener)getParentFragment();
            switch (v.getId()) {
                case R.id.button_cancel:
                    if (null != listener) {
                        listener.doNegativeClick(FRAGMENT_TAG);
                    }
                    dismiss();
                    break;
                case R.id.button_ok:
                    if (null != listener) {
                        listener.doPositiveClick(FRAGMENT_TAG);
                    }
                    dismiss();
                    break;

            }
        }
    };

    /**
     * Passed to the listener so the parent can tell which dialog the click came from.
     */
    private static final String FRAGMENT_TAG = "user_story_publishing_error_fragment";
    private static final String EXTRA_ERROR_CODE = "extra_error_code";
    private static final String EXTRA_PROCESSING_ERRORS = "extra_processing_errors";

    public static UserStoryPublishingErrorFragment getInstance(String errorCode, String processingErrors) {
        UserStoryPublishingErrorFragment fragment = new UserStoryPublishingErrorFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ERROR_CODE, errorCode);
        args.putString(EXTRA_PROCESSING_ERRORS, processingErrors);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // No root is given because the AlertDialog supplies the container for the view.
        View view = layoutInflater.inflate(R.layout.dialog_user_story_publishing_error, null);
        TextView message = view.findViewById(R.id.text_message);
        Bundle args = getArguments();
        message.setText(getString(R.string.user_story_dialog_publishing_error_message_format_string,
                getErrorMessage(args.getString(EXTRA_ERROR_CODE), args.getString(EXTRA_PROCESSING_ERRORS))));
        view.findViewById(R.id.button_cancel).setOnClickListener(mClickListener);
        view.findViewById(R.id.button_ok).setOnClickListener(mClickListener);
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.user_story_dialog_publishing_error_title)
                .create();
    }

    private String getErrorMessage(String errorCode, String processingErrors) {
        String message;
        if (null == errorCode) {
            message = getString(R.string.user_story_publishing_error_unexpected);
        } else {
            switch (errorCode) {
                case "not_authorized":
                    message = getString(R.string.user_story_publishing_error_not_authorized);
                    break;
                case "no_internet_connection_error":
                    message = getString(R.string.user_story_publishing_error_no_internet_connection);
                    break;
                case "processing_error":
                    JsonParser jsonParser = new JsonParser();
                    // processingErrors must parse as a JSON array for this code; any other JSON
                    // value makes getAsJsonArray throw IllegalStateException.
                    JsonArray jsonArray = jsonParser.parse(processingErrors).getAsJsonArray();
                    if (jsonArray.size() > 0) {
                        // Only the first error is reported, so for two entries with codes
                        // "BackendError" and "ImageAccessError" the server-error text is shown.
                        JsonStoryCreationError jsonStoryCreationError = new JsonStoryCreationError(jsonArray.get(0));
                        message = getProcessingErrorMessage(jsonStoryCreationError.getCode());
                    } else {
                        message = getString(R.string.user_story_publishing_error_unexpected);
                    }
                    break;
                default:
                    message = getString(R.string.user_story_publishing_error_unexpected);
                    break;
            }
        }
        return message;
    }

    private String getProcessingErrorMessage(String errorCode) {
        String message;
        if (null == errorCode) {
            message = getString(R.string.user_story_publishing_error_unexpected);
        } else {
            switch (errorCode) {
                case "AudioHasVideoError":
                    message = getString(R.string.user_story_publishing_error_processing_audio_has_video);
                    break;
                case "AudioAccessError":
                    message = getString(R.string.user_story_publishing_error_processing_audio_access);
                    break;
                case "AudioProcessingError":
                    message = getString(R.string.user_story_publishing_error_processing_audio);
                    break;
                // The size and dimension errors deliberately share the generic unexpected-error
                // text instead of having messages of their own.
                case "AudioFileSizeError":
                    message = getString(R.string.user_story_publishing_error_unexpected);
                    break;
                case "ImageFileSizeError":
                    message = getString(R.string.user_story_publishing_error_unexpected);
                    break;
                case "ImageAccessError":
                    message = getString(R.string.user_story_publishing_error_processing_image_access);
                    break;
                case "ImageDimensionError":
                    message = getString(R.string.user_story_publishing_error_unexpected);
                    break;
                case "ImageProcessingError":
                    message = getString(R.string.user_story_publishing_error_processing_image);
                    break;
                case "BackendError":
                    message = getString(R.string.user_story_publishing_error_processing_server_error);
                    break;
                default:
                    message = getString(R.string.user_story_publishing_error_unexpected);
                    break;
            }
        }
        return message;
    }

}
