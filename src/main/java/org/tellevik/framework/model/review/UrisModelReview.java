package org.tellevik.framework.model.review;

import android.net.Uri;

import org.tellevik.core2.UrisModel;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.bookmark.UrisModelBookmark;

public class UrisModelReview extends UrisModel {

    /**
     * The review records, on the same authority as the other records kept on the device (the
     * bookmarks'), under the review model's scheme.
     */
    public static Uri getReviewUri() {
        ModelReview model = Models.mInstance.getModel(ModelReview.class);
        return UrisModelBookmark.getBuilder().scheme(model.getScheme()).appendEncodedPath("review").build();
    }
}
