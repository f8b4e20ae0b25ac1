/*
 * Sends Model1_2 requests over HTTP. getTransport picks a JSON, integer or image transport for
 * each entity from its URI match code. requestPreprocessing and resultPostProcessing hand Model1_2
 * requests and results to ServerTankerExtension1_2 around the network call. init must run before
 * any request: it creates the transports, turns HTTP keep-alive off for the whole process and
 * installs the platform HttpResponseCache under the app cache directory. terminate releases the
 * three transports and flushes the response cache; after that, getTransport returns null for
 * matched codes until init runs again.
 */
package travel.opas.client.tanker.server;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.ITanker;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.base.server.AServerTanker;
import org.tellevik.framework.tanker.base.server.IServerTransport;
import org.tellevik.framework.tanker.base.server.ServerTransportException;
import org.tellevik.framework.tanker.base.server.primitive.PrimitiveHttpServerTransport;
import org.tellevik.framework.tanker.base.server.v1_2.ServerTankerExtension1_2;
import org.tellevik.framework.tanker.media.server.ImageHttpServerTransport;

import travel.opas.client.tanker.primitive.ClientPrimitiveHttpServerTransport;
import travel.opas.client.util.Log;

/**
 * ServerTanker
 * Übernehmen HTTP-Request-Handling
 */
public class ClientServerTanker extends AServerTanker {
    private static final String LOG_TAG = ClientServerTanker.class.getSimpleName();

    private ClientJsonHttpServerTransport mJsonTransport;

    /**
     * A client primitive transport of type INTEGER, used only for match code 17.
     */
    private PrimitiveHttpServerTransport mIntegerServerTransport;
    /**
     * Unlike the transports, terminate does not release this; a repeated init replaces it.
     */
    private ServerTankerExtension1_2 mServerTankerExtension1_2;
    private ImageHttpServerTransport mImageTransport;

    public ClientServerTanker(ITanker parent) {
        super("ServerTanker", 0, parent);
    }

    @Override
    public void init(Context context) {
        super.init(context);

        // This sets a JVM-wide system property, so it also reaches other HTTP code in the process
        // that reads http.keepAlive. IziPrivateServerTanker sets the same value.
        System.setProperty("http.keepAlive", "false");

        // 50 * 1024 * 1024 = 52,428,800 bytes.
        long httpCacheSize = 50L * 1024L * 1024L;
        try {
            // getCacheDir() returns a File, which is turned into a string here, giving a path of
            // the form <cacheDir>/http.
            String httpCacheDir = context.getCacheDir() + File.separator + "http";
            HttpResponseCache.install(new File(httpCacheDir), httpCacheSize);
        } catch (IllegalArgumentException | IOException e) {
            Log.e(LOG_TAG, "HTTP response cache installation failed:" + e);
        }

        mJsonTransport = new ClientJsonHttpServerTransport();
        mIntegerServerTransport = new ClientPrimitiveHttpServerTransport(PrimitiveHttpServerTransport.Types.INTEGER);

        mServerTankerExtension1_2 = new ServerTankerExtension1_2();
        mImageTransport = new ClientImageHttpServerTransport();
    }

    @Override
    public void terminate() {
        super.terminate();
        if (mJsonTransport != null) {
            mJsonTransport.terminate();
            mJsonTransport = null;
        }
        if (mIntegerServerTransport != null) {
            mIntegerServerTransport.terminate();
            mIntegerServerTransport = null;
        }
        if (mImageTransport != null) {
            mImageTransport.terminate();
            mImageTransport = null;
        }

        // Flushing writes pending cache entries to storage; the cache stays installed for the
        // process.
        HttpResponseCache installed = HttpResponseCache.getInstalled();
        if(installed != null) {
            installed.flush();
        }
    }

    @Override
    protected IServerTransport getTransport(Request.Entity entity, Bundle arguments) {
        // 17 goes to the integer transport. 3, 20 and 23, the same codes MemCacheTanker caches, go
        // to the image transport. The two listed groups go to the JSON transport. Any other code
        // throws, so a new Model1_2 URI needs a case here.
        switch (Model1_2.sUriMatcher.match(entity.getUri())) {
            case 0:
            case 1:
            case 2:
            case 10:
            case 11:
            case 12:
                return mJsonTransport;
            case 17:
                return mIntegerServerTransport;
            case 3:
            case 20:
            case 23:
                return mImageTransport;
            case 16:
            case 18:
            case 19:
            case 21:
            case 22:
            case 24:
            case 25:
                return mJsonTransport;
            default:
                throw new RuntimeException("Unknown request URI " + entity.getUri());
        }
    }

    @Override
    protected void requestPreprocessing(Request request) {
        // The model is found by the request's scheme; requests for any other model go out
        // unchanged.
        IModel model = Models.mInstance.findModel(request.getScheme());
        if (model instanceof Model1_2) {
            mServerTankerExtension1_2.serverRequestPreProcessing(request);
        }
    }

    @Override
    protected List<Response.Entity> resultPostProcessing(Response response, Request.Entity entity, IDataRoot root, CancellationSignal signal) throws ServerTransportException {
        String name = entity.getName();
        List<Response.Entity> result = new LinkedList<>();
        IModel model = root.getModel();

        try {
            if (model instanceof Model1_2) {
                root = mServerTankerExtension1_2.serverResponsePostProcessing(response, entity, root, signal);
                // The check comes after the extension returns, so a cancel during post-processing
                // discards its result.
                if (signal.isCanceled()) {
                    return null;
                }
                if(root != null) {
                    result.add(response.new Entity(name, root));
                }
                return result;
            }
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, e);
        }

        if (result.isEmpty()) {
            result.add(response.new Entity(name, root));
        }
        return result;
    }
}
