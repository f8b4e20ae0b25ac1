/*
 * Estimates the size of one media item (an image variant, audio, video or map) by sending a HEAD
 * request and caching its content-provider UUID, ETag and content length in a small text file. The
 * factory picks which entity to build from Type. execute reads the cached file when it is present
 * and otherwise calls the server. onSuccessResponse then writes one file per response entity and
 * adds its size to the estimated total. readFile parses the three-line format that
 * onSuccessResponse writes, and readResultFromFiles uses it to restore the length and a FileRoot
 * into mData without a network call. Type also selects the cache file name through getFilePath.
 */
package travel.opas.client.model.v1_2.download.service.ops;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.file.FileRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.base.server.AHttpServerTransport;

import travel.opas.client.download.service.DownloaderException;
import travel.opas.client.download.service.ModelDownloaderContext;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.Log;

public class EstimateMediaOperation extends EstimateOperation {
    /**
     * Chooses both the request that estimateObjects builds and the cache file naming in
     * getFilePath.
     */
    public enum Type {
        IMAGE, IMAGE_PUBLISHER, IMAGE_SPONSOR, IMAGE_MAP, AUDIO, VIDEO, MAP
    };

    /**
     * One cached estimate as returned by readFile, holding the three lines of the cache file in
     * order.
     */
    public static class MediaFileData {
        public final String mCpUuid;
        public final String mEtag;
        public final long mSize;

        public MediaFileData(String cpUuid, String etag, long size) {
            mCpUuid = cpUuid;
            mEtag = etag;
            mSize = size;
        }
    }

    private static final String LOG_TAG = EstimateMediaOperation.class.getSimpleName();
    private final long mTimestamp;
    /**
     * first is passed as the first argument to the image, audio and video create calls; second
     * names the entity file and serves as the cache key for every type.
     */
    private final Pair<String, String> mUuid;
    private final Type mType;

    private EstimateMediaOperation(Pair<String, String> uuid, File path, Request request, Type type, long timestamp, Bundle params,
            CancellationSignal cancellationSignal) {
        super(path, request, params, cancellationSignal, false);

        mType = type;
        mTimestamp = timestamp;
        mUuid = uuid;
    }

    public static EstimateMediaOperation estimateObjects(Context context, Type type, long timestamp, Pair<String, String> uuid, File path,
            CancellationSignal cancellationSignal) {
        // Only null is rejected; unlike the batch operation there is no list that could be empty.
        if (uuid == null) {
            throw new RuntimeException("Object list is empty");
        }

        final RequestBuilderModel1_2 requestBuilder =
                new RequestBuilderModel1_2(context).tankerDomain("server.izi.travel", RequestBuilderModel1_2.class);

        // Every branch builds a HEAD entity, so only headers and metadata come back. The image
        // branches differ only in format and one flag: IMAGE uses "jpg" with true, PUBLISHER and
        // SPONSOR use "png" with false, and IMAGE_MAP uses "jpg" with false.
        if (type == Type.IMAGE) {
            final Request.Entity e = requestBuilder.createImage(Action.HEAD, uuid.first, uuid.second, 0, 0, 0, true, "jpg", true, null, null,
                    null, null);

            // onSuccessResponse derives each cache file name from the response entity's FileData
            // file, so the file attached here carries the key uuid.second.
            e.setAsFile(new File(uuid.second));
            requestBuilder.appendEntity(e);
        } else if (type == Type.IMAGE_PUBLISHER) {
            final Request.Entity e = requestBuilder.createImage(Action.HEAD, uuid.first, uuid.second, 0, 0, 0, false, "png", true, null, null,
                    null, null);

            e.setAsFile(new File(uuid.second));
            requestBuilder.appendEntity(e);
        } else if (type == Type.IMAGE_SPONSOR) {
            final Request.Entity e = requestBuilder.createImage(Action.HEAD, uuid.first, uuid.second, 0, 0, 0, false, "png", true, null, null,
                    null, null);

            e.setAsFile(new File(uuid.second));
            requestBuilder.appendEntity(e);
        } else if (type == Type.IMAGE_MAP) {
            final Request.Entity e = requestBuilder.createImage(Action.HEAD, uuid.first, uuid.second, 0, 0, 0, false, "jpg", true, null, null,
                    null, null);

            e.setAsFile(new File(uuid.second));
            requestBuilder.appendEntity(e);
        } else if (type == Type.AUDIO) {
            final Request.Entity e = requestBuilder.createAudio(Action.HEAD, uuid.first, uuid.second, true, null, null, null, null);

            e.setAsFile(new File(uuid.second));
            requestBuilder.appendEntity(e);
        } else if (type == Type.VIDEO) {
            final Request.Entity e = requestBuilder.createVideo(Action.HEAD, uuid.first, uuid.second, true, null, null, null, null);

            e.setAsFile(new File(uuid.second));
            requestBuilder.appendEntity(e);
        } else if (type == Type.MAP) {
            // MAP uses only uuid.second; no content-provider UUID is passed.
            final Request.Entity e = requestBuilder.createMap(Action.HEAD, uuid.second, true, null, null, null, null);

            e.setAsFile(new File(uuid.second));
            requestBuilder.appendEntity(e);
        }

        final Bundle params = new Bundle();

        params.putBoolean(AHttpServerTransport.EXTRA_FIELD_DISABLE_GZIP, true);

        return new EstimateMediaOperation(uuid, path, requestBuilder.build(context), type, timestamp, params, cancellationSignal);
    }

    /**
     * IMAGE_SPONSOR and IMAGE_PUBLISHER get their own names, and any type not matched above falls
     * through to the map file name. execute, onSuccessResponse and readResultFromFiles must all
     * pass the same type and key to find the same file.
     */
    public static File getFilePath(Type type, String path, String uuid, long timestamp) {
        if (type == Type.IMAGE) {
            return new File(path, ModelDownloaderContext.getEstimateImageFile(uuid, timestamp));
        } else if (type == Type.IMAGE_MAP) {
            return new File(path, ModelDownloaderContext.getEstimateImageMapFile(uuid, timestamp));
        } else if (type == Type.IMAGE_PUBLISHER) {
            return new File(path, ModelDownloaderContext.getEstimateImagePublisherFile(uuid, timestamp));
        } else if (type == Type.IMAGE_SPONSOR) {
            return new File(path, ModelDownloaderContext.getEstimateImageSponsorFile(uuid, timestamp));
        } else if (type == Type.AUDIO) {
            return new File(path, ModelDownloaderContext.getEstimateAudioFile(uuid, timestamp));
        } else if (type == Type.VIDEO) {
            return new File(path, ModelDownloaderContext.getEstimateVideoFile(uuid, timestamp));
        } else {
            return new File(path, ModelDownloaderContext.getEstimateMapFile(uuid, timestamp));
        }
    }

    @Override
    public void execute() throws DownloaderException {
        final File file = getFilePath(mType, mPath.toString(), mUuid.second, mTimestamp);

        // A cache hit needs only the single file for mUuid.second; otherwise the HEAD request goes
        // out through the base execute.
        if (!file.exists()) {
            super.execute();
        } else {
            Log.d(LOG_TAG, "All files already estimated, read the data");
            // An unreadable cache file falls back to a server request.
            if (!readResultFromFiles()) {
                Log.e(LOG_TAG, "Stored files cannot be read, call the server...");
                super.execute();
            }
        }
    }

    @Override
    protected void onSuccessResponse(Request request, Bundle params, CancellationSignal cancellationSignal, Response response)
            throws DownloaderException {
        // index pairs each response entity with the request entity at the same position, so this
        // relies on the response keeping request order.
        int index = 0;
        
        for (Response.Entity entity : response.getEntities()) {
            // Cancellation stops processing between entities; files already written stay
            // registered for deletion.
            if (mCancellationSignal.isCanceled()) {
                Log.d(LOG_TAG, "Canceled");
                return;
            }
            
            final IDataRoot data = entity.getValue();
            // The cache key and ETag come from the entity's FileData, and the size comes from the
            // response metadata's content length.
            final String uuid = data.getData(FileRoot.FileData.class).mFile.toString();
            final String etag = data.getData(FileRoot.FileData.class).mEtag;
            final long size = data.getMetadata().getContentLength();
            final File file = getFilePath(mType, mPath.toString(), uuid, mTimestamp);

            try {
                // An existing file is only logged, and the FileOutputStream below then overwrites
                // it.
                if (!file.createNewFile()) {
                    Log.w(LOG_TAG, "File with UUID %s exists", uuid);
                }

                OutputStreamWriter writer = null;

                try {
                    final Uri uri = request.getEntity(index).getUri();
                    final String cpUuid;

                    // URI match codes: 3 image, 4 audio, 5 video, 6 map
                    switch (Model1_2.sUriMatcher.match(uri)) {
                    case 3:
                        cpUuid = UrisModel1_2.extractCpUuidAndImageName(uri)[0];
                        break;

                    case 4:
                        cpUuid = UrisModel1_2.extractAudioUuidAndCpUuid(uri).second;
                        break;

                    case 5:
                        cpUuid = UrisModel1_2.extractVideoUuidAndCpUuid(uri).second;
                        break;

                    case 6:
                        cpUuid = "";
                        break;

                    default:
                        throw new RuntimeException("Unexpected uri=" + uri);
                    }

                    // The file holds three newline-terminated lines: cpUuid, etag and size in
                    // decimal. For example, a map with ETag abc and size 2048 gives an empty line,
                    // then abc, then 2048. readFile reads them back in this order.
                    writer = new OutputStreamWriter(new FileOutputStream(file));
                    writer.write(cpUuid + "\n");
                    writer.write(etag + "\n");
                    writer.write(Long.toString(size) + "\n");
                } finally {
                    // Flush and close run even when a write fails; an IOException from them also
                    // goes to the catch below.
                    if (writer != null) {
                        writer.flush();
                        writer.close();
                    }
                }

                // The file is registered only after it is fully written, so finish or rollback
                // deletes it later.
                addFile(file);
            } catch (IOException ioe) {
                Log.e(LOG_TAG, ioe);

                if (file.exists()) {
                    file.delete();
                }

                // This method declares DownloaderException, so it is thrown directly with the
                // IOException kept as its cause.
                throw new DownloaderException(4, "File cannot be created or written, file=" + file.getPath(), ioe);
            }

            // Only positive sizes are added, so a zero or negative content length leaves the total
            // unchanged; the raw value is still written to the file.
            if (size > 0) {
                addEstimatedLength(size);
            }
            
            // index advances only after an entity has been fully handled, keeping it aligned with
            // the request entities.
            index++;
        }
    }

    private boolean readResultFromFiles() {
        final String uuid = mUuid.second;
        final File file = getFilePath(mType, mPath.toString(), uuid, mTimestamp);

        Log.d(LOG_TAG, "Read the stored file %s", file);

        try {
            final MediaFileData data = readFile(file);
            final Model1_2 model = Models.mInstance.getModel(Model1_2.class);

            // Restores the stored size into the total, as the server path would have done.
            addEstimatedLength(data.mSize);
            // mData becomes a FileRoot over the cache file with the stored ETag.
            mData = new FileRoot(file, data.mEtag, model);

            return true;
        } catch (FileNotFoundException fne) {
            Log.e(LOG_TAG, fne);
        } catch (NumberFormatException nfe) {
            Log.e(LOG_TAG, nfe);
        } catch (IOException ioe) {
            Log.e(LOG_TAG, ioe);
        }

        // Any failure returns false, which makes execute call the server.
        return false;
    }

    /**
     * If the file has fewer than three lines, the missing lines read as null, and a null size line
     * makes Long.parseLong throw NumberFormatException. Null cpUuid or etag values are returned as
     * they are.
     */
    public static MediaFileData readFile(File file) throws IOException {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            final String cpUuid = reader.readLine();
            final String etag = reader.readLine();
            final String sizeStr = reader.readLine();
            final long size = Long.parseLong(sizeStr);

            return new MediaFileData(cpUuid, etag, size);
        } finally {
            // A close failure is only logged so that it does not replace the result or the
            // original exception.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Log.e(LOG_TAG, ioe);
                }
            }
        }
    }
}
