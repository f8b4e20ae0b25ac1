package org.tellevik.core2.base.json;

import android.content.Intent;
import android.os.Parcelable;

/**
 * The JSON parcelables must implement this interface.
 */
public interface IJsonParcelable
    extends Parcelable {

    /**
     * Adds the parcelable to the intent.
     *
     * @param intent intent for putting the parcelable
     * @param key extra key
     * @param filter filter for limiting the data
     */
    public void addToIntent(Intent intent, String key, IJsonParcelableFilter filter);

}
