package travel.opas.client.model.v1_2.download;

import android.net.Uri;
import android.os.CancellationSignal;
import android.os.RemoteException;

import com.google.gson.JsonElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.media.ImageRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.utils.FileUtils;
import org.tellevik.framework.utils.UriUtils;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.download.service.DownloaderException;
import travel.opas.client.download.service.IModelDownloader;
import travel.opas.client.download.service.ModelDownloaderContext;
import travel.opas.client.model.v1_2.download.service.ops.DownloadMediaOperation;
import travel.opas.client.util.Log;

/**
 * Copies the JSON files left by the estimate phase into the download directory, then downloads the
 * media those files list, skipping media that is already present. It also receives request
 * progress to update the downloaded size in the context.
 */
public class Downloader implements Request.IRequestEntityProgressListener {
    private static final String LOG_TAG = "Downloader";
    /**
     * Each filter selects one kind of estimate file by its name prefix for the context's
     * timestamp. Files written under another timestamp are therefore not picked up.
     */
    private FilenameFilter mObjectFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(ModelDownloaderContext.getEstimateObjectFilePrefix(mDownloaderContext.getTimestamp()));
        }
    };
    private FilenameFilter mChildrenFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(ModelDownloaderContext.getEstimateChildrenFilePrefix(mDownloaderContext.getTimestamp()));
        }
    };
    private FilenameFilter mCollectionsFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(ModelDownloaderContext.getEstimateCollectionsFilePrefix(mDownloaderContext.getTimestamp()));
        }
    };
    private FilenameFilter mImageFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(ModelDownloaderContext.getEstimateImageFilePrefix(mDownloaderContext.getTimestamp()));
        }
    };
    private FilenameFilter mImagePublisherFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(ModelDownloaderContext.getEstimateImagePublisherFilePrefix(mDownloaderContext.getTimestamp()));
        }
    };
    private FilenameFilter mImageSponsorFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(ModelDownloaderContext.getEstimateImageSponsorFilePrefix(mDownloaderContext.getTimestamp()));
        }
    };
    private FilenameFilter mImageMapFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(ModelDownloaderContext.getEstimateImageMapFilePrefix(mDownloaderContext.getTimestamp()));
        }
    };
    private FilenameFilter mAudioFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(ModelDownloaderContext.getEstimateAudioFilePrefix(mDownloaderContext.getTimestamp()));
        }
    };
    private FilenameFilter mVideoFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(ModelDownloaderContext.getEstimateVideoFilePrefix(mDownloaderContext.getTimestamp()));
        }
    };
    private FilenameFilter mMapFilenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(ModelDownloaderContext.getEstimateMapFilePrefix(mDownloaderContext.getTimestamp()));
        }
    };
    private final ModelDownloaderContext mDownloaderContext;
    private final File mEstimateDir;
    private final File mDownloadDir;
    private final CancellationSignal mCancellationSignal;
    private final IModelDownloader.IDownloadProgressListener mProgressListener;

    public Downloader(ModelDownloaderContext1_2 downloaderContext, File estimateDir, File downloadDir, IModelDownloader.IDownloadProgressListener progressListener,
                      CancellationSignal cancellationSignal) {
        mDownloaderContext = downloaderContext;
        mEstimateDir = estimateDir;
        mDownloadDir = downloadDir;
        mCancellationSignal = cancellationSignal;
        mProgressListener = progressListener;
    }

    /**
     * Objects, children and collections are copied first, then the seven media types are
     * processed. A failed copy is only logged and the run goes on. Cancellation is checked only in
     * the media phase, and it returns normally rather than throwing.
     */
    public void start() throws DownloaderException, RemoteException, IOException {
        Log.d(LOG_TAG, "Start downloading...");
        final long timestamp = mDownloaderContext.getTimestamp();
        // download objects
        File[] files = mEstimateDir.listFiles(mObjectFilenameFilter);
        // listFiles gives null when the directory cannot be listed. That case and an empty list
        // both skip this step.
        if (files != null && files.length > 0) {
            int filesPrefixLength = ModelDownloaderContext.getEstimateObjectFilePrefix(timestamp).length();
            for (File file : files) {
                // An object file name is the prefix followed by the uuid, so cutting off the
                // prefix leaves the uuid.
                String uuid = file.getName().substring(filesPrefixLength);
                File dstFile = getJsonFile(uuid, mDownloadDir.toString(), timestamp);
                if (!FileUtils.copyFile(file, dstFile, LOG_TAG)) {
                    Log.e(LOG_TAG, "File %s copy failed %s", file, dstFile);
                } else {
                    Log.d(LOG_TAG, "File %s copy created %s", file, dstFile);
                }
            }
        }
        // download children
        files = mEstimateDir.listFiles(mChildrenFilenameFilter);
        if (files != null && files.length > 0) {
            for (File file : files) {
                String uuid = ModelDownloaderContext.extractEstimateChildrenFileUuid(file.toString());
                int start = ModelDownloaderContext.extractEstimateChildrenOffset(file.toString());
                int end = ModelDownloaderContext.extractEstimateChildrenOffsetPlusLimit(file.toString());
                // The name stores the offset and offset plus limit, so the limit is their
                // difference. For example, offset 20 and 45 give a limit of 25.
                int limit = end - start;
                File dstFile = getJsonChildren(uuid, mDownloadDir.toString(), timestamp, start, limit);

                if (!FileUtils.copyFile(file, dstFile, LOG_TAG)) {
                    Log.e(LOG_TAG, "File %s copy failed %s", file, dstFile);
                } else {
                    Log.d(LOG_TAG, "File %s copy created %s", file, dstFile);
                }
            }
        }
        // download collections
        files = mEstimateDir.listFiles(mCollectionsFilenameFilter);
        if (files != null && files.length > 0) {
            for (File file : files) {
                String uuid = ModelDownloaderContext.extractEstimateCollectionsFileUuid(file.toString());
                int start = ModelDownloaderContext.extractEstimateCollectionsOffset(file.toString());
                int end = ModelDownloaderContext.extractEstimateCollectionsOffsetPlusLimit(file.toString());
                int limit = end - start;
                File dstFile = getJsonCollections(uuid, mDownloadDir.toString(), timestamp, start, limit);

                if (!FileUtils.copyFile(file, dstFile, LOG_TAG)) {
                    Log.e(LOG_TAG, "File %s copy failed %s", file, dstFile);
                } else {
                    Log.d(LOG_TAG, "File %s copy created %s", file, dstFile);
                }
            }
        }

        // Both values are reused across media types. Each switch branch below sets both before
        // they are read.
        File[] mediafiles = null;
        int mediafilePrefixLength = 0;
        // Media is handled in groups of at most 20 files, with one download operation per group.
        final int BATCH_SIZE = 20;
        // The bound 7 must match the seven types in the chain below. The order is IMAGE,
        // IMAGE_PUBLISHER, AUDIO, MAP, VIDEO, IMAGE_MAP, IMAGE_SPONSOR.
        for (int type = 0; type < 7; ++type) {
            if (mCancellationSignal.isCanceled()) {
                Log.d(LOG_TAG, "Canceled");
                return;
            }

            DownloadMediaOperation.Type mediaType = type == 0 ? DownloadMediaOperation.Type.IMAGE : type == 1 ? DownloadMediaOperation.Type.IMAGE_PUBLISHER :
                    type == 2 ? DownloadMediaOperation.Type.AUDIO :
                            type == 3 ? DownloadMediaOperation.Type.MAP :
                                    type == 4 ? DownloadMediaOperation.Type.VIDEO :
                                            type == 5 ? DownloadMediaOperation.Type.IMAGE_MAP :
                                                    DownloadMediaOperation.Type.IMAGE_SPONSOR;
            switch (mediaType) {
                case IMAGE: {
                    mediafiles = mEstimateDir.listFiles(mImageFilenameFilter);
                    mediafilePrefixLength = ModelDownloaderContext.getEstimateImageFilePrefix(mDownloaderContext.getTimestamp()).length();
                    break;
                }
                case IMAGE_PUBLISHER: {
                    mediafiles = mEstimateDir.listFiles(mImagePublisherFilenameFilter);
                    mediafilePrefixLength = ModelDownloaderContext.getEstimateImagePublisherFilePrefix(mDownloaderContext.getTimestamp()).length();
                    break;
                }
                case IMAGE_SPONSOR: {
                    mediafiles = mEstimateDir.listFiles(mImageSponsorFilenameFilter);
                    mediafilePrefixLength = ModelDownloaderContext.getEstimateImageSponsorFilePrefix(mDownloaderContext.getTimestamp()).length();
                    break;
                }
                case IMAGE_MAP: {
                    mediafiles = mEstimateDir.listFiles(mImageMapFilenameFilter);
                    mediafilePrefixLength = ModelDownloaderContext.getEstimateImageMapFilePrefix(mDownloaderContext.getTimestamp()).length();
                    break;
                }
                case AUDIO: {
                    mediafiles = mEstimateDir.listFiles(mAudioFilenameFilter);
                    mediafilePrefixLength = ModelDownloaderContext.getEstimateAudioFilePrefix(mDownloaderContext.getTimestamp()).length();
                    break;
                }
                case VIDEO: {
                    mediafiles = mEstimateDir.listFiles(mVideoFilenameFilter);
                    mediafilePrefixLength = ModelDownloaderContext.getEstimateVideoFilePrefix(mDownloaderContext.getTimestamp()).length();
                    break;
                }
                case MAP:
                    mediafiles = mEstimateDir.listFiles(mMapFilenameFilter);
                    mediafilePrefixLength = ModelDownloaderContext.getEstimateMapFilePrefix(mDownloaderContext.getTimestamp()).length();
                    break;
                default:
                    // Not reached, because the chain above yields only the seven handled types.
                    throw new RuntimeException();
            }
            // The directory could not be listed, so this type is skipped.
            if (mediafiles == null) continue;
            if (mediafiles.length > 0) {
                int pass = 0;
                do {
                    if (mCancellationSignal.isCanceled()) {
                        Log.d(LOG_TAG, "Canceled");
                        return;
                    }

                    // With 45 files, passes start at 0, 20 and 40, with batch sizes 20, 20 and 5.
                    int curBatchSize = mediafiles.length - pass > BATCH_SIZE ? BATCH_SIZE : mediafiles.length - pass;
                    String parentUuid = null;
                    String uuid = null;
                    String etag = null;
                    long size = -1;

                    List<DownloadMediaOperation.OperationEntity> operationEntities = new ArrayList<DownloadMediaOperation.OperationEntity>();
                    for (int i = 0; i < curBatchSize; ++i) {
                        uuid = mediafiles[pass + i].getName().substring(mediafilePrefixLength);
                        BufferedReader reader = null;
                        try {
                            // An estimate media file holds three lines: parent uuid, etag and size
                            // in bytes.
                            reader = new BufferedReader(new InputStreamReader(new FileInputStream(mediafiles[pass + i])));
                            parentUuid = reader.readLine();
                            etag = reader.readLine();
                            size = Long.parseLong(reader.readLine());
                        } catch (IOException e) {
                            Log.w(LOG_TAG, e);
                            // On a read error the estimate file is deleted and the whole download
                            // stops with error code 4.
                            mediafiles[pass + i].delete();
                            throw new DownloaderException(4,
                                    "Cannot read CP UUID from file=" + mediafiles[pass + i], e);
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    Log.w(LOG_TAG, e);
                                }
                            }
                        }

                        File dstFile = DownloadMediaOperation.getMediaFile(mediaType, mDownloadDir.toString(), uuid, timestamp);

                        boolean downloadFile = true;
                        // A file already on disk with exactly the expected byte count is taken as
                        // complete, without asking the content provider.
                        if (dstFile.exists() && dstFile.length() == size) {
                            Log.d(LOG_TAG, "Media file %s found and the size is ok", dstFile);
                            downloadFile = false;
                        } else {
                            // Otherwise the download content provider is asked for a stored
                            // record. The download is skipped only if that record's etag matches
                            // and it has a file URI.
                            DownloadContentProviderClient cp = null;
                            try {
                                Uri uri = null;
                                switch (mediaType) {
                                    case AUDIO:
                                        uri = mDownloaderContext.getAudioUri(parentUuid, uuid);
                                        break;
                                    case IMAGE:
                                        Set<String> paths = new HashSet<String>();
                                        paths.add("image");
                                        paths.add("etag");
                                        // For plain images the query is narrowed to the image and
                                        // etag paths through path_include.
                                        uri = mDownloaderContext.getImageUri(parentUuid, uuid).buildUpon().appendQueryParameter("path_include",
                                                UriUtils.constructPathsAsString(paths)).build();
                                        break;
                                    case IMAGE_PUBLISHER:
                                        uri = mDownloaderContext.getPublisherImageUri(parentUuid, uuid);
                                        break;
                                    case IMAGE_SPONSOR:
                                        uri = mDownloaderContext.getSponsorImageUri(parentUuid, uuid);
                                        break;
                                    case IMAGE_MAP:
                                        uri = mDownloaderContext.getMapImageUri(parentUuid, uuid);
                                        break;
                                    case MAP:
                                        // A map URI is built from the uuid alone; the parent uuid
                                        // is not used.
                                        uri = mDownloaderContext.getMapUri(uuid);
                                        break;
                                    case VIDEO:
                                        uri = mDownloaderContext.getVideoUri(parentUuid, uuid);
                                        break;
                                }
                                cp = new DownloadContentProviderClient(mDownloaderContext.getContext());
                                IDataRoot mediaRoot = cp.query(uri, null, null);
                                if (mediaRoot != null) {
                                    // Non-image types read the etag and file URI from JSON data
                                    // through the model. The four image types read them from
                                    // ImageRoot.ImageData.
                                    if ((mediaType != DownloadMediaOperation.Type.IMAGE && mediaType != DownloadMediaOperation.Type.IMAGE_PUBLISHER &&
                                            mediaType != DownloadMediaOperation.Type.IMAGE_MAP && mediaType != DownloadMediaOperation.Type.IMAGE_SPONSOR)) {
                                        if (mediaType == DownloadMediaOperation.Type.MAP) {
                                            JsonElement element = mediaRoot.getData(JsonElement.class);
                                            String dbEtag = null;
                                            String fileUri = null;
                                            if (element != null) {
                                                Model1_2 model1_2 = Models.ensureModel(mediaRoot.getModel(), Model1_2.class);
                                                dbEtag = model1_2.getMapEtag(element);
                                                fileUri = model1_2.getMapFileUri(element);
                                            }
                                            // The etag comparison ignores case. A null stored etag
                                            // never matches.
                                            if (etag.equalsIgnoreCase(dbEtag) && fileUri != null) {
                                                Log.d(LOG_TAG, "Media file %s found in the download DB", dstFile);
                                                downloadFile = false;
                                            }
                                        } else {
                                            JsonElement element = mediaRoot.getData(JsonElement.class);
                                            String dbEtag = null;
                                            String fileUri = null;
                                            if (element != null) {
                                                Model1_2 model1_2 = Models.ensureModel(mediaRoot.getModel(), Model1_2.class);
                                                dbEtag = model1_2.getMediaEtag(element);
                                                fileUri = model1_2.getMediaFileUri(element);
                                            }
                                            if (etag.equalsIgnoreCase(dbEtag) && fileUri != null) {
                                                Log.d(LOG_TAG, "Media file %s found in the download DB", dstFile);
                                                downloadFile = false;
                                            }
                                        }
                                    } else {
                                        ImageRoot.ImageData data = mediaRoot.getData(ImageRoot.ImageData.class);
                                        String dbEtag = data.etag;
                                        String fileUri = data.fileUri;
                                        if (etag.equalsIgnoreCase(dbEtag) && fileUri != null) {
                                            Log.d(LOG_TAG, "Media file %s found in the download DB", dstFile);
                                            downloadFile = false;
                                        }
                                    }
                                }
                            } finally {
                                // The provider client is released even when the query throws.
                                if (cp != null) cp.release();
                            }
                        }
                        if (downloadFile) {
                            // The last argument is true only for a positive size, so a size of 0
                            // gives false.
                            operationEntities.add(new DownloadMediaOperation.OperationEntity(parentUuid, uuid, etag, size > 0));
                        } else {
                            // Media that needs no download still adds its size to the downloaded
                            // total.
                            mDownloaderContext.setDownloadedSize(mDownloaderContext.getDownloadedSize() + size);
                        }

                        // Checked after every file so cancelling takes effect inside a batch.
                        // Entities already collected for this batch are then not downloaded.
                        if (mCancellationSignal.isCanceled()) {
                            Log.d(LOG_TAG, "Canceled");
                            return;
                        }
                    }
                    // A batch in which every file was already present produces no operation.
                    if (!operationEntities.isEmpty()) {
                        DownloadMediaOperation op = DownloadMediaOperation.downloadMedia(mDownloaderContext.getContext(), mediaType,
                                operationEntities, mDownloadDir, this, mCancellationSignal, mDownloaderContext.getTimestamp());
                        mDownloaderContext.executeOperation(op, true);
                    }
                    // pass moves by a full batch, so the last step can pass the array length,
                    // which ends the loop.
                    pass += BATCH_SIZE;
                } while (pass < mediafiles.length);
            }
        }
        Log.d(LOG_TAG, "Downloading completed");
    }

    @Override
    public void onRequestEntityProgress(Request.Entity entity, long totalLength, long completedLength, long deltaLength) {
        // Sends the estimated total and the context's running downloaded size to the listener,
        // when one is set.
        long estimatedSize = mDownloaderContext.getEstimatedSize();
        mDownloaderContext.setDownloadedSize(mDownloaderContext.getDownloadedSize() + deltaLength);
        long downloadedSize = mDownloaderContext.getDownloadedSize();
        if (mProgressListener != null) {
            mProgressListener.onDownloadProgress(estimatedSize, downloadedSize);
        }
    }

    @Override
    public void onRequestEntityComplete(Request.Entity entity, boolean canceledOrFailed) {

    }

    /**
     * Builds the destination path under root from the object file name derived from uuid and
     * timestamp.
     */
    public static File getJsonFile(String uuid, String root, long timestamp) {
        return new File(root, ModelDownloaderContext.getDownloadObjectFile(uuid, timestamp));
    }

    /**
     * Builds the destination path for one page of children, identified by uuid, timestamp, offset
     * and limit.
     */
    public static File getJsonChildren(String uuid, String root, long timestamp, int offset, int limit) {
        return new File(root, ModelDownloaderContext.getDownloadChildrenFile(uuid, timestamp, offset, limit));
    }

    public static File getJsonCollections(String uuid, String root, long timestamp, int offset, int limit) {
        return new File(root, ModelDownloaderContext.getDownloadCollectionsFile(uuid, timestamp, offset, limit));
    }

}
