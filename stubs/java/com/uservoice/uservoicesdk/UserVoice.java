/*
 * Stand-in for the UserVoice SDK (com.uservoice:uservoice-android-sdk, not served): init, as UserVoiceHelper
 * calls it, makes the configuration the session's.
 */
package com.uservoice.uservoicesdk;

import android.content.Context;

public class UserVoice {

    public static void init(Config config, Context context) {
        Session.getInstance().setConfig(config);
    }
}
