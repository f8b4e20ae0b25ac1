/*
 * Starting a request with extra parameters, cancelling it, and checking whether one is running.
 */
package org.tellevik.framework.data;

import android.os.Bundle;

public interface IRequestable {
    public void request(Bundle extras);
    public void cancelRequest();
    public boolean isRequestInProgress();
}
