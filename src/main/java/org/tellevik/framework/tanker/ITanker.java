/*
 * Contract for each link of a tanker chain: init before first use, terminate to stop, and execute
 * to answer a request or pass it on.
 */
package org.tellevik.framework.tanker;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.Executor;

public interface ITanker {
    public void init(Context context); // init tanker before first using
    public void terminate();
    public void execute(Request request, Bundle extra, RequestCallback listener, boolean async, Executor executor, Object callerToken);
}
