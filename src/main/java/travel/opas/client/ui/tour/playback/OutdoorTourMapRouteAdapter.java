/*
 * Turns tour data into a list of (uuid, route points) pairs for the base route adapter to draw. A
 * single-object root yields at most one route, while a list root is scanned item by item. Only
 * tours that have a map and a route that RouteUtils can parse contribute; the rest are logged and
 * skipped.
 */
package travel.opas.client.ui.tour.playback;

import android.location.Location;
import android.util.Pair;

import com.google.gson.JsonElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMap;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;

import travel.opas.client.ui.base.adapter.BaseMapRouteAdapter;
import travel.opas.client.util.Log;
import travel.opas.client.util.RouteUtils;

public class OutdoorTourMapRouteAdapter extends BaseMapRouteAdapter {
    public static final String LOG_TAG = OutdoorTourMapAdapter.class.getSimpleName();

    public OutdoorTourMapRouteAdapter(IDataRoot data, int maxThumbWidth, int maxThumbHeight) {
        //noinspection SuspiciousNameCombination
        init(data, maxThumbWidth, maxThumbWidth, maxThumbHeight, maxThumbHeight);
    }

    @Override
    protected List<Pair<String, List<Location>>> buildRoutes(IDataRoot data) {
        // Routes are added in the same order the data yields its objects.
        List<Pair<String, List<Location>>> routes = new LinkedList<>();

        Model1_2 model = Models.ensureModel(data.getModel(), Model1_2.class);

        if (!data.isList()) {
            JsonElement root = data.getData(JsonElement.class);
            IMTGObject obj = model.getMTGObject(root);
            if (obj.isTour()) {
                IMap map = obj.getMap();
                if (map == null) {
                    Log.d(LOG_TAG, "Map of the object not found, uuid=" + obj.getUuid());
                } else {
                    List<Location> outdoorItemRoute = RouteUtils.parseRoute(map.getRoute());
                    // A null result from parseRoute is treated as the object having no route.
                    if (outdoorItemRoute == null) {
                        Log.d(LOG_TAG, "Route for the object not found, uuid=" + obj.getUuid());
                    } else {
                        routes.add(new Pair(obj.getUuid(), outdoorItemRoute));
                    }
                }
            }
        } else {
            Iterator<JsonElement> iterator = data.getIterator(JsonElement.class);
            while (iterator.hasNext()) {
                JsonElement root = iterator.next();
                IMTGObject obj = model.getMTGObject(root);

                if (obj.isTour()) {
                    IMap map = obj.getMap();

                    if (map == null) {
                        Log.d(LOG_TAG, "Map of the object not found, uuid=" + obj.getUuid());
                        // continue skips only this item; the remaining tours in the list are still
                        // processed.
                        continue;
                    }
                    List<Location> outdoorItemRoute = RouteUtils.parseRoute(map.getRoute());
                    if (outdoorItemRoute == null) {
                        Log.d(LOG_TAG, "Route for the object not found, uuid=" + obj.getUuid());
                        continue;
                    }
                    routes.add(new Pair(obj.getUuid(), outdoorItemRoute));
                }
            }
        }
        return routes;
    }
}
