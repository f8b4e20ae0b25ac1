/*
 * Lets the user attach one audio clip to a user story, either picked as openable audio content or
 * recorded with an installed recorder app, and shows the clip's import state. Picks and recordings
 * come back through onActivityResult, which hands the content URI to the user story client for
 * import. The client's audio listener then moves mState through PROCESSING to SUCCESS or ERROR,
 * and each change redraws the view. When storage permission is missing it is requested first, and
 * the chosen action resumes in onRequestPermissionsResult: request code 1 resumes picking and 2
 * resumes recording. Playback of the stored clip goes through an AudioController bound to the
 * audio widget, and it is rebuilt whenever the story's audio UUID changes.
 */
package travel.opas.client.ui.user.story;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.model.userstory.IUserAudio;
import org.tellevik.framework.model.userstory.IUserMedia;
import org.tellevik.framework.model.userstory.IUserStory;

import travel.opas.client.R;
import travel.opas.client.ui.base.controller.AudioController;
import travel.opas.client.ui.base.dialog.StoragePermissionDialogFragment;
import travel.opas.client.ui.base.widget.audio.IAudioWidget;
import travel.opas.client.ui.base.widget.audio.SimpleAudioWidget;
import travel.opas.client.userstory.IUserStoryClient;
import travel.opas.client.userstory.UserStoryClient;
import travel.opas.client.userstory.media.AudioTaskError;
import travel.opas.client.userstory.media.AudioTaskRequest;
import travel.opas.client.userstory.service.UserStoryService;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;

public class UserStoryAudioPickerFragment extends AUserStoryDataFragment {
    private static final String LOG_TAG = UserStoryAudioPickerFragment.class.getSimpleName();
    /**
     * Bundle key for mInvalid. Only this flag goes into saved state; everything else rides on the
     * retained instance.
     */
    private static final String EXTRA_INVALID = UserStoryAudioPickerFragment.class.getSimpleName() + "#EXTRA_INVALID";
    public static final String FRAGMENT_TAG = UserStoryAudioPickerFragment.class.getName() + ".FRAGMENT_TAG";

    private Button mAddButton;
    private ImageButton mDeleteImageButton;
    private ImageButton mRecordImageButton;
    private View mDividerView;
    private TextView mErrorTextView;
    private TextView mLabelTextView;

    private ProgressBar mBusyProgressBar;

    private SimpleAudioWidget mAudioWidget;

    public enum State {
        IDLE, PROCESSING, SUCCESS, ERROR
    }

    /**
     * Drives every visible part of the view. IDLE means no clip, PROCESSING an import in flight,
     * SUCCESS a stored clip, and ERROR a failed import whose reason is in mErrorCode and
     * mErrorData.
     */
    private State mState = State.IDLE;

    private AudioTaskError mErrorCode = AudioTaskError.UNKNOWN;

    /**
     * Extra detail of a failed import. For SIZE_VALIDATION_FAILED it is read as a Long byte limit;
     * any other type is shown as a limit of 0.
     */
    private Object mErrorData;

    /**
     * mAudioUUID and mAudioUrl are filled only on import completion or from the story in setData.
     * The delete button passes them to removeAudio.
     */
    private String mAudioUUID;
    private String mAudioDisplayName;
    private String mAudioUrl;

    /**
     * Duration and progress are fed by the audio widget listener and only feed the playing label;
     * delete resets both to 0.
     */
    private int mAudioDuration;
    private int mAudioProgress;
    private boolean mPlaying;

    private IUserStoryClient mUserStoryClient;

    /**
     * Import request held back until setData has run once, so the story UUID it needs is
     * available. It clears itself when run.
     */
    private Runnable mOnInitializeRunnable;

    /**
     * Set by the first setData call with a non-null story. Because the instance is retained, later
     * calls are ignored even after the view is recreated.
     */
    private boolean mInitialized;
    /**
     * True after validateData fails, and reset when a new import starts. It tints the divider,
     * shows the "add audio" error and keeps the parent error state from being cleared.
     */
    private boolean mInvalid;

    private AudioController mAudioController;
    private Handler mHandler = new Handler();
    /**
     * While paused, playback errors from the controller are not reported to the user.
     */
    private boolean mPaused;

    /**
     * Import events only update fields; invalidateView does nothing while the fragment has no
     * context, and onCreateView redraws from those fields later. Remove events are ignored.
     */
    private UserStoryClient.IUserStoryClientAudioListener mClientAudioListener = new UserStoryClient.IUserStoryClientAudioListener() {
        @Override
        public void onAudioImportTaskStateChanged(UserStoryService.UserStoryServiceTaskState state, AudioTaskRequest request) {
            switch (state) {
                case STARTED:
                    mState = State.PROCESSING;
                    mAudioDisplayName = request.getDisplayName();
                    break;
                case COMPLETED:
                    mState = State.SUCCESS;
                    mAudioUUID = request.getUid();
                    // Only the path of the target URI is kept. The playback controller is not
                    // rebuilt here but in onUserStoryCanisterUpdated, once the story reports the
                    // new audio UUID.
                    mAudioUrl = request.getTargetUri().getPath();
                    break;
                case ERROR:
                    mState = State.ERROR;
                    mErrorCode = request.getError();
                    mErrorData = request.getErrorData();
                    break;
            }
            // Runs for every state, including ones not handled above, which leave mState
            // unchanged.
            invalidateView();
        }

        @Override
        public void onAudioRemoveTaskStateChanged(UserStoryService.UserStoryServiceTaskState state, AudioTaskRequest request) {
        }
    };

    public static UserStoryAudioPickerFragment getInstance() {
        Log.d(LOG_TAG, "getInstance");
        return new UserStoryAudioPickerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the import state, the pending runnable and mInitialized survive
        // configuration changes; onDestroy only runs when the fragment really goes away.
        setRetainInstance(true);

        mUserStoryClient = mUserStoryActivity.getUserStoryClient();
        // Registered once per instance and removed in onDestroy. This relies on mUserStoryActivity
        // already being set when onCreate runs.
        mUserStoryClient.addAudioListener(mClientAudioListener);

        if (savedInstanceState != null) {
            mInvalid = savedInstanceState.getBoolean(EXTRA_INVALID);
        }
    }

    private void getAudioContent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        // Both the type and the extra are set. Any audio type is accepted by the system picker,
        // while the extra names a narrower audio type for apps that read it.
        intent.putExtra("mime_type", "audio/mp4a-latm");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Request code 1 marks a pick. onActivityResult handles codes 1 and 2 the same way.
        startActivityForResult(intent, 1);
    }

    private void recordAudio() {
        PackageManager pm = getContext().getPackageManager();

        ArrayList<Intent> targetedShareIntents = new ArrayList<>();
        // One intent is built per recorder activity that answers the standard record action, so
        // the chooser lists each of them.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), 0);

        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            // This one package gets an openable audio content request instead of the record
            // action; every other package gets the record action aimed at itself.
            if ("com.sonymobile.androidapp.audiorecorder".equals(packageName)) {
                Intent result = new Intent(Intent.ACTION_GET_CONTENT);
                result.setPackage("com.sonymobile.androidapp.audiorecorder");
                result.setType("audio/*");
                result.putExtra("mime_type", "audio/mp4a-latm");
                result.addCategory(Intent.CATEGORY_OPENABLE);
                targetedShareIntents.add(result);
            } else {
                Intent i = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                i.setPackage(packageName);
                targetedShareIntents.add(i);
            }
        }

        if (targetedShareIntents.size() > 0) {
            // The last intent is taken out of the list to be the chooser's main entry and the rest
            // go in as initial intents, so each one appears once. With a single recorder the extra
            // array is empty. This path also uses request code 1.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), getString(R.string.user_story_choose_recorder));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
            startActivityForResult(chooserIntent, 1);
        } else {
            // No recorder app resolved the record action, so a dialog is shown instead of starting
            // anything.
            ExternalRecorderDialog dialog = new ExternalRecorderDialog();
            dialog.show(getFragmentManager(), ExternalRecorderDialog.FRAGMENT_TAG);
        }
    }

    private void onMissedStoragePermission(int requestCode) {
        // The settings dialog is shown only when the platform says no rationale is needed and this
        // is not the first request, that is, after an earlier request has already been answered.
        // The tag check keeps a second dialog from stacking.
        if (!(shouldShowRequestPermissionRationale(PermissionsUtils.storagePermission())
                || PreferencesHelper.getInstance(getContext()).isFirstStoragePermissionRequest())) {
            Log.w(LOG_TAG, "Show storage rationale settings dialog.");
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.findFragmentByTag("storage_permission_dialog") == null) {
                StoragePermissionDialogFragment.getInstance().show(fm, "storage_permission_dialog");
            }
        } else {
            Log.w(LOG_TAG, "Request storage permission.");
            // The requestCode comes back in onRequestPermissionsResult, which uses it to resume
            // picking (1) or recording (2).
            requestPermissions(new String[] { PermissionsUtils.storagePermission() }, requestCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_story_audio_picker, container, false);

        mLabelTextView = (TextView) view.findViewById(R.id.label_text_view);
        mBusyProgressBar = (ProgressBar) view.findViewById(R.id.busy_progress_bar);

        mAudioWidget = (SimpleAudioWidget) view.findViewById(R.id.audio_widget);

        mAddButton = (Button) view.findViewById(R.id.add_button);
        mDeleteImageButton = (ImageButton) view.findViewById(R.id.delete_image_button);
        mRecordImageButton = (ImageButton) view.findViewById(R.id.record_image_button);

        mDividerView = view.findViewById(R.id.divider_view);
        mErrorTextView = (TextView) view.findViewById(R.id.error_text_view);
        // The add and record buttons share the permission check. They differ only in the action
        // and in the request code passed on a miss.
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "Add audio pressed");
                if (PermissionsUtils.isStoragePermissionGranted(getContext())) {
                    getAudioContent();
                } else {
                    onMissedStoragePermission(1);
                }
            }
        });
        mDeleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "Delete image pressed");
                // Only PROCESSING and SUCCESS are sent to the client for removal. IDLE and ERROR
                // have nothing stored, so they are just reset locally.
                if (mState == State.PROCESSING || mState == State.SUCCESS) {
                    mUserStoryClient.removeAudio(mUserStoryActivity.getUserStory().getUUID(), mAudioUUID, mAudioUrl);
                }

                if (mAudioController != null) {
                    mAudioController.stopAudio();
                }
                // Resets every clip field to its empty value so that isEmpty turns true and the
                // view returns to the add and record buttons.
                mState = State.IDLE;
                mErrorCode = AudioTaskError.NONE;
                mErrorData = null;
                mAudioUUID = null;
                mAudioDisplayName = null;
                mAudioUrl = null;
                mAudioDuration = 0;
                mAudioProgress = 0;
                mPlaying = false;
                invalidateView();
            }
        });
        mRecordImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(LOG_TAG, "Record audio pressed");
                if (PermissionsUtils.isStoragePermissionGranted(getContext())) {
                    recordAudio();
                } else {
                    onMissedStoragePermission(2);
                }
            }
        });

        // Duration and progress updates only touch the label, not the whole view.
        mAudioWidget.setSimpleAudioWidgetListener(new SimpleAudioWidget.ISimpleAudioWidgetListener() {
            @Override
            public void onDurationChange(int duration) {
                mAudioDuration = duration;
                invalidateLabelView();
            }

            @Override
            public void onProgressChange(int progress) {
                mAudioProgress = progress;
                invalidateLabelView();
            }
        });

        mAudioWidget.addStateChangeListener(new IAudioWidget.StateChangeListener() {
            @Override
            public void onStateChange(IAudioWidget.State oldState, IAudioWidget.State newState) {
                // Any widget state other than PLAYING, paused included, counts as not playing and
                // brings the label back to its state text.
                mPlaying = newState == IAudioWidget.State.PLAYING;
                invalidateLabelView();
            }
        });

        // Redraws from fields kept on the retained instance, so a recreated view shows the current
        // import state right away.
        invalidateView();

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the two storage requests made here are handled. Any answer clears the first-request
        // flag, so a later miss can lead to the settings dialog.
        if ((requestCode == 1 || requestCode == 2) && grantResults.length > 0) {
            // Set false to "first request" flag.
            PreferencesHelper.getInstance(getContext()).setFirstStoragePermissionRequest(false);

            // Check permission.
            if (PermissionsUtils.isStoragePermissionGranted(getContext())) {
                Log.i(LOG_TAG, "Storage permission granted.");
                // Picking resumes at once, while recording is posted 200 ms later on mHandler.
                if (requestCode == 1) {
                    getAudioContent();
                } else {
                    // Start the recorder after a short delay.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recordAudio();
                        }
                    }, 200);
                }
            } else {
                Log.w(LOG_TAG, "Storage permission denied.");
            }
        } else {
            // Other request codes, or an empty result from a cancelled request, go to the default
            // handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
        // Playback is stopped only when the activity is finishing; an ordinary pause leaves it
        // running.
        if (mUserStoryActivity.isFinishing()) {
            if (mAudioController != null) {
                mAudioController.stopAudio();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mInvalid is saved so that the validation error survives a process restart as well as a
        // retained recreation.
        outState.putBoolean(EXTRA_INVALID, mInvalid);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLabelTextView = null;
        mBusyProgressBar = null;
        mAudioWidget = null;
        mAddButton = null;
        mDeleteImageButton = null;
        mDividerView = null;
        mErrorTextView = null;
        // Release the audio controller together with the views
        if (mAudioController != null) {
            mAudioController.setOnErrorListener(null);
            mAudioController.destroy();
            mAudioController = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        if (mUserStoryClient != null) {
            mUserStoryClient.removeAudioListener(mClientAudioListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A cancelled result or a result without data is dropped, leaving the state unchanged.
        if ((requestCode == 1 || requestCode == 2) && resultCode == Activity.RESULT_OK && data != null) {
            mOnInitializeRunnable = new Runnable() {
                @Override
                public void run() {
                    mOnInitializeRunnable = null;
                    mInvalid = false;
                    mUserStoryClient.importAudio(mUserStoryActivity.getUserStory().getUUID(), data.getData());
                }
            };
            // If setData has not run yet, the runnable waits and setData runs it after loading the
            // story.
            if (mInitialized) {
                mOnInitializeRunnable.run();
            }
        }
    }

    public void stopAudio() {
        if (mAudioController != null) {
            mAudioController.stopAudio();
        }
    }

    @Override
    public void setData(IUserStory data) {
        // Only the first non-null story is applied. An existing audio clip goes straight to
        // SUCCESS and gets a controller, and its UUID is recorded so the next canister update does
        // not rebuild the controller for the same clip.
        if (data != null && !mInitialized) {
            mInitialized = true;
            IUserAudio userAudio = data.getAudio();
            if (userAudio != null) {
                mUserStoryAudioUuid = userAudio.getUUID();
                mState = State.SUCCESS;
                mAudioUUID = userAudio.getUUID();
                mAudioDisplayName = userAudio.getDisplayName();
                mAudioUrl = userAudio.getFileName();
                updateAudioController();
                invalidateView();

            }

            // Runs a pick or recording result that arrived before the story was loaded. It is
            // called after the existing audio is applied, so the new import's events override it.
            if (mOnInitializeRunnable != null) {
                mOnInitializeRunnable.run();
            }
        }
    }

    @Override
    public boolean validateData() {
        // Anything other than a stored clip fails validation, PROCESSING and ERROR included, and
        // the error is shown at once.
        mInvalid = mState != State.SUCCESS;
        invalidateView();
        return !mInvalid;
    }

    @Override
    public boolean isEmpty() {
        return mState == State.IDLE;
    }

    @Override
    public boolean isBusy() {
        return mState == State.PROCESSING;
    }

    private String toHtmlColor(Context context, int colorResId) {
        int color = ContextCompat.getColor(context, colorResId);
        // Blends the color over white by its alpha. For example, an alpha of 128 and a red of 0
        // give 0*0.502 + 0.498*255, which is 127, or 7F. A fully opaque color is returned
        // unchanged.
        float opacity = Color.alpha(color) / 255f;
        float r = Color.red(color) * opacity + (1 - opacity) * 255f;
        float g = Color.green(color) * opacity + (1 - opacity) * 255f;
        float b = Color.blue(color) * opacity + (1 - opacity) * 255f;
        // The mask drops the alpha byte, so the result is always a six-digit hex color such as
        // #7F7F7F.
        return String.format("#%06X", 0xFFFFFF & Color.rgb((int) r, (int) g, (int) b));
    }

    private void invalidateView() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        invalidateLabelView();

        // Only one of the progress bar and the audio widget is visible, and in IDLE or ERROR
        // neither is.
        mBusyProgressBar.setVisibility(mState == State.PROCESSING ? View.VISIBLE : View.GONE);
        mAudioWidget.setVisibility(mState == State.SUCCESS ? View.VISIBLE : View.GONE);

        String buttonText;
        // IDLE shows an active prompt followed by a muted suffix. The other states show the clip's
        // name, or a generic audio label when the name is empty.
        if (mState == State.IDLE) {
            buttonText = String.format("<font color='%s'>%s</font> <font color='%s'>%s</font>",
                    toHtmlColor(context, R.color.login_active_hint_color), getString(R.string.user_story_add_audio),
                    toHtmlColor(context, R.color.login_inactive_hint_color), getString(R.string.user_story_add_audio_suffix));
        } else {
            buttonText = String.format("<font color='%s'>%s</font>",
                    toHtmlColor(context, R.color.text_color_primary), !TextUtils.isEmpty(mAudioDisplayName) ? mAudioDisplayName : getString(R.string.user_story_audio_label));
        }

        mAddButton.setText(Html.fromHtml(buttonText));
        mAddButton.setEnabled(mState == State.IDLE);
        // IDLE offers add (enabled) and record. Every other state offers delete with add disabled,
        // so a clip has to be removed before another can be attached.
        mDeleteImageButton.setVisibility(mState != State.IDLE ? View.VISIBLE : View.GONE);
        mRecordImageButton.setVisibility(mState == State.IDLE ? View.VISIBLE : View.GONE);

        // The divider turns red for a failed import and also for a failed validation of an idle
        // clip.
        if (mState == State.ERROR || mInvalid) {
            mDividerView.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.primary), PorterDuff.Mode.SRC_IN);
        } else {
            mDividerView.getBackground().clearColorFilter();
        }

        String error = null;
        if (mState == State.ERROR) {
            switch (mErrorCode) {
                case UNKNOWN:
                    error = getString(R.string.user_story_audio_unknown_error);
                    setErrorReason(getString(R.string.fabric_validation_reason_audio_unknown));
                    break;
                case TYPE_VALIDATION_FAILED:
                    error = getString(R.string.user_story_audio_unsupported_format_error);
                    setErrorReason(getString(R.string.fabric_validation_reason_audio_unsupported_format));
                    break;
                case IMPORTING_FAILED:
                    error = getString(R.string.user_story_audio_processing_error);
                    setErrorReason(getString(R.string.fabric_validation_reason_audio_import));
                    break;
                case SIZE_VALIDATION_FAILED:
                    long maxSize;
                    // Here the limit is in bytes. 10485760 becomes 10 MB, and 15000000 becomes 14
                    // because integer division truncates.
                    if (mErrorData instanceof Long) {
                        maxSize = (Long) mErrorData;
                    } else {
                        maxSize = 0;
                    }
                    // The error message is built in the default locale from the format string.
                    error = String.format(Locale.getDefault(), getString(R.string.user_story_audio_file_too_big_error), maxSize / 1024 / 1024);
                    setErrorReason(getString(R.string.fabric_validation_reason_audio_size));
                    break;
            }
        } else {
            if (mInvalid) {
                error = getString(R.string.user_story_add_audio);
                setErrorReason(getString(R.string.fabric_validation_reason_audio_empty));
            } else {
                setErrorReason(null);
            }
        }

        mErrorTextView.setText(error);

        // Clearing the parent error is skipped while invalid, so the parent keeps its error until
        // a valid state comes back.
        if (!mInvalid) {
            clearParentErrorState();
        }
    }

    private String secondsToString(int seconds) {
        // Seconds are turned into milliseconds for Date, and "mm:ss" drops hours. Formatted in
        // UTC, so 75 seconds shows as 01:15 in every time zone.
        SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    private void invalidateLabelView() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        String labelText = null;
        int textColor = R.color.text_color_primary;

        // Playing takes priority over mState. Progress and duration are shown only when both are
        // above zero, for example 00:05 of 01:15; before that a plain playing label is shown.
        if (mPlaying) {
            // In IDLE with nothing playing, the label text stays null and the primary text color
            // is used.
            if (mAudioProgress > 0 && mAudioDuration > 0) {
                labelText = String.format(Locale.getDefault(), getString(R.string.user_story_audio_playing_progress_label), secondsToString(mAudioProgress), secondsToString(mAudioDuration));
            } else {
                labelText = getString(R.string.user_story_audio_playing_label);
            }
            textColor = R.color.login_active_hint_color;
        } else if (mState == State.PROCESSING) {
            labelText = getString(R.string.user_story_audio_processing_label);
            textColor = R.color.login_inactive_hint_color;
        } else if (mState == State.SUCCESS) {
            labelText = getString(R.string.user_story_audio_label);
            textColor = R.color.login_inactive_hint_color;
        } else if (mState == State.ERROR) {
            labelText = getString(R.string.user_story_audio_label);
            textColor = R.color.primary;
        }

        mLabelTextView.setText(labelText);
        mLabelTextView.setTextColor(ContextCompat.getColor(context, textColor));
    }

    /**
     * UUID of the story audio that the current controller was built for; null means the story has
     * no audio.
     */
    private String mUserStoryAudioUuid;

    @Override
    public void onUserStoryCanisterUpdated(ICanister canister, long version, Bundle params) {
        // Canister updates can arrive before the activity or its story is available, and then they
        // are ignored.
        if (mUserStoryActivity == null) {
            Log.w(LOG_TAG, "onUserStoryCanisterUpdated:mUserStoryActivity=null");
            return;
        }
        IUserStory userStory = mUserStoryActivity.getUserStory();
        if (userStory == null) {
            Log.w(LOG_TAG, "onUserStoryCanisterUpdated:userStory=null");
            return;
        }
        // The audio is read from the latest story and not from the import request, so the
        // controller follows whatever the story has stored.
        IUserMedia userAudio = userStory.getAudio();
        String newUserStoryAudioUuid;
        if (userAudio != null) {
            newUserStoryAudioUuid = userAudio.getUUID();
        } else {
            newUserStoryAudioUuid = null;
        }
        // TextUtils.equals treats two nulls as equal. A change of audio UUID, including audio
        // being removed (null), rebuilds the controller; an unchanged UUID leaves playback alone,
        // unless the controller was released with a destroyed view of this retained fragment.
        if (!TextUtils.equals(mUserStoryAudioUuid, newUserStoryAudioUuid)
                || (mAudioController == null && newUserStoryAudioUuid != null)) {
            mUserStoryAudioUuid = newUserStoryAudioUuid;
            updateAudioController();
        }
    }

    private void updateAudioController() {
        // The old controller is detached from error callbacks before it is stopped and destroyed,
        // so its teardown cannot report an error.
        if (mAudioController != null) {
            mAudioController.setOnErrorListener(null);
            mAudioController.stopAudio();
            mAudioController.destroy();
            mAudioController = null;
        }
        IUserStory story = mUserStoryActivity.getUserStory();
        // Builds the controller from the story's current contents. It relies on mAudioWidget being
        // non-null, so it has to run while the view exists.
        final IMTGObject mtgObject = story.convertToMtgObject(getContext());
        String language = story.getLanguage();
        Intent intent = UserStoryEditorActivity.getLaunchIntent(getContext(), story.getUUID());
        mAudioWidget.init();
        // The same converted story object is passed in two argument positions.
        mAudioController = new AudioController(getContext(), mAudioWidget, mtgObject, language, intent, null,
                false, mtgObject);
        mAudioController.setOnErrorListener(new AudioController.IOnErrorListener() {
            @Override
            public void onError() {
                // The check runs when the error arrives, not when the listener is set, so it
                // follows the latest onPause or onResume.
                if (!mPaused)
                    AudioControllerErrorHelper.onError(getContext(), mtgObject);
            }
        });
    }
}
