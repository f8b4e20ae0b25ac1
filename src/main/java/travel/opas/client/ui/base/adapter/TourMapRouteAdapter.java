/*
 * Collects the route polylines to draw for tours in a data root, each paired with the tour's uuid.
 * A single-object root yields at most one route, and a list root yields one for each usable tour
 * entry. Entries that are not tours are skipped, and tours with no map or a null parsed route are
 * logged and left out. The constructor hands the data root and the colours and widths for normal
 * and selected routes to init, and buildRoutes turns a root into the route list.
 */
package travel.opas.client.ui.base.adapter;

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

import travel.opas.client.util.Log;
import travel.opas.client.util.RouteUtils;

public class TourMapRouteAdapter extends BaseMapRouteAdapter {
    private final static String LOG_TAG = TourMapRouteAdapter.class.getSimpleName();

    public TourMapRouteAdapter(IDataRoot dataRoot, int color, int selectedColor, int width, int selectedWidth) {
        init(dataRoot, color, selectedColor, width, selectedWidth);
    }

    @Override
    protected List<Pair<String, List<Location>>> buildRoutes(IDataRoot dataRoot) {
        List<Pair<String, List<Location>>> routes = new LinkedList<>();
        Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
        if (!dataRoot.isList()) {
            IMTGObject mtgObject = model.getMTGObject(dataRoot.getData(JsonElement.class));
            // Comparing from the literal side makes a null type a plain non-match rather than an
            // exception.
            if ("tour".equals(mtgObject.getType())) {
                IMap map = mtgObject.getMap();
                if (map == null) {
                    Log.d(LOG_TAG, "Map of the object not found, uuid=" + mtgObject.getUuid());
                } else {
                    List<Location> path = RouteUtils.parseRoute(map.getRoute());
                    // A null parse result is logged, and the tour contributes no route.
                    if (path == null) {
                        Log.d(LOG_TAG, "Route for the object not found, uuid=" + mtgObject.getUuid());
                    } else {
                        routes.add(new Pair<>(mtgObject.getUuid(), path));
                    }
                }
            }
        } else {
            Iterator<JsonElement> iterator = dataRoot.getIterator(JsonElement.class);
            while (iterator.hasNext()) {
                IMTGObject mtgObject = model.getMTGObject(iterator.next());
                if ("tour".equals(mtgObject.getType())) {
                    IMap map = mtgObject.getMap();
                    if (map == null) {
                        Log.d(LOG_TAG, "Map of the object not found, uuid=" + mtgObject.getUuid());
                        // continue skips only this tour, so the rest of the list still contributes
                        // routes.
                        continue;
                    }
                    List<Location> path = RouteUtils.parseRoute(map.getRoute());
                    if (path == null) {
                        Log.d(LOG_TAG, "Route for the object not found, uuid=" + mtgObject.getUuid());
                        continue;
                    }
                    routes.add(new Pair<>(mtgObject.getUuid(), path));
                }
            }
        }
        // Empty when no tour has a usable route; never null.
        return routes;
    }
}
