/*
 * Builds history URIs from the loaded ModelHistory's scheme and a fixed authority. Appending the
 * "record" path gives the URI for the history records.
 */
package org.tellevik.framework.model.history;

import android.net.Uri;

import org.tellevik.core2.UrisModel;
import org.tellevik.framework.model.Models;

public class UrisModelHistory extends UrisModel {

    public static Uri.Builder getBuilder() {

        ModelHistory model = Models.mInstance.getModel(ModelHistory.class);
        return new Uri.Builder()
                .scheme(model.getScheme())
                .authority("izi.travel");
    }

    public static Uri getHistoryUri() {

        return getBuilder()
                .appendEncodedPath("record")
                .build();
    }
}
