/*
 * Stand-in for the UserVoice SDK (com.uservoice:uservoice-android-sdk, not served): the callback of a request,
 * as OpasUserVoiceViewModel implements it.
 */
package com.uservoice.uservoicesdk.rest;

public abstract class Callback<T> {

    public abstract void onModel(T model);

    public abstract void onError(RestResult error);
}
