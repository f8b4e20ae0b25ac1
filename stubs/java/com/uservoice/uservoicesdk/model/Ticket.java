/*
 * Stand-in for the UserVoice SDK (com.uservoice:uservoice-android-sdk, not served): the ticket that
 * UserVoiceHelper.createTicket sends. There is no UserVoice service here, so every ticket fails as if the site
 * could not be reached, and the feedback screen offers its e-mail fallback.
 */
package com.uservoice.uservoicesdk.model;

import android.os.Handler;
import android.os.Looper;

import com.uservoice.uservoicesdk.rest.Callback;
import com.uservoice.uservoicesdk.rest.RestResult;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class Ticket {

    public static void createTicket(String subject, String text, String email, Map<String, String> customFields,
            File[] logFiles, final Callback<Ticket> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new RestResult(new IOException("no UserVoice service is reachable")));
            }
        });
    }
}
