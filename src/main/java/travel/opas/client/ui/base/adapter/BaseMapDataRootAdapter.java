/*
 * Map adapter backed by an IDataRoot list of JSON objects. Objects are addressed by position or by
 * the object UUID, which is read through the Model1_2 model. Selecting by UUID scans the whole
 * list, updates the selected position inherited from AMapAdapter, and notifies the old and the new
 * item.
 */
package travel.opas.client.ui.base.adapter;

import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;

public abstract class BaseMapDataRootAdapter
extends AMapAdapter
{
    private IDataRoot mObjects;

    public BaseMapDataRootAdapter(IDataRoot objects)
    {
        mObjects = objects;
    }

    @Override
    public IModel getModel()
    {
        return mObjects.getModel();
    }

    @Override
    public int getCount()
    {
        // The count is 0 when no data root was given; getModel has no such guard.
        return (mObjects != null) ? mObjects.getListSize() : 0;
    }

    @Override
    public <T>T getItem(
        Class<T> clazz, int position)
    {
        // Positions out of range, including -1 for no selection, return null without calling the
        // data root.
        if (position >= 0 && position < getCount())
        {
            return mObjects.getListElement(clazz, position);
        }
        else
        {
            return null;
        }
    }


    protected int getItemPositionByUuid(String uuid)
    {
            Model1_2 model = Models.mInstance.getModel(Model1_2.class);

            int position = -1;
            // The scan does not stop at the first match, so duplicate UUIDs resolve to the last
            // one. It returns -1 when no object matches.
            for (int i = 0; i < mObjects.getListSize(); ++i)
            {
                String objectUuid = model.getMTGObjectUuid(mObjects.getListElement(JsonElement.class, i));

                if (objectUuid.equals(uuid))
                {
                    position = i;
                }
            }

            return position;
    }

    @Override
    public int setSelectedItem(
            String uuid)
    {
        int prevSelected = mSelectedItem;
        int position = -1;

        // With a null UUID no object matches in the loop, so position stays -1 and only the
        // previously selected item is notified.
        if (uuid == null)
        {
            mSelectedItem = -1;
        }

        Model1_2 model = Models.mInstance.getModel(Model1_2.class);

        for (int i = 0; i < mObjects.getListSize(); ++i)
        {
            String objectUuid = model.getMTGObjectUuid(mObjects.getListElement(JsonElement.class, i));

            if (objectUuid.equals(uuid))
            {
                mSelectedItem = i;
                position = i;
            }
        }

        if (prevSelected >= 0)
        {
            notifyItemChanged(prevSelected);
        }
        if (position >= 0)
        {
            notifyItemChanged(position);
        }

        // Returns the index that matched, or -1.
        return position;
    }

    @Override
    public String getSelectedUUID()
     {
         Model1_2 model = Models.mInstance.getModel(Model1_2.class);

         // With no selection, getItem(-1) returns null, so the result is null.
         JsonElement selectedElement = getItem(JsonElement.class, mSelectedItem);
         return selectedElement != null ? model.getMTGObjectUuid(selectedElement) : null;
     }
}
