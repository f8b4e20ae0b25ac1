/*
 * Adds the quizresult path under the fixed authority after the base matcher's own init.
 */
package org.tellevik.framework.model.quizresults;

import org.tellevik.core2.UriMatcherModel;

public class UriMatcherModelQuizResults extends UriMatcherModel {
    @Override
    protected void init(){
        super.init();
        addURI("izi.travel", "quizresult", 3);
    }
}
