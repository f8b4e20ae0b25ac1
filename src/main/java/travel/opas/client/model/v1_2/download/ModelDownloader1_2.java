/*
 * Downloads one MTG object in one language, working through a ModelDownloaderContext1_2 that start
 * creates and that every later step casts back and shares. canHandle accepts a URI only when its
 * scheme matches the model and the model's matcher returns 13. checkUpdate fetches the object
 * synchronously and returns its hash. executeDownloadEstimation walks the model's "mtgobject" node
 * with an Estimator that writes into the context's estimate directory, and executeDownload replays
 * that directory with a Downloader into the download directory, so estimation has to come first.
 * executeImport inserts the URI through the content provider client, and finish hands cleanup to
 * the context.
 */
package travel.opas.client.model.v1_2.download;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.RemoteException;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.primitive.PrimitiveRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.PredefinedPaths1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.download.service.DownloaderException;
import travel.opas.client.download.service.IModelDownloader;
import travel.opas.client.download.service.IModelDownloaderContext;
import travel.opas.client.download.service.ModelDownloaderContext;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.Log;

public class ModelDownloader1_2 implements IModelDownloader {

    private static final String LOG_TAG = ModelDownloader1_2.class.getSimpleName();

    private Model1_2 mModel;

    /**
     * ensureInitialized runs before getModel so the shared registry is ready when the Model1_2
     * instance, used by every method here, is looked up.
     */
    public ModelDownloader1_2() {
        Models mm = Models.mInstance;
        mm.ensureInitialized();
        mModel = mm.getModel(Model1_2.class);
    }

    public String getScheme() {
        return mModel.getScheme();
    }

    @Override
    public boolean canHandle(Uri uri) {
        // The scheme is compared case-insensitively, and the URI must also match code 13; any
        // other URI gives false.
        if (uri.getScheme().equalsIgnoreCase(getScheme()) && Model1_2.sUriMatcher.match(uri) == 13) {
            return true;
        }
        return false;
    }

    @Override
    public IModelDownloaderContext start(Context context, Uri uri) throws DownloaderException {
        // The context is created with onCreate(true); the estimation retry path recreates it with
        // onCreate(false) after switching external directories off.
        ModelDownloaderContext downloadContext = new ModelDownloaderContext1_2(context, uri);
        downloadContext.onCreate(true);
        return downloadContext;
    }

    @Override
    public ContentValues checkUpdate(IModelDownloaderContext context, CancellationSignal signal, DownloadContentProviderClient client) throws DownloaderException {

        // Parse uri, collect parameters
        Pair<String, String> pair = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(context.getUri());
        final String uuid = pair.first;
        final String language = pair.second;

        // Builds a batch GET for exactly one uuid and one language, limited to the
        // PredefinedPaths1_2.SET_MTGOBJECT_UPDATE path set, so the reply carries what is needed to
        // read the hash.
        Request request = new RequestBuilderModel1_2(context.getContext())
                .appendGetMtgObjectsBatch(Action.GET, new String[]{uuid}, new String[]{language}, false, null, null,
                        true, false, false, PredefinedPaths1_2.SET_MTGOBJECT_UPDATE, null).tankerDomain("server.izi.travel").build(context.getContext());

        Callback callback = new Callback();

        // With async false, initiateRequest finishes before it returns, so the callback already
        // holds the response when getResponse is read just below.
        final boolean async = false;
        Tankers.mInstance.initiateRequest(request, callback, async, null);

        Response response = callback.getResponse();

        // Every failure path returns null and only logs: a response that is not OK, a null root,
        // an empty data array, or a first element with no hash.
        if (response.isOk()) {
            IDataRoot root = response.getFirst().getValue();
            if (root != null) {
                JsonArray data = root.getData(JsonElement.class).getAsJsonArray();
                String hash = null;
                // Only the first array element is used, because the request asked for a single
                // uuid; an empty array leaves hash null and leads to the error log.
                if (data.size() > 0) {
                    hash = mModel.getMTGObjectHash(data.get(0));
                }

                if (hash == null) {
                    Log.e(LOG_TAG, "Hash value not found in the response, element=%s", data);
                    return null;
                }

                ContentValues values = new ContentValues();
                values.put("hash", hash);
                return values;

            } else {
                Log.e(LOG_TAG, "Response value is null");
            }
        } else {
            Log.w(LOG_TAG, "Response is not OK");
        }
        return null;
    }

    @Override
    public IDataRoot executeDownloadEstimation(final IModelDownloaderContext context, CancellationSignal signal) throws DownloaderException {

        // The cast needs the context made by start; any other IModelDownloaderContext
        // implementation throws ClassCastException.
        ModelDownloaderContext1_2 context1_2 = (ModelDownloaderContext1_2) context;
        String uuid = context1_2.getUuid();
        String language = context1_2.getLanaguage();

        // Fast check for cancellation request
        if (signal.isCanceled()) {
            return null;
        }

        // Estimate downloading
        long result = 0;

        // Estimate several times if errors
        final int estimationFailures = 2;
        // At most two attempts. For example, attempt 0 fails with code 4 while external dirs are
        // on, so the context is rebuilt on internal storage and attempt 1 runs; if attempt 1 fails
        // with code 4 too, isExternalDirsOff is now true and the exception is rethrown.
        for (int i = 0; i < estimationFailures; i++) {
            try {

                // Read again on each attempt, because a retry recreates the context and the
                // directory can change.
                File fullEstimateDir = context1_2.getFullEstimateDir();

                Estimator estimator = new Estimator(mModel, context1_2, fullEstimateDir, new String[]{uuid}, language, signal, null);
                // The Estimator collects sizes and per-type counts as it visits the tree starting
                // at the "mtgobject" node.
                mModel.findNodeByPath("mtgobject").visit(estimator);

                // A cancel during the visit returns null before the partial size is stored in the
                // context.
                if (signal.isCanceled()) {
                    return null;
                }

                // Aggregate result
                result = estimator.getEstimatedSize();

                // Save estimated size
                context1_2.setEstimatedSize(result);

                // Log
                Log.d(LOG_TAG, "Estimations completed, size=%s objects=%s images=%s audio=%s video=%s map=%s", //
                        Long.toString(result), Integer.toString(estimator.getEstimatedObjectsNumber()), //
                        Integer.toString(estimator.getEstimatedImagesNumber()), Integer.toString(estimator.getEstimatedAudioNumber()),
                        Integer.toString(estimator.getEstimatedVideoNumber()), Integer.toString(estimator.getEstimatedMapNumber()));

                // A successful attempt ends the loop, so no second attempt follows.
                break;
            } catch (DownloaderException ex1) {

                // Estimation error
                Log.w(LOG_TAG, ex1);

                // Check if retry is needed
                if (ex1.getErrorCode() == 4 //
                        && (context1_2.isExternalDirsOff() == false)) {

                    // Cleanup
                    Log.w(LOG_TAG, "Try to use internal storage");
                    // The first attempt's operations are rolled back and the context is cleared
                    // before the switch, so no partial estimate from external storage is left
                    // behind.
                    context1_2.rollbackAllOperation(null);
                    context1_2.clearContext();

                    // Enable internal storage and retry
                    // There can be two turns: first for external
                    // storage, second for internal storage
                    context1_2.externalDirsOff();
                    context1_2.onCreate(false);

                } else {

                    // Other error or internal storage already in use - rethrow
                    throw ex1;
                }
            }
        }

        // The size is wrapped as a model primitive root so it can be returned as IDataRoot.
        return new PrimitiveRoot(mModel, Long.valueOf(result));
    }

    @Override
    public void executeDownload(final IModelDownloaderContext context, CancellationSignal signal, IDownloadProgressListener listener) throws DownloaderException, RemoteException,
            IOException {

        ModelDownloaderContext1_2 context1_2 = (ModelDownloaderContext1_2) context;

        // Fast check for cancellation request
        if (signal.isCanceled()) {
            // Signals that iteration is canceled
            return;
        }

        // Locate estimation and download directories
        File fullEstimateDir = context1_2.getFullEstimateDir();
        File fullDownloadDir = context1_2.getFullDownloadDir();

        // Code 4 is the same code that makes estimation retry on internal storage.
        if (!fullEstimateDir.exists() || !fullEstimateDir.isDirectory()) {
            // Estimations must have been stored by the estimation step
            throw new DownloaderException(4//
                    , "Estimations directory doesn't exists");
        }

        // Only existence is checked here, not whether it is a directory.
        if (!fullDownloadDir.exists()) {
            // If SD card is removed in the MIDDLE of
            // downloading this "if" can be true.
            throw new DownloaderException(4//
                    , "Download directory not found");
        }

        // Sequentially iterate estimations file
        final Downloader downloader = new Downloader(context1_2, fullEstimateDir, fullDownloadDir, listener, signal);
        // The Downloader reads the estimate files and writes into the download directory,
        // reporting through the listener and checking the signal.
        downloader.start();
    }

    @Override
    public void executeImport(final IModelDownloaderContext context, final CancellationSignal signal, DownloadContentProviderClient client) throws DownloaderException {

        ModelDownloaderContext1_2 context1_2 = (ModelDownloaderContext1_2) context;

        try {
            // Any exception from the insert, including a cancellation, is logged and rethrown as a
            // DownloaderException with code 0 that keeps the cause.
            client.insert(context1_2.getUri(), signal);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex);
            throw new DownloaderException(0, ex.getMessage(), ex);
        }

    }

    @Override
    public void finish(IModelDownloaderContext context, int resultCode, IDownloadProgressListener listener) {

        ModelDownloaderContext1_2 context1_2 = (ModelDownloaderContext1_2) context;
        // Cleanup is left to the context, which gets the result code and the listener.
        context1_2.onDestroy(resultCode, listener);
    }

    /**
     * Keeps the response from the last completed request; it has no synchronization, so it is read
     * only after the synchronous initiateRequest returns.
     */
    private class Callback extends RequestCallback {

        private Response mResponse;

        @Override
        protected void onRequestComplete(Response response) {
            mResponse = response;
        }

        public Response getResponse() {
            return mResponse;
        }

    }
}
