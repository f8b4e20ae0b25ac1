/*
 * An osmdroid map view that notifies one registered listener whenever it is laid out, so outside
 * code can react once the map has positioned itself.
 */
package travel.opas.client.ui.base.map.osm;

import android.content.Context;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

public class OSMMapView extends MapView {

    public interface OnViewRelayoutListener {
        void onRelayoutCalled();
    }

    private OnViewRelayoutListener mListener;

    public OSMMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy,
                      MapTileProviderBase tileProvider) {
        super(context, tileSizePixels, resourceProxy, tileProvider);
    }

    public void setOnViewRelayoutListener(OnViewRelayoutListener listener) {
        mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The listener runs after the superclass layout, so the map's new size is already set. It
        // fires on every layout pass, whether or not anything changed.
        super.onLayout(changed, l, t, r, b);
        if (mListener != null) {
            mListener.onRelayoutCalled();
        }
    }
}
