/*
 * Holds map routes as pairs of a UUID and a list of locations, together with a selected route
 * index. The index picks between the normal and the selected color and line width. init must run
 * before the other methods, because it builds the route list through the subclass's buildRoutes
 * and sets the styles. Registered observers hear of changes only when notifyDataSetChanged is
 * called; selection and color changes do not notify them.
 */
package travel.opas.client.ui.base.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.location.Location;
import android.util.Pair;

import java.util.List;

import org.tellevik.core2.IDataRoot;

public abstract class BaseMapRouteAdapter
{

    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    private List<Pair<String, List<Location>>> mRoutes;

    private int mSelectedRoute = -1;

    private int mWidth;
    private int mSelectedWidth;
    private int mColor;
    private int mSelectedColor;

    private final Object mLock = new Object();


    //-----------------------------------------------------------------------------------
    protected void init(IDataRoot objects, int color, int selectedColor, int width, int selectedWidth)
    {
        // The list returned by buildRoutes is used directly, and add and clear modify it, so it
        // must be mutable.
        mRoutes = buildRoutes(objects);
        mColor = color;
        mSelectedColor = selectedColor;
        mWidth = width;
        mSelectedWidth = selectedWidth;
    }

    public int getCount()
    {
        return mRoutes.size();
    }

    public Pair<String, List<Location>> getItem(int position)
    {
        return mRoutes.get(position);
    }

    public int getItemColor(int position)
    {
        // With route 2 selected, getItemColor(2) gives the selected color and every other position
        // gives the normal color; getItemWidth works the same way.
        return (mSelectedRoute == position) ? mSelectedColor : mColor;
    }

    public int getItemWidth(int position)
    {
        return (mSelectedRoute == position) ? mSelectedWidth : mWidth;
    }

    public void add(String uuid, List<Location> route)
    {
        synchronized (mLock)
        {
            mRoutes.add(new Pair<>(uuid, route));
        }
    }

    protected void clear()
    {
        mRoutes.clear();
    }


    /**
     * Returns the previous index rather than the new one, so a caller can redraw both. An unknown
     * UUID makes findItem return -1, which clears the selection.
     */
    public int setSelectedItem(String uuid)
    {
        int prevSelected = mSelectedRoute;

        if (uuid != null)
        {
            mSelectedRoute = findItem(uuid);
        }
        else
        {
            mSelectedRoute = -1;
        }

        return prevSelected;
    }

    public int getSelectedItem()
    {
        return mSelectedRoute;
    }

    public int findItem(String uuid)
    {
        int position = -1;

        // Stops at the first route whose UUID matches.
        for (int i = 0; i < mRoutes.size(); ++i)
        {
            if (getItem(i).first.equals(uuid))
            {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Changes only the color used for unselected routes.
     */
    public void setItemColor(int color)
    {
        mColor = color;
    }

    //-----------------------------------------------------------------------------------
    protected abstract List<Pair<String, List<Location>>> buildRoutes(IDataRoot objects);

    //-----------------------------------------------------------------------------------
    public void registerDataSetObserver(DataSetObserver observer)
    {
        mDataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        mDataSetObservable.unregisterObserver(observer);
    }

    //-----------------------------------------------------------------------------------
    public void notifyDataSetChanged()
    {
        mDataSetObservable.notifyChanged();
    }

}
