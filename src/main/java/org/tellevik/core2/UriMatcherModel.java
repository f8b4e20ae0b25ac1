/*
 * Recognizes the search URIs that UrisModel builds under four hosts. It returns 0 for the plain
 * search path, 1 for the SEARCH_PAID path, 2 for the SEARCH_IP path, and NO_MATCH otherwise.
 * UriMatcher matches on authority and path only, so the scheme does not matter.
 */
package org.tellevik.core2;

import android.content.UriMatcher;

import org.tellevik.framework.model.AMTGModel;

public class UriMatcherModel extends UriMatcher {
    public UriMatcherModel() {
        super(UriMatcher.NO_MATCH);
        init();
    }

    /**
     * Runs from the constructor, so an overriding subclass adds its URIs before its own field
     * initializers have run.
     */
    protected void init() {
        //search stuff
        addURI("izi.travel", "search", 0);
        addURI("stage.izi.travel", "search", 0);
        addURI("dev.izi.travel", "search", 0);        
        addURI("dev1.izi.travel", "search", 0);

        String[] search = AMTGModel.SEARCH_PAID;
        addURI("izi.travel", search[0] + "/" + search[1], 1);
        addURI("stage.izi.travel", search[0] + "/" + search[1], 1);
        addURI("dev.izi.travel", search[0] + "/" + search[1], 1);
        addURI("dev1.izi.travel", search[0] + "/" + search[1], 1);

        search = AMTGModel.SEARCH_IP;
        addURI("izi.travel", search[0] + "/" + search[1], 2);
        addURI("stage.izi.travel", search[0] + "/" + search[1], 2);
        addURI("dev.izi.travel", search[0] + "/" + search[1], 2);
        addURI("dev1.izi.travel", search[0] + "/" + search[1], 2);
    }
}
