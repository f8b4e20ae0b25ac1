/*
 * Builds the chooser used to add an image and the temporary file the camera writes into.
 * getImagePickerIntent queries the package manager for apps that handle a gallery pick and apps
 * that handle image capture, adds one copy of the intent per app with its package set, then wraps
 * the list in one chooser. getTempFileUri creates an empty file in the app's external pictures
 * folder and returns a FileProvider URI for it, or null on failure.
 */
package travel.opas.client.ui.user.story;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import travel.opas.client.R;
import travel.opas.client.util.Log;

final class UserStoryImagePickerHelper {

    private static final String LOG_TAG = UserStoryImagePickerHelper.class.getSimpleName();

    static Intent getImagePickerIntent(Context context, Uri fileUri) {
        List<Intent> imagePickerIntents = new ArrayList<>();
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        contentIntent.setType("image/*");
        addIntentToList(context, imagePickerIntents, contentIntent);

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture intent gets the temp file URI as EXTRA_OUTPUT, which is what the fragment
        // later compares the result against.
        captureIntent.putExtra("return-data", true);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        addIntentToList(context, imagePickerIntents, captureIntent);

        Intent chooserIntent = null;
        // The last collected intent, a camera app when one exists, becomes the chooser's main
        // target and the rest are passed as EXTRA_INITIAL_INTENTS; with no matching app the result
        // is null.
        if (imagePickerIntents.size() > 0) {
            chooserIntent = Intent.createChooser(imagePickerIntents.remove(imagePickerIntents.size() - 1),
                    context.getString(R.string.user_story_image_chooser_title));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, imagePickerIntents.toArray(new Parcelable[0]));
        }
        return chooserIntent;
    }

    private static void addIntentToList(Context context, List<Intent> intentList, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resInfo : resolveInfoList) {
            String packageName = resInfo.activityInfo.packageName;
            Intent finalIntent = new Intent(intent);
            finalIntent.setPackage(packageName);
            intentList.add(finalIntent);
        }
    }

    /**
     * createTempFile inserts random characters between the timestamped prefix and the suffix, so
     * two calls within one second still get distinct files. An IOException is logged and leaves
     * the result null.
     */
    static Uri getTempFileUri(Context context, String suffix) {
        Uri fileUri = null;
        String authority = context.getPackageName() + ".fileprovider";
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            File imageFile = File.createTempFile(imageFileName, suffix, storageDir);
            fileUri = FileProvider.getUriForFile(context, authority, imageFile);
        } catch (IOException e) {
            Log.e(LOG_TAG, e);
        }
        return fileUri;
    }

}
