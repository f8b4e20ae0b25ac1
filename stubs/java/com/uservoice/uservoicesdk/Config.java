/*
 * Stand-in for the UserVoice SDK (com.uservoice:uservoice-android-sdk, not served): the configuration that
 * UserVoiceHelper fills for a feedback ticket.
 */
package com.uservoice.uservoicesdk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Config {

    private final String mSite;
    private Map<String, String> mCustomFields = new HashMap<>();
    private File[] mTicketLogFiles;

    public Config(String site) {
        mSite = site;
    }

    public Map<String, String> getCustomFields() {
        return mCustomFields;
    }

    public void setCustomFields(Map<String, String> customFields) {
        mCustomFields = customFields;
    }

    public File[] getTicketLogFiles() {
        return mTicketLogFiles;
    }

    public void setTicketLogFiles(File[] ticketLogFiles) {
        mTicketLogFiles = ticketLogFiles;
    }
}
