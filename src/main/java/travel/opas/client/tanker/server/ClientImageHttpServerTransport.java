/*
 * Wraps the image HTTP transport with a network gate. execute calls ImageHttpServerTransport only
 * while Tankers.mInstance allows network loading, and otherwise fails with a
 * ServerTransportException of code 2. Base failures are reported through CrashlyticsNonFatals and
 * rethrown unchanged. ClientServerTanker uses this transport for the image match codes 3, 20 and
 * 23.
 */
package travel.opas.client.tanker.server;

import android.os.Bundle;
import android.os.CancellationSignal;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.HttpContext;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestContext;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.tanker.base.server.ServerTransportException;
import org.tellevik.framework.tanker.media.server.ImageHttpServerTransport;

import travel.opas.client.statistic.fabric.CrashlyticsNonFatals;

public class ClientImageHttpServerTransport extends ImageHttpServerTransport {

    @Override
    public IDataRoot execute(Action action, RequestContext requestContext, HttpContext httpContext, Bundle processData, Request.Entity entity, CancellationSignal signal) throws ServerTransportException {
        if (Tankers.mInstance.isNetworkLoadingAllowed()) {
            try {
                return super.execute(action, requestContext, httpContext, processData, entity, signal);
            } catch (Exception e) {
                CrashlyticsNonFatals.logServerTransportException(e);
                // Rethrown so the tanker still sees the failure after it has been logged.
                throw e;
            }
        } else {
            throw new ServerTransportException(2, "Internet connection blocked");
        }
    }
}
