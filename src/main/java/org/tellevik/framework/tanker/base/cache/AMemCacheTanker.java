/*
 * Answers a request from in-memory caches when every entity is cached, and otherwise passes it
 * down the tanker chain. execute looks up each entity with the subclass's key and cache. A single
 * miss sends the whole request to the next tanker, and a successful response from there goes to
 * saveData before it reaches the caller. canBeHandled accepts a request only if it shares a domain
 * with this tanker and no entity carries the no-cache flag.
 */
package org.tellevik.framework.tanker.base.cache;

import android.os.BaseBundle;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.tanker.ATanker;
import org.tellevik.framework.tanker.ITanker;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.base.CacheControl;

public abstract class AMemCacheTanker extends ATanker {
	private static final String[] DOMAINS = new String[] { "izi.travel", "cache.izi.travel", "mem.cache.izi.travel" };
	
	public AMemCacheTanker(String name, int version, ITanker nextTanker) {
		super(name, version, DOMAINS, nextTanker);
	}

	@Override
	public void execute(final Request request, Bundle options, final RequestCallback callback, boolean blockUI, Executor executor, Object data) {
		if (isTerminated() || !canBeHandled(request, options)) {
			delegateToNext(request, options, callback, blockUI, executor, data);
			return;
		}

		request.setProcessed(true);
		Response result = new Response(request, data);

		boolean allRequestComplete = true;
        List<Response.Entity> savedEntities = new LinkedList<>();
		// Besides a cache miss, the loop also stops when the request is canceled or the tanker is
		// terminated.
		for (int i = 0; i < request.getCount() && !request.isCanceled() && !isTerminated(); i++) {
			Request.Entity requestEntity = request.getEntity(i);
			String key = getKey(requestEntity);
			ICache coreCache = getCache(requestEntity, options);
			IDataRoot cachedData = coreCache.getData(key);
			if (cachedData != null) {
				savedEntities.add(result.new Entity(requestEntity.getName(), cachedData));
			} else {
                allRequestComplete = false;
				break;
			}
		}
		if (isTerminated() || !allRequestComplete) {
			// A canceled request gets back a response with no entities, because hits are added
			// only at the end, and it is not delegated.
			if (request.isCanceled()) {
				callback.respond(result);
				return;
			}

			delegateToNext(request, options, new RequestCallback() {
				@Override
				protected void onRequestComplete(Response response) {
					// Only successful responses are saved to the cache, but the caller receives
					// the response either way.
					if (response.isOk()) {
						AMemCacheTanker.this.saveData(response);
					}
					callback.respond(response);
				}
			}, blockUI, executor, data);
			return;
		}

        // Hits are added only after every entity was found, so the caller never gets a partial
        // cache answer.
        result.addEntities(savedEntities);
		callback.respond(result);
	}

	public boolean canBeHandled(Request request, Bundle options) {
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
			// Блокировка по полю CacheControl. В любой entity есть запрет на кэширование - не обрабатываем запрос.
			for (int i = 0, m = request.getCount(); i < m; i++) {
				BaseBundle extra = request.getEntity(i).getExtra();
				if (extra == null) {
					continue;
				}

				// This getBoolean call has no default argument, and a missing key reads as false.
				if (extra.getBoolean(CacheControl.BUNDLE_FIELD_NO_CACHE)) {
					return false;
				}
			}
		}

		return handled;
	}

	protected abstract void saveData(Response response);
	protected abstract String getKey(Request.Entity requestEntity);
	protected abstract ICache getCache(Request.Entity requestEntity, Bundle options);


}
