/*
 * Stand-in for the UserVoice SDK (com.uservoice:uservoice-android-sdk, not served): the ticket that
 * UserVoiceHelper.createTicket sends. There is no UserVoice site here: a ticket is kept as the helpdesk keeps it
 * (in sent, where tests read it) and handed back to the callback as sent; it fails only before UserVoice.init.
 */
package com.uservoice.uservoicesdk.model;

import android.os.Handler;
import android.os.Looper;

import com.uservoice.uservoicesdk.Session;
import com.uservoice.uservoicesdk.rest.Callback;
import com.uservoice.uservoicesdk.rest.RestResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Ticket {

    /** The tickets the helpdesk has received, oldest first. */
    public static final List<Ticket> sent = Collections.synchronizedList(new ArrayList<>());

    public final String text;
    public final String email;
    public final String name;
    public final Map<String, String> customFields;

    private Ticket(String text, String email, String name, Map<String, String> customFields) {
        this.text = text;
        this.email = email;
        this.name = name;
        this.customFields = customFields;
    }

    /** The ticket of a message, from the e-mail and name of its writer, with the session's custom fields. */
    public static void createTicket(String text, String email, String name, Map<String, String> customFields,
            File[] logFiles, final Callback<Ticket> callback) {
        final Ticket ticket = Session.getInstance().getConfig() == null ? null : new Ticket(text, email, name, customFields);
        if (ticket != null) {
            sent.add(ticket);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ticket != null) {
                    callback.onModel(ticket);
                } else {
                    callback.onError(new RestResult(new IllegalStateException("UserVoice.init was not called")));
                }
            }
        });
    }
}
