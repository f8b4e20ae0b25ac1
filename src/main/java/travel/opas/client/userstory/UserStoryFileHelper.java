/*
 * Resolves where user story media files live: a UserStoryMedia folder in the app's external files
 * directory, with removable storage preferred, holding one subdirectory per name and one file per
 * media id. getMediaFileUri builds on getMediaDirectory, and both return null on failure instead
 * of throwing.
 */
package travel.opas.client.userstory;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import org.tellevik.framework.utils.FileUtils;

import travel.opas.client.util.Log;

/**
 * User story media files helper.
 */
public final class UserStoryFileHelper {
    private static final String LOG_TAG = UserStoryFileHelper.class.getSimpleName();

    /**
     * Get user story media directory.
     */
    public static File getMediaDirectory(final Context pContext, final String pDirectoryName) {
        // Only the shared UserStoryMedia folder is created here; the named subdirectory is
        // returned without being created.
        File lResult = null;
        try {
            File lAppContentDirectory = FileUtils.getExternalFilesDir(pContext, null, FileUtils.ExternalStoragePriorities.REMOVABLE_THEN_INTERNAL);
            File lMediaDirectory = new File(lAppContentDirectory, "UserStoryMedia");
            // Imports run in parallel: a mkdir that fails because another one made the directory is no failure.
            if (!lMediaDirectory.exists() && !lMediaDirectory.mkdir() && !lMediaDirectory.exists()) {
                Log.w(LOG_TAG, "Can not create media directory '%1$s'", lMediaDirectory.getAbsolutePath());
            } else {
                lResult = new File(lMediaDirectory, pDirectoryName);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex);
        }
        return lResult;
    }

    /**
     * Get media file uri.
     */
    public static Uri getMediaFileUri(Context pContext, String pDirectoryName, String pMediaId, String pFileExtension) {
        Uri lResult = null;
        try {
            File lUserMediaDirectory = getMediaDirectory(pContext, pDirectoryName);
            if (null == lUserMediaDirectory) return null;


            // Same race-tolerant creation as for the parent folder, now applied to the named
            // subdirectory.
            if (!lUserMediaDirectory.exists() && !lUserMediaDirectory.mkdir() && !lUserMediaDirectory.exists()) {
                Log.w(LOG_TAG, "Can not create media directory '%1$s'", lUserMediaDirectory.getAbsolutePath());
            } else {
                // The extension is appended verbatim, so it must carry its dot: id abc with .jpg
                // gives abc.jpg, and with an empty extension just abc.
                String lMediaFileName = !TextUtils.isEmpty(pFileExtension) ? pMediaId + pFileExtension : pMediaId;
                File lMediaFile = new File(lUserMediaDirectory, lMediaFileName);
                // Only the Uri is built; the file itself is not created.
                lResult = Uri.fromFile(lMediaFile);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex);
        }
        return lResult;
    }

}
