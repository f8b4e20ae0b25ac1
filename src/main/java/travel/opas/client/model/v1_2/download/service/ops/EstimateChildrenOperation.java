package travel.opas.client.model.v1_2.download.service.ops;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Pair;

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
import org.tellevik.core2.v1_2.PredefinedPaths1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.utils.JsonUtils;

import travel.opas.client.download.service.DownloaderException;
import travel.opas.client.download.service.ModelDownloaderContext;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.Log;

/**
 * Estimate MTGObject children operation.
 * This operation calls the server method get_mtg_object_children to get the child object uuids
 * and stores the result in a file, which is reused on the next run.
 */
public class EstimateChildrenOperation extends EstimateOperation {
    private final static String LOG_TAG =  EstimateChildrenOperation.class.getSimpleName();
    
    /**
     * Together with the offset, limit, timestamp and mCollections, this forms the key for the
     * cached result file.
     */
    private final String mUuid;
    private final long mTimestamp;
    private final int mOffset;
    private final int mLimit;
    private final boolean mCollections;
    
    public EstimateChildrenOperation(boolean collections, String uuid, File path, Request request, Bundle metaData, CancellationSignal cs, long timestamp, int offset, int limit) {
        super(path,request,metaData,cs,false);
        mCollections = collections;
        mTimestamp = timestamp;
        mUuid = uuid;
        mOffset = offset;
        mLimit = limit;
    }
    
    /**
     * Create an operation, that requests a page of the children (or collections) of an mTgObject.
     * @param collections true to request collections, false to request children
     * @param path The path to store downloaded mTgObjects
     * @param context The android context...
     * @param mtgObjectUuid The parent mTgObject uuid
     * @param language The language of the children
     * @param offset The children offset
     * @param limit The children limit
     * @param cs The cancellation signal
     * @param timestamp download operation timestamp
     * @return The operation, that can perform the estimation
     */
    static public EstimateChildrenOperation estimateChildren(boolean collections, File path, Context context, String mtgObjectUuid, String language, int offset, int limit, CancellationSignal cs, long timestamp) {
        Request request =null;
        // The two requests differ only in the five boolean flags after the uuid array. Both ask
        // for compact uuid objects sorted by exhibit number for the same page (limit, offset).
        if(!collections) {
            // Request mTgObjects
            RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(context).tankerDomain("server.izi.travel", RequestBuilderModel1_2.class);
            request = builder.appendGetMtgObjectChildren(Action.GET, mtgObjectUuid, new String[]{language}, false, true, false, true, true, limit, offset, null, false, new Pair<String,String>("sort_exhibits","number"), null, null, PredefinedPaths1_2.SET_COMPACT_MTGOBJECT_UUID, null).build(context);
        }
        else {
            RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(context).tankerDomain("server.izi.travel", RequestBuilderModel1_2.class);
            request = builder.appendGetMtgObjectChildren(Action.GET, mtgObjectUuid, new String[]{language}, false, false, true, false, false, limit, offset, null, false, new Pair<String,String>("sort_exhibits","number"), null, null, PredefinedPaths1_2.SET_COMPACT_MTGOBJECT_UUID, null).build(context);
        }
        // The mtgObjectUuid is passed as the uuid, so the cache file is keyed by the parent mTgObject
        // uuid.
        return new EstimateChildrenOperation(collections, mtgObjectUuid, path, request, null, cs, timestamp, offset, limit);
    }
    
    /**
     * Return the file path for estimation file with given timestamp
     * @param path The import process root path
     * @param uuid The parent mTgObject uuid
     * @param offset The estimated children offset
     * @param limit The estimated children limit
     * @param timestamp The estimation timestamp
     * @return file instance
     */
    static public File getFilePath(boolean collections, String path, String uuid, int offset, int limit, long timestamp) {
        // Children and collections get separate file names, and each page (offset, limit) and
        // timestamp gets its own file.
        if(!collections)
            return new File(path,ModelDownloaderContext.getEstimateChildrenFile(uuid,timestamp, offset, limit));
        return new File(path,ModelDownloaderContext.getEstimateCollectionsFile(uuid, timestamp, offset, limit));
    }
    
    @Override
    public void execute() throws DownloaderException {
        File file = getFilePath(mCollections,mPath.toString(),mUuid,mOffset,mLimit,mTimestamp);
        // A page cached by an earlier run is reused. A file that cannot be parsed falls back to
        // the server request.
        if(file.exists()) {
            Log.d(LOG_TAG,"The file already estimated, read the data");
            if(readResultFromFile() == false) {
                Log.e(LOG_TAG,"Stored file cannot be read, call the server...");
                super.execute();
            }
        }
        else    // just estimate the children
            super.execute();
    }
    
    @Override
    protected void onSuccessResponse(Request request,
            Bundle metaData,
            CancellationSignal cancellationSignal, Response response)
                    throws DownloaderException {
        // Nothing is written when the operation is canceled, so a later run requests this page
        // again.
        if(mCancellationSignal.isCanceled()) {
            Log.d(LOG_TAG,"Canceled");
            return;
        }
        // When estimation is skipped, no cache file is written either.
        if(getSkipEstimation())
            return;
        for(int i=0,lasti=request.getCount();i<lasti;++i) {
            // Get mTgObject 
            JsonElement data = response.getEntity(i).getValue().getData(JsonElement.class);
            // Only a JSON array is cached; any other response aborts the operation.
            if(data.isJsonArray() == false)
                throw new DownloaderException(0,"JSON array is expected in the server response");
            
            JsonArray jsonArray = data.getAsJsonArray();
            
            // Write the array as string into the file
            String json = new GsonBuilder().create().toJson(jsonArray); 
            File file = getFilePath(mCollections,mPath.toString(),mUuid,mOffset,mLimit,mTimestamp);
            BufferedOutputStream os = null;
            try {
                try {
                    os = new BufferedOutputStream(new FileOutputStream(file));
                    os.write(json.getBytes());
                    os.flush();
                    // close is called inside the try so that an error on close is caught below.
                    // Setting os to null then skips the second close in finally.
                    os.close();
                    os=null;
                    // The file is registered only after a complete write.
                    addFile(file);
                }
                finally {
                    if(os != null) 
                        try { os.close(); } catch (IOException e) { }
                }
            } catch (IOException e) {
                Log.e(LOG_TAG,e);
                // A partial file is removed so the next execute won't read it as a valid cache.
                if(file.exists())
                    file.delete();
                throw new DownloaderException(4,"File cannot be created or written, file="+file.getPath(),e);
            }
        }
    }
    
    /**
     * Read estimation from file
     * @return true if file is correct
     */
    private boolean readResultFromFile() {
        File file = getFilePath(mCollections,mPath.toString(),mUuid,mOffset,mLimit,mTimestamp);
        Log.d(LOG_TAG,"Read the stored file %s",file);
        //
        // Read the data from the stream
        // 
        JsonElement element;
        Model1_2 model = Models.mInstance.getModel(Model1_2.class);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            element = JsonUtils.readElement(new JsonReader(new InputStreamReader(inputStream)),new StringBuilder("mtgobject"),model,model.getAllPaths(true),null,mCancellationSignal, false);
            // A null element counts as unreadable, so execute asks the server instead.
            if (element == null) {
                Log.e(LOG_TAG, "Could not read JSON object from %s", file);
                return false;
            }
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException and IOException are turned into a false result; other
            // exceptions propagate out of execute.
            Log.e(LOG_TAG,e);
            return false;
        } catch (IOException e) {
            Log.e(LOG_TAG,e);
            return false;
        }
        finally {
            if(inputStream != null)
                try { inputStream.close();} catch (IOException e) { }
            
        }
        
        //
        // Store as a root element
        //
        
        mData = new JsonRoot(element, model);
        return true;
    }

}
