/*
 * Base for estimate operations. It runs a tanker request through TankerDownloaderOperation, adds
 * up an estimated byte total, and tracks the cache files that subclasses write so that they are
 * deleted when the operation finishes or is rolled back. Subclasses call addFile after each
 * successful write and addEstimatedLength for each known size, and getEstimatedLength returns the
 * sum.
 */
package travel.opas.client.model.v1_2.download.service.ops;

import android.os.Bundle;
import android.os.CancellationSignal;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.framework.tanker.Request;

import travel.opas.client.download.service.DownloaderException;
import travel.opas.client.download.service.ops.TankerDownloaderOperation;
import travel.opas.client.util.Log;

public class EstimateOperation extends TankerDownloaderOperation {
    private static final String LOG_TAG = EstimateOperation.class.getSimpleName();
    /**
     * Files are deleted in the order they were added; if a file is added twice, the second delete
     * fails and only logs a warning.
     */
    private List<File> mStoredFiles = new LinkedList<File>();
    /**
     * Package-private so subclasses can use it as the directory for their cache files.
     */
    final File mPath;
    /**
     * Starts at 0 and only grows through addEstimatedLength.
     */
    private long mEstimatedLength = 0;
    private final boolean mSkipEstimation;

    public EstimateOperation(File path, Request request, Bundle params, CancellationSignal cancellationSignal, boolean skipEstimation) {
        super(request, params, cancellationSignal);

        mPath = path;
        mSkipEstimation = skipEstimation;
    }

    protected void addFile(File file) {
        mStoredFiles.add(file);
    }

    protected void addEstimatedLength(long length) {
        mEstimatedLength += length;
    }

    public long getEstimatedLength() {
        return mEstimatedLength;
    }

    private void deleteAllFiles() {
        if (mStoredFiles != null) {
            for (File file : mStoredFiles) {
                // A failed delete is logged rather than thrown, and the list is not cleared, so a
                // later call tries the same files again.
                if (!file.delete()) {
                    Log.w(LOG_TAG, "File cannot be deleted %s", file.getPath());
                }
            }
        }
    }

    @Override
    public void finish() throws DownloaderException {
        deleteAllFiles();
    }

    @Override
    public void rollback() throws DownloaderException {
        deleteAllFiles();
    }

    public boolean getSkipEstimation() {
        return mSkipEstimation;
    }

    @Override
    protected void onNonCriticalException(int exceptionCode, String msg) {
        // 8 is the forbidden (HTTP 403) code
        if (exceptionCode == 8) {
            // Other codes are passed to the base handler.
            Log.e(LOG_TAG, "Forbidden 403 recevied from the server for the request %s", mRequest);
        } else {
            super.onNonCriticalException(exceptionCode, msg);
        }
    }
}
