/*
 * Builds purchase record URIs, taking the scheme from the ModelPurchase held by Models.mInstance;
 * the record path matches the one registered in UriMatcherModelPurchase.
 */
package org.tellevik.framework.model.purchase;

import android.net.Uri;

import org.tellevik.core2.UrisModel;
import org.tellevik.framework.model.Models;

public class UrisModelPurchase extends UrisModel {
    public static Uri.Builder getBuilder() {
        ModelPurchase model = Models.mInstance.getModel(ModelPurchase.class);
        Uri.Builder b = new Uri.Builder().scheme(model.getScheme()).authority("izi.travel");
        return b;
    }

    public static Uri getPurchaseUri() {
        Uri.Builder b = getBuilder().appendEncodedPath("record");
        return b.build();
    }
}
