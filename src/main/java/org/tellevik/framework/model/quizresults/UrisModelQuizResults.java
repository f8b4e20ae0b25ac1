/*
 * Builds quiz result URIs, taking the scheme from the ModelQuizResults held by Models.mInstance;
 * the quizresult path matches UriMatcherModelQuizResults.
 */
package org.tellevik.framework.model.quizresults;

import android.net.Uri;

import org.tellevik.core2.UrisModel;
import org.tellevik.framework.model.Models;

public class UrisModelQuizResults extends UrisModel {
    public static Uri.Builder getBuilder() {
        ModelQuizResults model = Models.mInstance.getModel(ModelQuizResults.class);
        return new Uri.Builder().scheme(model.getScheme()).authority("izi.travel");
    }

    public static Uri getQuizResultsUri() {
        return getBuilder().appendEncodedPath("quizresult").build();
    }
}
