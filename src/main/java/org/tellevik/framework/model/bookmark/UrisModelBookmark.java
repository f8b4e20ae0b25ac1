/*
 * Builds content URIs for bookmark records and their remote objects from the bookmark model's
 * scheme and a fixed authority; Models must be initialized first, because getModel throws
 * otherwise.
 */
package org.tellevik.framework.model.bookmark;

import android.net.Uri;

import org.tellevik.core2.UrisModel;
import org.tellevik.framework.model.Models;

public class UrisModelBookmark extends UrisModel {

    static public Uri.Builder getBuilder()
    {
        ModelBookmark model = Models.mInstance.getModel(ModelBookmark.class);
        return new Uri.Builder().scheme(model.getScheme()).authority("izi.travel");
    }

    static public Uri getBookmarkUri() {
        return getBuilder().appendEncodedPath("record").build();
    }

    static public Uri getBookmarkRemoteUri() {
        return getBuilder().appendEncodedPath("record").appendEncodedPath("remote_object").build();
    }
}
