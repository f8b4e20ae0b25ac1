/*
 * Estimates a batch of MTG objects by UUID, and reuses per-object JSON files cached under the
 * operation's path only when a file exists for every UUID. The static factory builds one batched
 * GET request for a single language, with gzip disabled. execute checks the cache for all UUIDs
 * and falls back to the inherited server call if any file is absent or any stored file fails to
 * parse. storeResultInFiles splits a successful array response into one file per object, keyed by
 * UUID and timestamp, and registers each file so the base class deletes it on finish or rollback.
 * readResultFromFiles rebuilds the array from those files into mData.
 */
package travel.opas.client.model.v1_2.download.service.ops;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.base.server.AHttpServerTransport;
import org.tellevik.framework.utils.JsonUtils;

import travel.opas.client.download.service.DownloaderException;
import travel.opas.client.download.service.ModelDownloaderContext;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.Log;

public class EstimateMTGObjectsOperation extends EstimateOperation {

    private static final String LOG_TAG = EstimateMTGObjectsOperation.class.getSimpleName();
    /**
     * Forms part of every cache file name together with the UUID, so files written under a
     * different timestamp are not found.
     */
    private final long mTimestamp;
    /**
     * The requested objects. execute and readResultFromFiles walk this array, and the cached
     * result array is built in this order.
     */
    private final String[] mUuids;

    public EstimateMTGObjectsOperation(File path, Request request, String[] uuids, Bundle params, CancellationSignal cancellationSignal, long timestamp) {
        // skipEstimation is passed as false, so storeResultInFiles never returns early for this
        // class.
        super(path, request, params, cancellationSignal, false);

        mTimestamp = timestamp;
        mUuids = uuids;
    }

    public static EstimateMTGObjectsOperation estimateObjects(Context context, String[] uuids, String language, File path, CancellationSignal cancellationSignal, long timestamp) {
        // Null or empty input is rejected with an unchecked exception before any request is built.
        if (uuids == null || uuids.length == 0) {
            throw new RuntimeException("Object list is empty");
        }

        final RequestBuilderModel1_2 requestBuilder =
                new RequestBuilderModel1_2(context).tankerDomain("server.izi.travel", RequestBuilderModel1_2.class);
        // Only one language is requested; it is wrapped in an array because the batch call takes a
        // list of languages.
        String[] languages = new String[] { language };

        requestBuilder.appendGetMtgObjectsBatch(Action.GET, uuids, languages, true, null, null, true, true, true, null,
                null);

        final Bundle params = new Bundle();

        params.putBoolean(AHttpServerTransport.EXTRA_FIELD_DISABLE_GZIP, true);

        return new EstimateMTGObjectsOperation(path, requestBuilder.build(context), uuids, params, cancellationSignal, timestamp);
    }

    public static File getFilePath(String path, String uuid, long timestamp) {
        // The same name is used when writing and reading, so both sides must pass an identical
        // path, uuid and timestamp.
        return new File(path, ModelDownloaderContext.getEstimateObjectFile(uuid, timestamp));
    }

    @Override
    public void execute() throws DownloaderException {
        // A cache hit needs every file. For example, if 2 of 3 files are present, the whole batch
        // goes to the server.
        boolean readAll = true;
        
        for (String uuid : mUuids) {
            final File file = getFilePath(mPath.toString(), uuid, mTimestamp);
            
            if (!file.exists()) {
                readAll = false;
                break;
            }
        }

        if (!readAll) {
            super.execute();
        } else {
            Log.d(LOG_TAG, "All files already estimated, read the data");
            // If any stored file cannot be parsed, a full server request is made rather than
            // mixing cached and fresh data.
            if (!readResultFromFiles()) {
                Log.e(LOG_TAG, "Stored files cannot be read, call the server...");
                super.execute();
            }
        }
    }

    public void storeResultInFiles() {
        if (getSkipEstimation()) {
            return;
        }
        
        Response response = getResponse();
        
        // A missing or failed response writes nothing and reports no error from here.
        if (response == null || !response.isOk()) {
            return;
        }
        
        // Only the last entity of the response is read.
        final JsonElement je = response.getLastEntity().getValue().getData(JsonElement.class);
        
        if (!je.isJsonArray()) {
            // sneakyThrow lets the checked DownloaderException escape this method even though it
            // declares no exceptions; callers must still be ready for it.
            throw sneakyThrow(new DownloaderException(0, "JSON array is expected in the server response"));
        }

        final JsonArray array = je.getAsJsonArray();
        final Model1_2 model = Models.mInstance.getModel(Model1_2.class);
        final Gson gson = new GsonBuilder().create();
        
        for (JsonElement e : array) {
            // The file name is taken from each element's own UUID via the model, so it follows the
            // server data rather than the order of mUuids.
            final String uuid = model.getMTGObjectUuid(e);
            final String data = gson.toJson(e);
            final File file = getFilePath(mPath.toString(), uuid, mTimestamp);
            BufferedOutputStream s = null;

            try {
                // The inner finally closes the stream on both success and failure; an IOException
                // from close also reaches the outer catch.
                try {
                    s = new BufferedOutputStream(new FileOutputStream(file));
                    s.write(data.getBytes());
                    s.flush();
                } finally {
                    if (s != null) {
                        s.close();
                    }
                }

                // A file is registered only after a complete write, so finish and rollback delete
                // only fully written files.
                addFile(file);
            } catch (IOException ioe) {
                Log.e(LOG_TAG, ioe);

                // Removes a partial file so that a later execute does not treat it as a cache hit
                // through its exists check.
                if (file.exists()) {
                    file.delete();
                }
                
                throw sneakyThrow(new DownloaderException(4, "File cannot be created or written, file=" + file.getPath()));
            }
        }
    }

    private boolean readResultFromFiles() {
        // Elements are added in mUuids order, and mData is replaced only if every file parses.
        final JsonArray array = new JsonArray();
        final Model1_2 model = Models.mInstance.getModel(Model1_2.class);
        
        for (String uuid : mUuids) {
            final File file = getFilePath(mPath.toString(), uuid, mTimestamp);
            InputStream is = null;

            Log.d(LOG_TAG, "Read the stored file %s", file);
            
            try {
                is = new FileInputStream(file);
                final JsonReader reader = new JsonReader(new InputStreamReader(is));
                // The element is read under the root path "mtgobject" using the model's paths and
                // the cancellation signal; a null result means it could not be parsed.
                final JsonElement el = JsonUtils.readElement(reader, new StringBuilder("mtgobject"), model, model.getAllPaths(true), null, mCancellationSignal, false);

                if (el != null) {
                    array.add(el);
                } else {
                    Log.e(LOG_TAG, "Could not read JSON object from %s", file);
                    return false;
                }
            } catch (IllegalArgumentException iae) {
                // An IllegalArgumentException during the read counts as a parse failure; returning
                // false makes execute call the server.
                Log.e(LOG_TAG, iae);

                return false;
            } catch (IOException ioe) {
                Log.e(LOG_TAG, ioe);
                return false;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            }
        }

        mData = new JsonRoot(array, model);

        return true;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is rethrown unchanged. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)" so that
        // the compiler sees the branch end.
        throw (T) thrown;
    }
}
