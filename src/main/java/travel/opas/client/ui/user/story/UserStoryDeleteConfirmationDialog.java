/*
 * Asks the user to confirm deleting one story and hands that story's UUID back to the fragment
 * that opened the dialog. getInstance stores the target fragment, the request code and the UUID in
 * the fragment's arguments. onCreateDialog reads the UUID back and wires both buttons to one
 * shared listener. OK delivers RESULT_OK, with the UUID in an Intent, through the target
 * fragment's onActivityResult and then dismisses. Cancel only dismisses.
 */
package travel.opas.client.ui.user.story;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import travel.opas.client.R;

public class UserStoryDeleteConfirmationDialog extends AppCompatDialogFragment {

    private String mStoryUUID;

    /**
     * The UUID goes into arguments rather than a field, so it survives the system re-creating the
     * dialog; the target fragment and request code are kept by the fragment framework.
     */
    public static UserStoryDeleteConfirmationDialog getInstance(Fragment fragment, int requestCode, String storyUUID) {
        UserStoryDeleteConfirmationDialog instance = new UserStoryDeleteConfirmationDialog();
        instance.setTargetFragment(fragment, requestCode);
        Bundle arguments = new Bundle();
        arguments.putString("extra_user_story_uuid", storyUUID);
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete_confirmation, null, false);
        // Read on every dialog creation, so mStoryUUID is set again after re-creation, before
        // either button can be clicked.
        mStoryUUID = getArguments().getString("extra_user_story_uuid");
        root.findViewById(R.id.btnCancel).setOnClickListener(mClickListener);
        root.findViewById(R.id.btnOk).setOnClickListener(mClickListener);

        return new AlertDialog.Builder(getActivity()).setView(root).setTitle(R.string.user_story_delete_dialog_title).create();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Fragment fragment = getTargetFragment();
            // With no target fragment, neither button does anything and the dialog stays open.
            if (fragment != null) {
                switch (view.getId()) {
                    case R.id.btnOk: {
                        Intent intent = new Intent();
                        intent.putExtra("extra_user_story_uuid", mStoryUUID);
                        // The result is delivered by calling the target fragment directly with the
                        // request code given to getInstance; the same extra key carries the UUID
                        // back.
                        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                    // confirming also closes the dialog
                    case R.id.btnCancel: {
                        dismiss();
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    };
}
