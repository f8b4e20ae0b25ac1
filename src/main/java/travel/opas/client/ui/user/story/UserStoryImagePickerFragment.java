/*
 * Shows the current user story's images in a horizontal-drag RecyclerView and lets the user add
 * images (gallery or camera, after storage and camera permission checks), open them in a viewer,
 * delete them and reorder them. Imports and removals are sent to the user story client, and the
 * fragment hears back through an image listener whose task-state events update the adapter and the
 * title. Until setData has built the adapter, any import request or task event is wrapped in a
 * Runnable and queued, then replayed in arrival order at the end of setData. The camera target URI
 * and the current error text are written to the saved state so they survive recreation.
 */
package travel.opas.client.ui.user.story;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.framework.model.userstory.IUserImage;
import org.tellevik.framework.model.userstory.IUserMedia;
import org.tellevik.framework.model.userstory.IUserStory;
import org.tellevik.framework.model.userstory.json.JsonUserImage;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.ImageViewerActivity;
import travel.opas.client.ui.base.dialog.APermissionDialogFragment;
import travel.opas.client.userstory.IUserStoryClient;
import travel.opas.client.userstory.UserStoryClient;
import travel.opas.client.userstory.media.ImageTaskError;
import travel.opas.client.userstory.media.ImageTaskRequest;
import travel.opas.client.userstory.service.UserStoryService;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;

public class UserStoryImagePickerFragment extends AUserStoryDataFragment {
    private static final String LOG_TAG = UserStoryImagePickerFragment.class.getSimpleName();

    public static final String FRAGMENT_TAG = UserStoryImagePickerFragment.class.getName() + ".FRAGMENT_TAG";

    /**
     * One request code serves both the permission request and the chooser launch, so
     * onRequestPermissionsResult and onActivityResult both switch on it.
     */
    private static final int REQUEST_PICK_IMAGE_PERMISSION = 61937;

    private static final String EXTRA_CAMERA_FILE_URI = UserStoryImagePickerFragment.class.getName() + "#EXTRA_CAMERA_FILE_URI";
    private static final String EXTRA_ERROR = UserStoryImagePickerFragment.class.getName() + "#EXTRA_ERROR";

    /**
     * Blocks a second chooser launch: startImagePicker moves IDLE to PICK, and onActivityResult
     * moves back to IDLE for any result code, including a cancel.
     */
    private enum UserStoryImagePickerState {
        IDLE,
        PICK,
    }

    private TextView mTextViewTitle;
    private ColorStateList mTextViewTitleColor;
    private TextView mTextViewHint;
    private RecyclerView mRecyclerView;
    private UserStoryRecyclerViewItemDecoration mRecyclerViewItemDecoration;
    private View mDivider;
    private UserStoryImagePickerRecyclerViewAdapter mRecyclerAdapter;
    /**
     * File the camera app is asked to write to via EXTRA_OUTPUT; it is kept in the saved state so
     * a result arriving after recreation can still be matched against it.
     */
    private Uri mCameraFileUri;
    /**
     * Last error shown; setData reapplies it to freshly created views.
     */
    private String mError;
    /**
     * True only from a successful setData until onDestroyView; while false, work goes to
     * mInitializeRunnableQueue instead of touching the adapter.
     */
    private boolean mIsInitialized;
    private Queue<Runnable> mInitializeRunnableQueue = new LinkedBlockingQueue<>();

    private IUserStoryClient mUserStoryClient;

    private UserStoryImagePickerState mState = UserStoryImagePickerState.IDLE;

    public UserStoryImagePickerFragment() {
        super();
    }

    public static UserStoryImagePickerFragment getInstance() {
        return new UserStoryImagePickerFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCameraFileUri = savedInstanceState.getParcelable(EXTRA_CAMERA_FILE_URI);
            mError = savedInstanceState.getString(EXTRA_ERROR);
        }
        // The image listener is registered in onCreate and removed in onDestroy, so it outlives
        // each view; events arriving while the view is gone are queued rather than dropped.
        mUserStoryClient = mUserStoryActivity.getUserStoryClient();
        if(mUserStoryClient != null) {
            mUserStoryClient.addImageListener(mClientImageListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_story_image_picker, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.view_recycler);
        mRecyclerViewItemDecoration = new UserStoryRecyclerViewItemDecoration();
        mRecyclerView.addItemDecoration(mRecyclerViewItemDecoration);
        mTextViewTitle = (TextView) view.findViewById(R.id.view_text_title);
        // Original title colors, kept so setError can restore them after painting the title in the
        // error color.
        mTextViewTitleColor = mTextViewTitle.getTextColors();
        mTextViewHint = (TextView) view.findViewById(R.id.view_text_hint);
        mDivider = view.findViewById(R.id.view_divider);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK_IMAGE_PERMISSION:
                if (resultCode == Activity.RESULT_OK) {
                    // A camera result is assumed when there is no result intent, no data URI, or a
                    // data URI whose text contains the temp file URI. Example: a gallery pick
                    // returns a media content URI that does not contain the temp URI, so isCamera
                    // is false and that data URI is imported instead.
                    boolean isCamera = data == null ||
                            data.getData() == null ||
                            (mCameraFileUri != null && data.getData().toString().contains(mCameraFileUri.toString()));
                    importImage(isCamera ? mCameraFileUri : data.getData(), isCamera);
                }
                // Reset for every result code, so a cancelled chooser still lets the next tap open
                // a new one.
                mState = UserStoryImagePickerState.IDLE;
                break;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Values are written only when set, so after restore an absent key leaves the field null.
        if(mCameraFileUri != null) {
            outState.putParcelable(EXTRA_CAMERA_FILE_URI, mCameraFileUri);
        }
        if(!TextUtils.isEmpty(mError)) {
            outState.putString(EXTRA_ERROR, mError);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the flag here makes listener events queue until the next setData; nulling the
        // adapter makes isEmpty report true and isBusy report false meanwhile.
        if(mRecyclerView != null) {
            mRecyclerView.removeItemDecoration(mRecyclerViewItemDecoration);
        }
        mRecyclerView = null;
        mRecyclerAdapter = null;
        mIsInitialized = false;
        mTextViewTitle = null;
        mTextViewHint = null;
        mDivider = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mUserStoryClient != null) {
            mUserStoryClient.removeImageListener(mClientImageListener);
        }
    }

    @Override
    public void setData(IUserStory userStory) {
        // With a null story the fragment stays uninitialized, so queued work keeps waiting.
        if(userStory == null) {
            return;
        }
        // A new adapter is built from the story's images on every call; mImagePickerListener
        // receives its add, view, delete and reorder clicks.
        mRecyclerAdapter = new UserStoryImagePickerRecyclerViewAdapter(getContext(),
                userStory.getContentProviderUUID(), userStory.getImages(), mImagePickerListener, 16);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        // The touch helper enables drag-to-reorder through the callback, which keeps the header
        // row fixed.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                new UserStoryImagePickerItemTouchHelperCallback(mRecyclerAdapter));
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerAdapter.notifyDataSetChanged();
        refreshTitle();
        // Reapplies the stored error to the new views; it must follow setAdapter because setError
        // writes to the adapter's header.
        setError(mError);
        // The flag is set before the queue is drained, so replayed calls run at once instead of
        // queueing themselves again; poll returns null once the queue is empty.
        mIsInitialized = true;
        Runnable runnable = null;
        while ((runnable = mInitializeRunnableQueue.poll()) != null) {
            runnable.run();
        }
    }

    @Override
    public boolean validateData() {
        // With no images the error text and reason are set and the view takes focus; otherwise
        // errors are cleared and validation passes.
        if(mRecyclerAdapter.getImageCount() == 0) {
            setError(getString(R.string.user_story_validation_photos_empty));
            setErrorReason(getString(R.string.fabric_validation_reason_image_empty));
            View view = getView();
            if(view != null) {
                view.requestFocus();
            }
            return false;
        } else {
            clearErrors();
            return true;
        }
    }

    @Override
    public void clearErrors() {
        // Local error UI is cleared first, then the base class clears its own state.
        setError(null);
        super.clearErrors();
    }

    @Override
    public boolean isEmpty() {
        return mRecyclerAdapter == null || mRecyclerAdapter.getImageCount() == 0;
    }

    @Override
    public boolean isBusy() {
        return mRecyclerAdapter != null && mRecyclerAdapter.isBusy();
    }

    private void refreshTitle() {
        // Nothing changes before an adapter exists. With images the title is formatted with the
        // current count and the adapter's maximum, for example 3 and the max; with none the empty
        // title is used.
        if(mRecyclerAdapter != null) {
            if (mRecyclerAdapter.getImageCount() > 0) {
                mTextViewTitle.setText(String.format(getString(R.string.user_story_photos_title_nonempty), mRecyclerAdapter.getImageCount(), mRecyclerAdapter.getMaxImageCount()));
            } else {
                mTextViewTitle.setText(getString(R.string.user_story_photos_title_empty));
            }
        }
    }

    /**
     * A null or empty error restores the title colors and clears the header error and divider
     * filter; any other text paints the title, hint and divider in R.color.primary and flags the
     * header. The hint text is always set to the argument, so clearing also empties the hint.
     */
    private void setError(String error) {
        mError = error;
        if(TextUtils.isEmpty(error)) {
            mTextViewTitle.setTextColor(mTextViewTitleColor);
            mRecyclerAdapter.setHeaderViewError(false);
            mDivider.getBackground().clearColorFilter();
        } else {
            int errorColor = ContextCompat.getColor(getContext(), R.color.primary);
            mTextViewTitle.setTextColor(errorColor);
            mRecyclerAdapter.setHeaderViewError(true);
            mTextViewHint.setTextColor(errorColor);
            mDivider.getBackground().setColorFilter(errorColor, PorterDuff.Mode.SRC_IN);
        }
        mTextViewHint.setText(error);
    }

    /**
     * A null error returns null, which keeps processImageImportTask from showing a toast. The
     * large-file and out-of-memory cases share one message; any case not listed falls to the
     * generic upload message.
     */
    private String getImageErrorString(ImageTaskError e) {
        if(e == null) {
            return null;
        }
        switch (e) {
            case VALIDATION_LARGE_FILE:
            case UPLOAD_OUT_OF_MEMORY:
                return getString(R.string.user_story_validation_photos_large_file);
            case UPLOAD_DECODE_IMAGE:
                return getString(R.string.user_story_validation_photos_incorrect_format);
            case UPLOAD:
                return getString(R.string.user_story_validation_photos_upload_corrupted_error);
            default:
                return getString(R.string.user_story_validation_photos_upload_error);
        }
    }

    /**
     * The order sent is the current count plus one, so the image goes after the existing ones:
     * with 2 images it gets order 3. If the fragment is not yet initialized, as when a chooser
     * result arrives before setData after recreation, the call is deferred with the same
     * arguments.
     */
    private void importImage(final Uri sourceUri, final boolean isCamera) {
        if(mIsInitialized) {
            IUserStory userStory = mUserStoryActivity.getUserStory();
            if(userStory == null || mUserStoryClient == null) {
                return;
            }
            mUserStoryClient.importImage(userStory.getUUID(), sourceUri, mRecyclerAdapter.getImageCount() + 1, isCamera);
        } else {
            mInitializeRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    importImage(sourceUri, isCamera);
                }
            });
        }
    }

    private void processImageImportTask(final UserStoryService.UserStoryServiceTaskState state, final ImageTaskRequest request) {
        if(mIsInitialized) {
            IUserStory userStory = mUserStoryActivity.getUserStory();
            // Events for any story other than the one on screen are ignored, as are events without
            // a story UID.
            if(userStory == null || request.getStoryUid() == null || !request.getStoryUid().equals(userStory.getUUID())) {
                return;
            }
            IUserMedia userImage = mRecyclerAdapter.findImage(request.getUid());
            switch (state) {
                case STARTED:
                    // Starting an import clears errors such as the empty-photos validation
                    // message.
                    clearErrors();
                    if(userImage == null) {
                        // The placeholder has a null path and is added only when the UID is not
                        // already listed, so a repeated STARTED adds nothing.
                        mRecyclerAdapter.addImage(new JsonUserImage.Builder(request.getUid(), null, request.getOrder()).createObject());
                    }
                    break;
                case COMPLETED:
                    // On completion the image takes the target file's path; an existing
                    // placeholder is refreshed, or the image is added if STARTED was never seen.
                    String targetPath = request.getTargetUri() != null ? request.getTargetUri().getPath() : null;
                    JsonUserImage image = new JsonUserImage.Builder(request.getUid(), targetPath, request.getOrder()).createObject();
                    if (userImage != null) {
                        mRecyclerAdapter.refreshImage(image);
                    } else {
                        mRecyclerAdapter.addImage(image);
                    }
                    StatisticHelper.onUserStoryImageAdded(getContext(), request.getSourceUri(), request.getIsCamera());
                    break;
                case CANCELLED:
                    // Cancel and error both drop the placeholder; an error also shows a toast when
                    // a message could be mapped.
                    if (userImage != null) {
                        mRecyclerAdapter.removeImage(userImage.getUUID());
                    }
                    break;
                case ERROR:
                    if (userImage != null) {
                        mRecyclerAdapter.removeImage(userImage.getUUID());
                    }
                    String error = getImageErrorString(request.getError());
                    if(!TextUtils.isEmpty(error)) {
                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            // The title is refreshed after every state, including ones that changed nothing.
            refreshTitle();
        } else {
            mInitializeRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    processImageImportTask(state, request);
                }
            });
        }
    }

    private void processImageRemoveTask(final UserStoryService.UserStoryServiceTaskState state, final ImageTaskRequest request) {
        if(mIsInitialized) {
            IUserStory userStory = mUserStoryActivity.getUserStory();
            if(userStory == null || request.getStoryUid() == null || !request.getStoryUid().equals(userStory.getUUID())) {
                return;
            }
            IUserMedia userImage = mRecyclerAdapter.findImage(request.getUid());
            switch (state) {
                // Only a completed removal changes the list; the delete click does not touch the
                // adapter itself, so the image stays until this event arrives.
                case COMPLETED:
                    if (userImage != null) {
                        mRecyclerAdapter.removeImage(userImage.getUUID());
                    }
                    break;
            }
            refreshTitle();
        } else {
            mInitializeRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    processImageRemoveTask(state, request);
                }
            });
        }
    }

    private void startImagePicker() {
        // Returns while a chooser is already open. If the temp file cannot be created the state
        // goes back to IDLE so a later tap can try again.
        if (mState != UserStoryImagePickerState.IDLE) {
            return;
        }
        mState = UserStoryImagePickerState.PICK;
        mCameraFileUri = UserStoryImagePickerHelper.getTempFileUri(getContext(), ".jpg");
        if(mCameraFileUri == null) {
            mState = UserStoryImagePickerState.IDLE;
            return;
        }
        Intent intent = UserStoryImagePickerHelper.getImagePickerIntent(getContext(), mCameraFileUri);
        startActivityForResult(intent, REQUEST_PICK_IMAGE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PICK_IMAGE_PERMISSION:
                // An empty result array, as when the request is interrupted, goes to the base
                // class. Otherwise both first-request flags are cleared, so a later denial without
                // rationale leads to the settings dialog, and both permissions are re-read from
                // the system rather than from grantResults.
                if (grantResults.length > 0) {
                    PreferencesHelper preferences = PreferencesHelper.getInstance(getContext());
                    preferences.setFirstCameraPermissionRequest(false);
                    preferences.setFirstStoragePermissionRequest(false);
                    if (PermissionsUtils.isStoragePermissionGranted(getContext()) && PermissionsUtils.isCameraPermissionGranted(getContext())) {
                        Log.i(LOG_TAG, "Storage/Camera permission granted.");
                        startImagePicker();
                    } else {
                        Log.w(LOG_TAG, "Storage or camera permission denied.");
                    }
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Forwards client task events to the process methods, which queue them if the fragment is not
     * initialized.
     */
    private UserStoryClient.IUserStoryClientImageListener mClientImageListener = new UserStoryClient.IUserStoryClientImageListener() {
        @Override
        public void onImageImportTaskStateChanged(UserStoryService.UserStoryServiceTaskState state, ImageTaskRequest request) {
            processImageImportTask(state, request);
        }

        @Override
        public void onImageRemoveTaskStateChanged(UserStoryService.UserStoryServiceTaskState state, ImageTaskRequest request) {
            processImageRemoveTask(state, request);
        }

    };

    private UserStoryImagePickerRecyclerViewAdapter.ImagePickerListener mImagePickerListener = new UserStoryImagePickerRecyclerViewAdapter.ImagePickerListener() {
        // Each permission gets a state: 0 granted, 1 requestable (rationale should be shown, or it
        // has never been asked), 2 neither. Any 2 opens the settings dialog; otherwise any 1
        // requests both together. Example: storage 0 and camera 1 gives a request for both;
        // storage 2 gives the dialog whatever camera is. With both 0 the picker opens directly.
        @Override
        public void onActionImageAddClick() {
            PreferencesHelper preferences =  PreferencesHelper.getInstance(getContext());
            int storagePermissionState = 0;
            if (!PermissionsUtils.isStoragePermissionGranted(getContext())) {
                if(shouldShowRequestPermissionRationale(PermissionsUtils.storagePermission()) || preferences.isFirstStoragePermissionRequest()) {
                    storagePermissionState = 1;
                } else {
                    storagePermissionState = 2;
                }
            }
            int cameraPermissionState = 0;
            if (!PermissionsUtils.isCameraPermissionGranted(getContext())) {
                if(shouldShowRequestPermissionRationale(PermissionsUtils.cameraPermission()) || preferences.isFirstCameraPermissionRequest()) {
                    cameraPermissionState = 1;
                } else {
                    cameraPermissionState = 2;
                }
            }
            if(storagePermissionState != 0 || cameraPermissionState != 0) {
                Log.w(LOG_TAG, "PermStates: storage=" + storagePermissionState + ", camera=" + cameraPermissionState);
                boolean showSettingsDialog = storagePermissionState == 2 || cameraPermissionState == 2;
                if(!showSettingsDialog) {
                    Log.w(LOG_TAG, "Request storage/camera permission.");
                    requestPermissions(new String[] {PermissionsUtils.storagePermission(), PermissionsUtils.cameraPermission()}, REQUEST_PICK_IMAGE_PERMISSION);
                } else {
                    Log.w(LOG_TAG, "Show storage/camera grant permissions via settings dialog.");
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // The tag lookup keeps a second tap from stacking another dialog.
                    if (fm.findFragmentByTag("storage_camera_permission_dialog") == null) {
                        StorageCameraPermissionDialogFragment.getInstance().show(fm, "storage_camera_permission_dialog");
                    }
                }
            } else {
                startImagePicker();
            }
        }

        @Override
        public void onActionImageViewClick(IUserImage image) {
            IUserStory userStory = mUserStoryActivity.getUserStory();
            if(userStory == null) {
                return;
            }
            // Images are taken from the first content of the converted story; the viewer opens at
            // the entry whose UUID matches the clicked image, or at position 0 when none matches.
            IContent[] contents = userStory.convertToMtgObject(getContext()).getContents();
            if(contents == null || contents.length <= 0) {
                return;
            }
            ArrayList<IMedia> imageList = contents[0].getImages();
            if(imageList == null || imageList.size() == 0) {
                return;
            }
            int imagePosition = 0;
            for (int index = 0; index < imageList.size(); index++) {
                if(image.getUUID().equals(imageList.get(index).getUuid())) {
                    imagePosition = index;
                    break;
                }
            }
            startActivity(ImageViewerActivity.getLaunchIntent(getActivity(), imageList, userStory.getContentProviderUUID(), imagePosition));
        }

        @Override
        public void onActionImageDeleteClick(IUserImage image) {
            if(image == null) {
                return;
            }
            IUserStory userStory = mUserStoryActivity.getUserStory();
            if(userStory != null && mUserStoryClient != null) {
                // Only the request is sent here; the list changes when the remove task reports
                // COMPLETED.
                mUserStoryClient.removeImage(userStory.getUUID(), image.getUUID(), image.getFileName());
            }
        }

        @Override
        public void onActionImageReordered(List<IUserImage> images) {
            // A non-empty new order is sent to the client, and a parent implementing
            // IUserStoryCreateFragment is told the image order changed.
            if(images == null || images.size() == 0) {
                return;
            }
            IUserStory userStory = mUserStoryActivity.getUserStory();
            if(userStory != null && mUserStoryClient != null) {
                mUserStoryClient.updateUserStoryImageOrder(userStory.getUUID(), images);
            }
            Fragment parentFragment = getParentFragment();
            if(parentFragment instanceof IUserStoryCreateFragment) {
                //noinspection unchecked
                ((IUserStoryCreateFragment)parentFragment).addChanges(new String[] {"image_order"});
            }
        }

    };

    /**
     * Offsets depend on layout position: position 0 gets a negative left offset (-8 with the
     * header, -4 without), positions from 1 to childCount - 2 get 6 on both sides, and the last
     * attached child gets no side offset; every item gets 6 above and below. childCount counts
     * attached views, not adapter items. Example: with 4 attached children, positions 1 and 2 get
     * 6 on each side and position 3 none.
     */
    private class UserStoryRecyclerViewItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int childCount = parent.getChildCount();
            int itemAdapterPosition = parent.getChildLayoutPosition(view);
            if (itemAdapterPosition == 0) {
                outRect.left = mRecyclerAdapter != null && mRecyclerAdapter.isHeaderEnabled() ? -8 : -4;
            } else if (itemAdapterPosition > 0 && itemAdapterPosition < childCount - 1) {
                outRect.left = 6;
                outRect.right = 6;
            }
            outRect.bottom = 6;
            outRect.top = 6;
        }
    }

    /**
     * Created non-cancelable; it lists the storage and camera permission names for the settings
     * prompt.
     */
    public static class StorageCameraPermissionDialogFragment extends APermissionDialogFragment {

        public static StorageCameraPermissionDialogFragment getInstance() {
            StorageCameraPermissionDialogFragment fragment = new StorageCameraPermissionDialogFragment();
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        protected CharSequence[] getPermissionsNames() {
            return new CharSequence[] {
                    getString(R.string.permission_dialog_storage_permission_name),
                    getString(R.string.permission_dialog_camera_permission_name),
            };
        }

        @Override
        protected void onSettingsPress() {
        }

        @Override
        protected void onCancelPress() {
        }

    }

}
