/*
 * Supplies ViewPager pages built from the list elements of an IDataRoot, each converted to an MTG
 * object through the root's model. The pager callbacks only queue work. instantiateItem parses an
 * element and queues its object for adding, and destroyItem queues an object for removal.
 * finishUpdate then creates or destroys the drawer views in one batch. Views are matched to
 * objects by the uuid stored as the view's tag. Location updates go to every displayed drawer, and
 * the last one is remembered so new drawers start with it. Subclasses can supply their own drawer
 * type and hook creation and destruction.
 */
package org.tellevik.framework.ui.widget.drawer;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.google.gson.JsonElement;

import java.util.LinkedList;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.location.LocationError;
import org.tellevik.framework.model.Models;

import travel.opas.client.ui.base.map.DefaultDataRootMapTopDrawer;
import travel.opas.client.util.Log;

public class DataRootDrawerPagerAdapter extends PagerAdapter implements ILocationProvider.ILocationChangeListener {
    private static final String LOG_TAG = DataRootDrawerPagerAdapter.class.getSimpleName();

    protected Context mContext;
    /**
     * Objects returned by instantiateItem since the last finishUpdate; their views do not exist
     * yet.
     */
    private LinkedList<IMTGObject> mObjectsToAdd = new LinkedList<>();
    private LinkedList<IMTGObject> mObjectsToRemove = new LinkedList<>();
    private LayoutInflater mInflater;
    /**
     * Drawers currently shown, searched linearly by uuid.
     */
    protected LinkedList<DefaultDataRootMapTopDrawer> mPoolOfDisplayedItems = new LinkedList<>();
    private DefaultDataRootMapTopDrawer.DrawerListener mDrawerListener;
    /**
     * Last known location; null after a location error.
     */
    private Location mLocation;
    /**
     * Null whenever the data is missing or empty.
     */
    private IDataRoot mList;

    public DataRootDrawerPagerAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    void setListener(DefaultDataRootMapTopDrawer.DrawerListener listener) {
        mDrawerListener = listener;
    }

    @Override
    public int getCount() {
        return (mList != null) ? mList.getListSize() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the object's uuid; finishUpdate tags each view with it, so a view and an
        // object match when their uuids are equal.
        String uuid = ((IMTGObject) object).getUuid();
        Object vt = view.getTag();
        return vt.equals(uuid);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Model1_2 model = Models.ensureModel(mList.getModel(), Model1_2.class);
        JsonElement mtgObjectJson = mList.getListElement(JsonElement.class, position);
        IMTGObject mtgObject = model.getMTGObject(mtgObjectJson);
        // The object is built now, but its view only in finishUpdate.
        mObjectsToAdd.add(mtgObject);
        return mtgObject;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        Log.v(LOG_TAG, "Update");

        // Additions are handled before removals in each batch.
        if (!mObjectsToAdd.isEmpty() || !mObjectsToRemove.isEmpty()) {
            for (IMTGObject object : mObjectsToAdd) {
                String uuid = object.getUuid();
                DefaultDataRootMapTopDrawer element = createNewItem();
                View element_view = element.onCreateView(mContext, mInflater, container);
                element_view.setTag(uuid);
                container.addView(element_view);
                element.setData(object);
                element.setListener(mDrawerListener);
                // A new drawer gets the remembered location at once, which may be null.
                element.onLocationChanged(mLocation);
                mPoolOfDisplayedItems.add(element);
                // The hook runs after the view is attached and the drawer is in the pool.
                onNewItemCreated(element);
                Log.d(LOG_TAG, "Add view " + uuid);
            }
            mObjectsToAdd.clear();

            for (IMTGObject object : mObjectsToRemove) {
                String uuid = object.getUuid();
                // The drawer and its view are looked up separately, so each is removed even if the
                // other is missing; a miss is logged.
                DefaultDataRootMapTopDrawer element = findDisplayedDrawer(uuid);
                if (element != null) {
                    mPoolOfDisplayedItems.remove(element);
                    onDestroyItem(element);
                    element.destroy();
                } else {
                    Log.e(LOG_TAG, "Item of the destroyed view is not found, uuid=" + uuid);
                }

                View element_view = container.findViewWithTag(uuid);
                if (element_view != null) {
                    container.removeView(element_view);
                } else {
                    Log.e(LOG_TAG, "View of the destroyed view is not found, uuid=" + uuid);
                }
                Log.d(LOG_TAG, "Remove view " + uuid);

            }
            mObjectsToRemove.clear();
        }
    }

    protected DefaultDataRootMapTopDrawer createNewItem() {
        return new DefaultDataRootMapTopDrawer(mContext);
    }

    protected void onDestroyItem(DefaultDataRootMapTopDrawer element) {

    }

    protected void onNewItemCreated(DefaultDataRootMapTopDrawer element) {

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only queued; the view is removed in the next finishUpdate.
        mObjectsToRemove.add((IMTGObject) object);
    }

    public DefaultDataRootMapTopDrawer findDisplayedDrawer(String uuid) {
        for (DefaultDataRootMapTopDrawer drawer : mPoolOfDisplayedItems) {
            // The first drawer with an equal uuid wins.
            if (drawer.getUuid().equals(uuid)) {
                return drawer;
            }
        }
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
        for (DefaultDataRootMapTopDrawer drawer : mPoolOfDisplayedItems) {
            drawer.onLocationChanged(location);
        }
    }

    @Override
    public void onLocationError(LocationError error) {
        // An error is treated as an unknown location, so every displayed drawer receives null.
        onLocationChanged(null);
    }

    public void setData(IDataRoot r) {
        // An empty root is stored as null, so getCount returns 0 and instantiateItem is not called
        // for it.
        if ((r != null) && (r.getListSize() > 0)) {
            mList = r;
        } else {
            mList = null;
        }
        // Pending queues are dropped; drawers already on screen are left for the pager to destroy.
        mObjectsToAdd.clear();
        mObjectsToRemove.clear();
    }
}
