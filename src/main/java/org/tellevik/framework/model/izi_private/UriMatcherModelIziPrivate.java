/*
 * Builds the code table that turns model URIs into route codes. Each route is registered under
 * both the plain and the stage authority with the same code. The endpoint switch in
 * IziPrivateApi1_0 dispatches on these codes 0 to 11, so a code changed here must be changed there
 * as well.
 */
package org.tellevik.framework.model.izi_private;

import android.content.UriMatcher;

public class UriMatcherModelIziPrivate extends UriMatcher {

    UriMatcherModelIziPrivate() {
        // The root code is NO_MATCH, so a URI that fits no pattern yields -1. That value falls to
        // the default branch of the endpoint switch.
        super(UriMatcher.NO_MATCH);
        // All patterns are added during construction, so the matcher is complete once the
        // constructor returns.
        init();
    }

    protected void init() {

        addURI("izi.travel", "installation", 0);
        addURI("stage.izi.travel", "installation", 0);

        addURI("izi.travel", "bookmarks/create", 1);
        addURI("stage.izi.travel", "bookmarks/create", 1);

        addURI("izi.travel", "bookmarks/remove", 2);
        addURI("stage.izi.travel", "bookmarks/remove", 2);

        addURI("izi.travel", "bookmarks/fetch", 3);
        addURI("stage.izi.travel", "bookmarks/fetch", 3);

        addURI("izi.travel", "bookmarks/list", 4);
        addURI("stage.izi.travel", "bookmarks/list", 4);

        addURI("izi.travel", "app_content_provider", 5);
        addURI("stage.izi.travel", "app_content_provider", 5);

        addURI("izi.travel", "app_content_provider/*/tourist_attraction", 6);
        addURI("stage.izi.travel", "app_content_provider/*/tourist_attraction", 6);

        addURI("izi.travel", "tourist_attraction/*/story_creation_status", 7);
        addURI("stage.izi.travel", "tourist_attraction/*/story_creation_status", 7);

        // UriMatcher compares paths segment by segment, so tourist_attraction/t1 matches only code
        // 8. The three-segment status and story creation status paths reach codes 9 and 7.
        addURI("izi.travel", "tourist_attraction/*", 8);
        addURI("stage.izi.travel", "tourist_attraction/*", 8);

        addURI("izi.travel", "tourist_attraction/*/status", 9);
        addURI("stage.izi.travel", "tourist_attraction/*/status", 9);

        addURI("izi.travel", "user/signin/info", 10);
        addURI("stage.izi.travel", "user/signin/info", 10);

        addURI("izi.travel", "app_content_provider/*/invite", 11);
        addURI("stage.izi.travel", "app_content_provider/*/invite", 11);
    }

}
