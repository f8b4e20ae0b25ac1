/*
 * Holds the Android Context and access code that a Request carries through setRequestContext.
 */
package org.tellevik.framework.tanker;

import android.content.Context;

public class RequestContext {
    private final Context mContext;
    private final String mAccessCode;
    public RequestContext(Context context, String accessCode) {
        this.mContext = context;
        this.mAccessCode = accessCode;
    }
    public Context getContext() {
        return this.mContext;
    }
    public String getAccessCode() {
        return this.mAccessCode;
    }
}
