/*
 * Adds match codes 3 and 4 for the record and record/remote_object paths, after the base class's
 * registrations.
 */
package org.tellevik.framework.model.bookmark;

import org.tellevik.core2.UriMatcherModel;

public class UriMatcherModelBookmark extends UriMatcherModel {
    @Override
    protected void init()
    {
        super.init();

        addURI("izi.travel", "record", 3);
        addURI("izi.travel", "record/remote_object", 4);
    }
}
