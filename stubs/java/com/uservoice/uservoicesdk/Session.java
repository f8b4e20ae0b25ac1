/*
 * Stand-in for the UserVoice SDK (com.uservoice:uservoice-android-sdk, not served): the session that holds the
 * configuration of the last UserVoice.init, as UserVoiceHelper.createTicket reads it.
 */
package com.uservoice.uservoicesdk;

public class Session {

    private static final Session sInstance = new Session();

    private Config mConfig;

    public static Session getInstance() {
        return sInstance;
    }

    public Config getConfig() {
        return mConfig;
    }

    void setConfig(Config config) {
        mConfig = config;
    }
}
