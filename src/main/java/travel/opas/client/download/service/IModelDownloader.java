/*
 * Declares a downloader for one kind of content. canHandle tests a URI, and start builds the
 * context object that the other methods receive. The same context then drives update checks, size
 * estimation, download, import and finish. Per the comment below, every method blocks.
 */
package travel.opas.client.download.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.RemoteException;

import java.io.IOException;

import org.tellevik.core2.IDataRoot;

import travel.opas.client.download.cp.DownloadContentProviderClient;

/**
 * All interface methods are BLOCKING!
 * Always call them from background service thread or AsyncTask.
 */
public interface IModelDownloader {

    public interface IDownloadProgressListener {
        /**
         * Receives a total and a current amount as the download progresses.
         */
        void onDownloadProgress(long total, long current);
    }

    boolean canHandle(Uri uri);

    IModelDownloaderContext start(Context context, Uri uri) throws DownloaderException;

    ContentValues checkUpdate(IModelDownloaderContext context, CancellationSignal signal, DownloadContentProviderClient provider) throws DownloaderException;

    /**
     * The estimate comes back as a data root, which EstimateTask reads as a Long.
     */
    IDataRoot executeDownloadEstimation(IModelDownloaderContext context, CancellationSignal signal) throws DownloaderException;

    void executeDownload(IModelDownloaderContext context, CancellationSignal signal, IDownloadProgressListener listener) throws DownloaderException, RemoteException, IOException;

    void executeImport(IModelDownloaderContext context, CancellationSignal signal, DownloadContentProviderClient provider) throws DownloaderException;

    /**
     * Takes an integer result code, like IDownloadRequest.releaseDownloader.
     */
    void finish(IModelDownloaderContext context, int resultCode, IDownloadProgressListener listener);

}
