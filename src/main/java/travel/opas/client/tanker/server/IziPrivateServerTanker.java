/*
 * Routes ModelIziPrivate requests to a single IziPrivateJsonHttpServerTransport. A request is
 * accepted only when the base check passes or it names one of this tanker's domains, and every
 * entity URI matches one of the codes 0 to 11. init creates the transport and turns HTTP
 * keep-alive off for the whole process; terminate releases the transport, after which getTransport
 * returns null. Requests are not preprocessed, and each result root comes back as one response
 * entity under the request entity's name.
 */
package travel.opas.client.tanker.server;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;
import org.tellevik.framework.tanker.ITanker;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.base.server.AServerTanker;
import org.tellevik.framework.tanker.base.server.IServerTransport;
import org.tellevik.framework.tanker.base.server.ServerTransportException;

import travel.opas.client.util.Log;

/**
 * Класс похож на {@link ClientServerTanker}, но работает по другому протоколу и со своей моделью.
 */
public class IziPrivateServerTanker extends AServerTanker {
    private static final String LOG_TAG = IziPrivateServerTanker.class.getSimpleName();
    private IziPrivateJsonHttpServerTransport mJsonTransport;

    public IziPrivateServerTanker(ITanker parent) {
        super("PrivateTanker", 3, parent);
    }

    @Override
    public void init(Context context) {
        super.init(context);

        System.setProperty("http.keepAlive", "false");
        mJsonTransport = new IziPrivateJsonHttpServerTransport();
    }

    @Override
    public void terminate() {
        super.terminate();
        if (mJsonTransport != null) {
            mJsonTransport.terminate();
            mJsonTransport = null;
        }
    }

    @Override
    public boolean canBeHandled(Request request, Bundle arguments) {
        // The base result is only a starting point. A domain shared between getDomains() and the
        // request's tanker domains also makes it true, even when the base check said no.
        boolean result = super.canBeHandled(request, arguments);
        for (String tankerDomain1 : getDomains()) {
            for (String tankerDomain2 : request.getTankerDomains()) {
                if (tankerDomain1.equals(tankerDomain2)) {
                    result = true;
                    break;
                }
            }
            if (result) {
                break;
            }
        }
        if (!result) {
            return result;
        }
        // Every entity must match a code from 0 to 11. The first entity that does not is logged
        // and rejects the whole request. With no entities, the domain result alone decides.
        for (int i = 0; i < request.getCount(); ++i) {
            Request.Entity entity = request.getEntity(i);
            switch (ModelIziPrivate.sUriMatcher.match(entity.getUri())) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
            if (!result) {
                Log.w(LOG_TAG, "Server tanker cannot handle the uri=" + entity.getUri());
                return result;
            }
        }
        return result;
    }

    @Override
    protected IServerTransport getTransport(Request.Entity entity, Bundle arguments) {
        // Lists the same codes that canBeHandled accepts; an unmatched URI throws rather than
        // returning null.
        switch (ModelIziPrivate.sUriMatcher.match(entity.getUri())) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return mJsonTransport;
            default:
                throw new RuntimeException("Unknown request URI " + entity.getUri());
        }
    }

    @Override
    protected void requestPreprocessing(Request request) {
    }

    @Override
    protected List<Response.Entity> resultPostProcessing(Response response, Request.Entity entity, IDataRoot root, CancellationSignal signal) throws ServerTransportException {
        String name = entity.getName();
        List<Response.Entity> result = new LinkedList<>();
        // The transport's root is wrapped as it is, with no model-specific processing.
        result.add(response.new Entity(name, root));
        return result;
    }
}
