/*
 * Tanker that accepts only GET requests whose URIs match a fixed set of model routes, and loads
 * each entity's data through DownloadContentProviderClient. canBeHandled decides whether a request
 * is taken, and loadData answers each accepted entity from the content provider.
 */
package travel.opas.client.download.tanker;

import android.os.Bundle;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.ITanker;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestContext;
import org.tellevik.framework.tanker.base.download.ADownloadTanker;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.util.Log;

/**
 * Download only data from DownloadContentProvider (downloaded models)
 */
public class DownloadTanker extends ADownloadTanker {
    private static final String LOG_TAG = "DownloadTanker";

    public DownloadTanker(ITanker parent) {
        super(parent);
    }

    @Override
    protected boolean canBeHandled(Request request, Bundle extra) {
        boolean result = super.canBeHandled(request, extra);
        if (result) {
            // Every entity must pass; an empty request keeps the superclass result.
            for (int i = 0; i < request.getCount(); i++) {
                Request.Entity entity = request.getEntity(i);

                // A single non-GET entity rejects the whole request at once, without logging.
                if (entity.getAction() != Action.GET) {
                    return false;
                }

                int nRoute = Model1_2.sUriMatcher.match(entity.getUri());
                // Only routes 0, 3, 16, 21, 10 and 11 are accepted; the first unmatched URI is
                // logged and the loop stops with false.
                result = nRoute == 0
                        || nRoute == 3
                        || nRoute == 16
                        || nRoute == 21
                        || nRoute == 10
                        || nRoute == 11;

                if (!result) {
                    Log.d(LOG_TAG, "The download tanker doesn't support such URI, uri=" + entity.getUri());
                    break;
                }
            }
        }
        return result;
    }

    @Override
    protected IDataRoot loadData(RequestContext ctx, Request.Entity entity) throws Exception {
        DownloadContentProviderClient client = new DownloadContentProviderClient(ctx.getContext());
        try {
            return client.query(entity.getUri(), null, null);
        } finally {
            // A new client is made for each entity and released in finally, even when the query
            // throws.
            client.release();
        }
    }
}
