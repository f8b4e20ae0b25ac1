/*
 * Moves one file into a target directory under a new name and exposes the resulting absolute path
 * through get, so later operations can read it after this one runs. execute creates the target
 * directory if needed and either skips, replaces or fails when the target already exists. It
 * records whether a move really happened, and rollback renames the file back only in that case.
 * finish does nothing, so after a successful move the file simply stays where execute put it.
 */
package travel.opas.client.download.cp.operations.file;

import java.io.File;

import travel.opas.client.download.cp.operations.IContentProviderOperation;
import travel.opas.client.download.cp.operations.IFutureResult;
import travel.opas.client.util.Log;

/**
 * Class for moving file
 */
public class MoveFileOperation implements IContentProviderOperation, IFutureResult<String> {
    private final File mSourceFile;
    private final File mTargetDir;
    private final String mTargetFileName;
    /**
     * If true, an existing target file is deleted before the move; if false, execute returns false
     * and leaves both files untouched.
     */
    private boolean mReplaceIfExists;
    /**
     * If true, a missing source makes execute return false instead of throwing
     * IllegalArgumentException.
     */
    private boolean mIgnoreIfNotFound;
    /**
     * Set only after a successful rename, so rollback never moves back a file that this operation
     * did not move.
     */
    private boolean mCanRollback;
    /**
     * Path that get reports; it may be set without a move, when the source is missing but the
     * target already exists.
     */
    private File mResultFile;
    private static final String LOG_TAG = MoveFileOperation.class.getSimpleName();

    public MoveFileOperation(File sourceFilesDir, String sourceFileName, File targetFilesDir,
            String targetFileName, boolean replace, boolean ignoreIfNotFound) {
        // For example, dir /a with name x.jpg gives /a/x.jpg.
        mSourceFile = new File(sourceFilesDir, sourceFileName);
        mTargetDir = targetFilesDir;
        mTargetFileName = targetFileName;
        mIgnoreIfNotFound = ignoreIfNotFound;
        mReplaceIfExists = replace;
    }

    @Override
    public boolean execute() {
        if (mSourceFile.exists()) {
            if (mTargetDir.exists() && !mTargetDir.isDirectory()) {
                Log.i(LOG_TAG, "Removing file %s which is not a directory",
                        mTargetDir.getAbsolutePath());
            }
            // mkdirs also creates missing parent directories; if it fails, the operation throws
            // rather than attempting a rename that cannot succeed.
            if (!mTargetDir.exists()) {
                if (!mTargetDir.mkdirs()) {
                    throw new IllegalArgumentException(
                            String.format("Cannot create directory %s",
                                    mTargetDir.getAbsolutePath()));
                }
            }
            File targetFile = new File(mTargetDir, mTargetFileName);
            if (targetFile.exists()) {
                if (!mReplaceIfExists) {
                    return false;
                } else if (!targetFile.delete()) {
                    throw new IllegalArgumentException(
                            "Could not delete previously existed file " + targetFile);
                }
            }
            if (mSourceFile.renameTo(targetFile)) {
                mResultFile = targetFile;
                mCanRollback = true;
            } else {
                throw new IllegalArgumentException(
                        String.format("Could not move file from %s to %s", mSourceFile, targetFile));
            }
        } else {
            if (!mIgnoreIfNotFound) {
                throw new IllegalArgumentException(
                        String.format("Could not find media file %s",
                                mSourceFile.getAbsolutePath()));
            }
            // Even without a move, a target left by an earlier run is reported through get, but
            // rollback stays disabled because mCanRollback is still false.
            File targetFile = new File(mTargetDir, mTargetFileName);
            if (targetFile.exists()) {
                mResultFile = targetFile;
            }
            return false;
        }
        return true;
    }

    @Override
    public void finish() {
    }

    @Override
    public void rollback() {
        if (mCanRollback) {
            if (mResultFile != null) {
                if (!mResultFile.renameTo(mSourceFile)) {
                    Log.e(LOG_TAG, "Failed to rollback file moving %s to %s", mSourceFile,
                            mResultFile);
                }
                // Clearing the result makes a repeated rollback a no-op and makes get return null
                // afterwards.
                mResultFile = null;
            }
        } else {
            Log.e(LOG_TAG, "Could not rollback file moving %s to %s", mSourceFile, mResultFile);
        }
    }

    @Override
    public String get() {
        // Returns null until execute has either moved the file or found an existing target.
        return mResultFile != null ? mResultFile.getAbsolutePath() : null;
    }
}
