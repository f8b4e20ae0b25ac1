/*
 * Loads request entities one at a time through the subclass's loadData hook, as an asynchronous
 * tanker stage. A request is accepted only if it shares a domain with this tanker and Models knows
 * its scheme. Each loaded entity is added to a single Response. Cancellation or termination ends
 * the loop early, a null load returns at once with the flag set, and an exception adds an error
 * entity and stops. saveData does nothing.
 */
package org.tellevik.framework.tanker.base.download;

import android.os.Bundle;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.AAsyncTanker;
import org.tellevik.framework.tanker.ITanker;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestContext;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;

import travel.opas.client.util.Log;

/**
 *
 * Base download tanker class. Handles requests for the izi.travel and download.izi.travel domains.
 *         
 */
public abstract class ADownloadTanker extends AAsyncTanker {
	private static final String LOG_TAG = ADownloadTanker.class.getSimpleName();
	
	private static final String[] DOMAINS = new String[] { "izi.travel", "download.izi.travel" };
	
	public ADownloadTanker(ITanker nextTanker) {
		super("DownloadsTanker", 1, DOMAINS, nextTanker);
	}
	
	@Override
	protected boolean canBeHandled(Request request, Bundle options) {
		boolean handled = false;
		testIsEquals: for (String domainT: getDomains()) {
			for (String domainR : request.getTankerDomains()) {
				if (domainT.equals(domainR)) {
					handled = true;
					break testIsEquals;
				}
			}
		}

		if (handled) {
			// Even when a domain matches, a scheme with no registered model rejects the request
			// and logs a warning.
			handled = Models.mInstance.findModel(request.getScheme()) != null;

			// Логируем ошибку.
			if (!handled) {
				Log.w(LOG_TAG, "Server tanker cannot process the request since the request model is not found, scheme=" + request.getScheme());
			}
		}

		return handled;
	}

	@Override
	protected DataResult loadData(Request request, Bundle options, Object data) {
		Log.d(LOG_TAG, "loadData called: tanker=%s request=%s", getName(), request.toString());

		Response result = new Response(request, data);
		for (int i = 0; i < request.getCount(); i++) {
			Request.Entity entity = request.getEntity(i);

			Log.d(LOG_TAG, "Process request entity: tanker=%s request entity=%s", getName(), entity.toString());
			
			// Termination is turned into request cancellation, so the single isCanceled check
			// below covers both cases.
			if (isTerminated()) {
				request.cancel();
			}
			if (request.isCanceled()) {
				Log.d(LOG_TAG, "Request canceled: tanker=%s request=%s", getName(), request.toString());
				
				break;
			}

			try {
				Log.d(LOG_TAG, "Extract data: tanker=%s request entity=%s", getName(), entity.toString());
				
				IDataRoot entityData = loadData(request.getRequestContext(), entity);
				
				Log.d(LOG_TAG, "Extracting completed successfully: tanker=%s request entity=%s", getName(), entity.toString());
			
				// This is checked again after the load, so that data loaded after cancellation or
				// termination is not added.
				if (isTerminated()) {
					request.cancel();
				}
				if (request.isCanceled()) {
					Log.d(LOG_TAG, "Request canceled: tanker=%s request=%s", getName(), request.toString());
					
					break;
				}
				
				// Если в результате оказался null. Идем отсюда
				if (entityData == null) {
					Log.d(LOG_TAG, "loading return null result");
					// Unlike the normal end of the loop, the flag is true here, and entities
					// loaded before this one stay in the result.
					return new DataResult(result, true);
				}

				result.addEntity(result.new Entity(entity.getName(), entityData));
				
			} catch (Exception e) {
				Log.e(LOG_TAG, e);
				// The error keeps the entity URI and the exception message. The loop then ends, so
				// later entities are neither loaded nor answered.
				TankerError error = new TankerError(1, "DownloadsTanker", 7, e.getMessage(), entity.getUri());
				result.addEntity(result.new Entity(entity.getName(), error, 0));
				break;
			}
		}

		return new DataResult(result, false);
	}

    @Override
    protected void saveData(Response result) {

    }

    protected abstract IDataRoot loadData(RequestContext context, Request.Entity entity) throws Exception;
}
