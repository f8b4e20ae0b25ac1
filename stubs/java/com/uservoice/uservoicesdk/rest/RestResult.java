/*
 * Stand-in for the UserVoice SDK (com.uservoice:uservoice-android-sdk, not served): the failed result handed to
 * Callback.onError.
 */
package com.uservoice.uservoicesdk.rest;

public class RestResult {

    private final Exception mException;

    public RestResult(Exception exception) {
        mException = exception;
    }

    @Override
    public String toString() {
        return "RestResult{" + mException + "}";
    }
}
