/*
 * Downloads a batch of media items of one kind (images, maps, audio or video) into local files
 * with a single request. The static factory creates one request entity per item and points each at
 * a file whose name comes from the media type, uuid and shared timestamp. execute() makes this
 * operation the progress listener of every entity, lets the parent run the download, then detaches
 * it. Each downloaded file is recorded through addFile, so the parent's finish() and rollback()
 * delete it.
 */
package travel.opas.client.model.v1_2.download.service.ops;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.io.File;
import java.util.List;

import org.tellevik.core2.base.file.FileRoot;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.Response;

import travel.opas.client.download.service.DownloaderException;
import travel.opas.client.download.service.ModelDownloaderContext;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.Log;

/**
 * Download images, maps, audios or videos.
 * All of these operations uses same procedure, and we distinguish them by the media Type.
 *
 */
public class DownloadMediaOperation extends DownloadOperation implements Request.IRequestEntityProgressListener {
    private final static String LOG_TAG = DownloadMediaOperation.class.getSimpleName();

    /**
     * The media type
     */
    public enum Type {
        /**
         * Each constant maps to its own file name helper in getMediaFile; MAP is also the fallback
         * there.
         */
        IMAGE, IMAGE_PUBLISHER, IMAGE_SPONSOR, IMAGE_MAP, AUDIO, VIDEO, MAP
    }

    /**
     * Helper class to describe the entity to download
     */
    public static class OperationEntity {
        final public String mCpUuid;
        final public String mMediaUuid;
        final public String mEtag;
        /**
         * Copied onto the request entity with setAllowDownloadContinue, so each item decides on
         * its own whether a download may continue.
         */
        public final boolean mAllowDownloadContinued;
        public OperationEntity(String cpUuid, String mediaUuid, String etag, boolean allowDownloadContinued) {
            mCpUuid = cpUuid;
            mMediaUuid = mediaUuid;
            mEtag = etag;
            this.mAllowDownloadContinued = allowDownloadContinued;
        }
    }


    /**
     * The request entity progress listener
     */
    private final Request.IRequestEntityProgressListener mProgressListener;

    /**
     * Constructor
     * @param request The request
     */
    public DownloadMediaOperation(Request request, Bundle metaData, Request.IRequestEntityProgressListener progressListener, CancellationSignal signal) {
        // The factory passes null metadata, and progressListener may also be null.
        super(request, metaData, signal);
        mProgressListener = progressListener;
    }

    /**
     * Return the local file path for a static media
     * @param type media type
     * @param root import root directory
     * @param uuid media uuid
     * @param timestamp media timestamp
     * @return the local file path
     */
    static public File getMediaFile(Type type, String root, String uuid, long timestamp) {
        // Tested in order; MAP, and a null type too (every == comparison is false), falls through
        // to the map file name. For example, AUDIO with root "/d" gives new File("/d",
        // getDownloadAudioFile(uuid, timestamp)).
        if(type == Type.IMAGE)
            return new File(root,ModelDownloaderContext.getDownloadImageFile(uuid,timestamp));
        if(type == Type.IMAGE_PUBLISHER)
            return new File(root,ModelDownloaderContext.getDownloadImagePublisherFile(uuid,timestamp));
        if(type == Type.IMAGE_SPONSOR)
            return new File(root,ModelDownloaderContext.getDownloadImageSponsorFile(uuid,timestamp));
        if(type == Type.IMAGE_MAP)
            return new File(root,ModelDownloaderContext.getDownloadImageMapFile(uuid,timestamp));
        if(type == Type.AUDIO)
            return new File(root,ModelDownloaderContext.getDownloadAudioFile(uuid,timestamp));
        if(type == Type.VIDEO)
            return new File(root,ModelDownloaderContext.getDownloadVideoFile(uuid,timestamp));
        return new File(root,ModelDownloaderContext.getDownloadMapFile(uuid,timestamp));
    }

    /**
     * Create a download media operation
     * @param context The androud context
     * @param type The media type
     * @param entities Media entities to download
     * @param path Local destitation path
     * @param progressListener The progress listener, can be null
     * @param cs The cancellation signal
     * @return opertaion
     * @throws RuntimeException If the entities list is empty
     */
    static public DownloadMediaOperation downloadMedia(Context context, Type type, List<OperationEntity> entities, File path, Request.IRequestEntityProgressListener progressListener, CancellationSignal cs, long timestamp) {
        // Null or empty input throws before a builder exists, so an operation always holds at
        // least one entity.
        if(entities == null || entities.isEmpty())
            throw new RuntimeException("Object list is empty");

        // Prepare 
        RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(context).tankerDomain("server.izi.travel", RequestBuilderModel1_2.class);
        if(type == Type.IMAGE) {
            for(OperationEntity r:entities) {
                // The image branches differ only in the seventh argument and the format: IMAGE
                // uses true with "jpg", publisher and sponsor use false with "png", and map images
                // use false with "jpg".
                Request.Entity e = builder.createImage(Action.GET,r.mCpUuid,r.mMediaUuid,0,0,0,true,"jpg",true,null,null,null,null);
                // The target file uses the same path and timestamp that getMediaFile uses, so the
                // file can be found again from type, uuid and timestamp alone.
                e.setAsFile(getMediaFile(type,path.toString(),r.mMediaUuid,timestamp));
                e.setAllowDownloadContinue(r.mAllowDownloadContinued);
                builder.appendEntity(e);
            }
        }
        else if(type == Type.IMAGE_PUBLISHER) {
            for(OperationEntity r:entities) {
                Request.Entity e = builder.createImage(Action.GET,r.mCpUuid,r.mMediaUuid,0,0,0,false,"png",true,null,null,null,null);
                e.setAsFile(getMediaFile(type,path.toString(),r.mMediaUuid,timestamp));
                e.setAllowDownloadContinue(r.mAllowDownloadContinued);
                builder.appendEntity(e);
            }
        }
        else if(type == Type.IMAGE_SPONSOR) {
            for(OperationEntity r:entities) {
                Request.Entity e = builder.createImage(Action.GET,r.mCpUuid,r.mMediaUuid,0,0,0,false,"png",true,null,null,null,null);
                e.setAsFile(getMediaFile(type,path.toString(),r.mMediaUuid,timestamp));
                e.setAllowDownloadContinue(r.mAllowDownloadContinued);
                builder.appendEntity(e);
            }
        }
        else if(type == Type.IMAGE_MAP) {
            for(OperationEntity r:entities) {
                Request.Entity e = builder.createImage(Action.GET,r.mCpUuid,r.mMediaUuid,0,0,0,false,"jpg",true,null,null,null,null);
                e.setAsFile(getMediaFile(type,path.toString(),r.mMediaUuid,timestamp));
                e.setAllowDownloadContinue(r.mAllowDownloadContinued);
                builder.appendEntity(e);
            }
        }
        else if(type == Type.AUDIO) {
            for(OperationEntity r:entities) {
                // Audio and video entities are built from the content provider uuid and media
                // uuid, with no format string.
                Request.Entity e = builder.createAudio(Action.GET,r.mCpUuid,r.mMediaUuid,true,null,null,null,null);
                e.setAsFile(getMediaFile(type,path.toString(),r.mMediaUuid,timestamp));
                e.setAllowDownloadContinue(r.mAllowDownloadContinued);
                builder.appendEntity(e);
            }
        }
        else if(type == Type.VIDEO) {
            for(OperationEntity r:entities) {
                Request.Entity e = builder.createVideo(Action.GET,r.mCpUuid,r.mMediaUuid,true,null,null,null,null);
                e.setAsFile(getMediaFile(type,path.toString(),r.mMediaUuid,timestamp));
                e.setAllowDownloadContinue(r.mAllowDownloadContinued);
                builder.appendEntity(e);
            }
        }
        else if(type == Type.MAP) {
            for(OperationEntity r:entities) {
                // Map entities are built from the media uuid alone; mCpUuid is not passed.
                Request.Entity e = builder.createMap(Action.GET,r.mMediaUuid,true, null, null, null, null);
                e.setAsFile(getMediaFile(type,path.toString(),r.mMediaUuid,timestamp));
                e.setAllowDownloadContinue(r.mAllowDownloadContinued);
                builder.appendEntity(e);
            }
        }

        // No metadata is attached, and the caller's listener is kept for forwarding in
        // onRequestEntityProgress.
        return new DownloadMediaOperation(builder.build(context), null, progressListener, cs);
    }

    @Override
    public void execute() throws DownloaderException {
        
        try {
            // Listeners are attached here, not in the factory, so progress reaches this operation
            // only while it executes.
            for(int i=0,lasti=mRequest.getCount();i<lasti;++i)
                mRequest.getEntity(i).setProgressListener(this);
            super.execute();
        }
        finally {
            // Runs even if the download throws, so no entity keeps a reference to this operation
            // afterwards.
            for(int i=0,lasti=mRequest.getCount();i<lasti;++i)
                mRequest.getEntity(i).setProgressListener(null);
        }
    }
    
    @Override
    protected void onSuccessResponse(Request request, Bundle metaData,
            CancellationSignal cancellationSignal, Response response) throws DownloaderException {
        // When canceled, no files are recorded, so the later deletion in finish() or rollback()
        // does not touch them.
        if(mCancellationSignal.isCanceled()) {
            Log.d(LOG_TAG,"Canceled");
            return;
        }
        // Each response entity is read as FileRoot.FileData, and its file is added to the list the
        // parent deletes.
        for(Response.Entity e:response.getEntities()) {
            FileRoot.FileData data = e.getValue().getData(FileRoot.FileData.class);
            addFile(data.mFile);
        }
    }
    
    /* (non-Javadoc)
     * @see org.tellevik.framework.tanker.Request.IRequestEntityProgressListener#onRequestEntityProgress(org.tellevik.framework.tanker.Request.Entity, long, long, long)
     */
    @Override
    public void onRequestEntityProgress(Request.Entity entity, long total,
            long current, long delta) {
        // Progress is passed on only when a listener was given; otherwise the callbacks are
        // dropped.
        if(mProgressListener != null)
            mProgressListener.onRequestEntityProgress(entity, total, current, delta); 
    }
    
    /* (non-Javadoc)
     * @see org.tellevik.framework.tanker.Request.IRequestEntityProgressListener#onRequestEntityComplete(org.tellevik.framework.tanker.Request.Entity, boolean)
     */
    @Override
    public void onRequestEntityComplete(Request.Entity entity, boolean canceledOrFailed) {
        // nothing to do, just ignore
    }
}
