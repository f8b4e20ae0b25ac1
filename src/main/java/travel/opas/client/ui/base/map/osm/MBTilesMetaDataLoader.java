/*
 * Reads MBTiles-style metadata for a downloaded map and hands it to onMetaDataLoaded, which
 * subclasses override. doInBackground first collects name/value rows from one metadata query, then
 * adds max_zoom_level from a second query. It returns the map even if a step fails, so the
 * callback always receives a map, possibly empty.
 */
package travel.opas.client.ui.base.map.osm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;

import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.util.Log;

/**
 * Class loading tile store's metadata from the download content provider using worker thread
 */
class MBTilesMetaDataLoader extends AsyncTask<String, Void, HashMap<String, String>> {
    private static final String LOG_TAG = MBTilesMetaDataLoader.class.getSimpleName();
    private Context mContext;
    private final Uri mMapUri;

    public MBTilesMetaDataLoader(final Context context, Uri mapUri) {
        super();
        mContext = context;
        mMapUri = mapUri;
    }

    @Override
    protected HashMap<String, String> doInBackground(String... strings) {
        final HashMap<String, String> result = new HashMap<String, String>();
        DownloadContentProviderClient client = null;
        Cursor cursor = null;
        try {
            client = new DownloadContentProviderClient(mContext);

            // Called before the Model1_2 URI helpers below; anything it throws is caught below,
            // and an empty map is returned.
            Models.ensureModel(Models.mInstance.findModel(mMapUri.getScheme()), Model1_2.class);

            cursor = client.queryMapMetadata(UrisModel1_2.appendMapMetadata(mMapUri));
            // Each row is a name/value pair; if a name appears twice, the later row's value wins.
            if (cursor != null && cursor.moveToFirst()) {
                // add metadata from the database
                int key_index = cursor.getColumnIndex("name");
                int value_index = cursor.getColumnIndex("value");
                do {
                    result.put(cursor.getString(key_index), cursor.getString(value_index));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
                // The cursor is nulled after it is closed, so the finally block only closes the
                // second query's cursor.
                cursor = null;
            }

            cursor = client.queryMapMetadata(UrisModel1_2.appendMapMetadataMaxZoomLevel(mMapUri));
            if (cursor != null && cursor.moveToFirst()) {
                // The first column is read as a long and stored as a decimal string, so 16 becomes
                // "16".
                result.put("max_zoom_level", Integer.toString((int) cursor.getLong(0)));
            }

        } catch (Exception e) {
            // Errors are only logged; keys gathered before the failure are still returned.
            Log.e(LOG_TAG, e);
        } finally {
            if (client != null) {
                client.release();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> stringStringHashMap) {
        onMetaDataLoaded(stringStringHashMap);
    }

    /**
     * Runs on the main thread after the load. It is empty by default, so subclasses override it to
     * use the data.
     */
    protected void onMetaDataLoaded(final HashMap<String, String> data) {

    }

}
