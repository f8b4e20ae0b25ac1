/*
 * Deletes a file in a way that can be undone: execute moves the file aside to a sibling backup
 * with a ".deleted" suffix, rollback renames that backup back, and finish removes it for good. All
 * three methods share only the two paths fixed in the constructor, so execute has to run before
 * rollback or finish has anything to act on.
 */
package travel.opas.client.download.cp.operations.file;

import java.io.File;
import java.net.URI;

import travel.opas.client.download.cp.operations.IContentProviderOperation;
import travel.opas.client.util.Log;

/**
 * Class for deleting file. The file is renamed to a backup on execute and the backup is removed
 * on finish
 */
public class DeleteFileOperation implements IContentProviderOperation {

    private final String LOG_TAG = DeleteFileOperation.class.getSimpleName();
    private final File mOriginalFile;
    private final File mRenamedFile;

    public DeleteFileOperation(String originalFile) {
        // The string must be an absolute "file:" URI, because File(URI) throws
        // IllegalArgumentException for any other kind.
        mOriginalFile = new File(URI.create(originalFile));
        // The backup sits next to the original, for example /a/b.mp3 becomes /a/b.mp3.deleted.
        mRenamedFile = new File(mOriginalFile.getAbsolutePath() + ".deleted");
    }

    @Override
    public boolean execute() {
        if (mOriginalFile.exists()) {
            if (mRenamedFile.exists()) {
                Log.w(LOG_TAG, "Overwriting %s", mRenamedFile);
            }
            if (!mOriginalFile.renameTo(mRenamedFile)) {
                Log.e(LOG_TAG,
                        String.format("Could not rename %s to %s", mOriginalFile, mRenamedFile));
            }
            // Returns true whenever the original existed, even if the rename above failed.
            return true;
        } else if (mRenamedFile.exists()) {
            //The original file is already renamed to the backup
            return true;
        }
        // False only when neither the original nor the backup exists.
        return false;
    }

    @Override
    public void rollback() {
        // Rollback can restore the file only while the backup exists, so it does nothing useful
        // once finish has run.
        if (mRenamedFile.exists()) {
            if (!mRenamedFile.renameTo(mOriginalFile)) {
                Log.e(LOG_TAG, "Could not rollback delete for %s, rename failed", mOriginalFile);
            }
        } else {
            Log.e(LOG_TAG, "Could not rollback delete for %s, backup file not found",
                    mOriginalFile);
        }
    }

    @Override
    public void finish() {
        // The isFile check means a directory at the backup path is never deleted.
        if (mRenamedFile.exists() && mRenamedFile.isFile()) {
            if (!mRenamedFile.delete()) {
                Log.e(LOG_TAG, "Could not delete %s", mRenamedFile);
            }
        }
    }
}
