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

/**
 * Simple download operation, that do the download of the files.
 * Also it remember the resulted files and can rollback them.
 */
public class DownloadOperation extends TankerDownloaderOperation {
    private final static String LOG_TAG = DownloadOperation.class.getSimpleName();
    
    /** List of stored files, to remove in case of failure  */
    private List<File> mStoredFiles = new LinkedList<>();

    public DownloadOperation(Request request, Bundle metaData, CancellationSignal signal) {
        super(request, metaData, signal);
    }
    
    /**
     * Add file to the free list
     * @param file The stored file
     */
    protected void addFile(File file) {
        // Files are kept in insertion order. A duplicate is stored twice, and the second pass
        // finds it gone and skips it.
        mStoredFiles.add(file);
    }
    
    /**
     * Delete the stored files
     */
    private void deleteAllFiles() {
        // Only regular files that still exist are deleted. A failed delete is logged rather than
        // thrown, so the rest are still attempted.
        if(mStoredFiles != null)
            for(File f:mStoredFiles) {
                // Check if file is still exists
                if(f.exists() && f.isFile() && !f.delete())
                    Log.w(LOG_TAG, "File cannot be deleted %s", f.getPath());
            }    
    }
    
    /**
     * finish deletes the recorded files just as rollback does, so a file that must outlive the
     * operation must not be passed to addFile.
     */
    @Override
    public void finish() throws DownloaderException {
        deleteAllFiles();
    }
    
    
    @Override
    public void rollback() throws DownloaderException {
        deleteAllFiles();
    }

}
