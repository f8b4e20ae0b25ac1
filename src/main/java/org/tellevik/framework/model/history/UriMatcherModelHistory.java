/*
 * Adds the history "record" path to the base matcher's default registrations.
 */
package org.tellevik.framework.model.history;

import org.tellevik.core2.UriMatcherModel;

public class UriMatcherModelHistory extends UriMatcherModel {

    @Override
    protected void init() {
        super.init();
        addURI("izi.travel", "record", 3);
    }
}
