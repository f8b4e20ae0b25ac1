/*
 * Serves map tiles to osmdroid from the download content provider. Each tile request becomes a
 * query on the map's tile URI with x, y and zoom parameters, and the first row's blob becomes the
 * tile stream. A missing tile or any error yields null. close releases the provider client.
 */
package travel.opas.client.ui.base.map.osm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.tellevik.core2.v1_2.UrisModel1_2;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.util.Log;

public class ContentProviderArchive implements IArchiveFile {

    private DownloadContentProviderClient mClient;
    private final Uri mMapUri;

    public ContentProviderArchive(Context context, Uri mapUri) {
        mClient = new DownloadContentProviderClient(context);
        // The tile sub-URI is built once here; each request only adds query parameters to it.
        mMapUri = UrisModel1_2.appendMapTile(mapUri);
    }

    @Override
    public InputStream getInputStream(final ITileSource tileSource, final MapTile tile) {
        ByteArrayInputStream stream = null;
        Cursor cursor = null;
        try {
            final String tileX = Integer.toString(tile.getX());
            // the tile store uses the TMS row numbering, so the Y axis is flipped
            final String tileY = Double.toString(Math.pow(2, tile.getZoomLevel()) - tile.getY() - 1);
            final String tileZ = Integer.toString(tile.getZoomLevel());
            cursor = mClient.queryMapTile(
                    mMapUri.buildUpon()
                            .appendQueryParameter("tileX", tileX)
                            .appendQueryParameter("tileY", tileY)
                            .appendQueryParameter("tileZ", tileZ)
                            .build());
            if (cursor != null) {
                // Only the first row is read; an empty result leaves the stream null.
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex("blob");
                    stream = new ByteArrayInputStream(cursor.getBlob(index));
                }
                cursor.close();
            }

        } catch (Throwable e) {
            Log.e("Error getting db stream: " + tile, e);
            stream = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return stream;
    }

    @Override
    public void close() {
        if (mClient != null) {
            mClient.release();
            mClient = null;
        }
    }
}
