/*
 * Adds to the list canister the saving of its list as indexed Parcelable entries plus a count, and
 * the rebuilding of that list from them when constructed with a saved bundle.
 */
package org.tellevik.framework.data;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

/**
 * List canister that restores the data from bundle list of Parcelable objects
 *
 */
public class ListParcelableCanister<D extends Parcelable, E> extends ListCanister<D, E> {

    public ListParcelableCanister(String tag, String activityTag, Bundle toRestore) {
        super(tag, activityTag, toRestore);

        if (toRestore != null) {
            final String EXTRA_OBJECT_PREFIX = "org.tellevik.framework.data.ListParcelableCanister.EXTRA_OBJECT_PREFIX_";
            final String EXTRA_OBJECTS_COUNT = "org.tellevik.framework.data.ListParcelableCanister.EXTRA_OBJECTS_COUNT";

            // A missing count reads as 0, so a restored canister holds an empty list rather than
            // no list.
            int count = toRestore.getInt(EXTRA_OBJECTS_COUNT, 0);
            List<D> data = new LinkedList<D>();

            for (int i = 0; i < count; i++) {
                // Items are read under the prefix plus index 0 to count-1, matching the keys
                // toBundle writes; Bundle.getParcelable returns null for a missing key, so a gap
                // becomes a null element.
                D obj = toRestore.getParcelable(EXTRA_OBJECT_PREFIX + Integer.toString(i));
                data.add(obj);
            }

            setData(data);
        }
    }

    @Override
    public Bundle toBundle() {
        final String EXTRA_OBJECT_PREFIX = "org.tellevik.framework.data.ListParcelableCanister.EXTRA_OBJECT_PREFIX_";
        final String EXTRA_OBJECTS_COUNT = "org.tellevik.framework.data.ListParcelableCanister.EXTRA_OBJECTS_COUNT";

        // Parent fields are saved first. With no list, no count is written, which restores as an
        // empty list. Example: three items go under suffixes 0, 1 and 2 with a count of 3.
        Bundle toReturn = super.toBundle();

        List<D> dataList = getData();
        if (dataList != null) {
            int count = dataList.size();
            toReturn.putInt(EXTRA_OBJECTS_COUNT, count);

            for (int i = 0; i < dataList.size(); i++) {
                D toSave = dataList.get(i);
                toReturn.putParcelable(EXTRA_OBJECT_PREFIX + Integer.toString(i), toSave);
            }
        }

        return toReturn;
    }
}
