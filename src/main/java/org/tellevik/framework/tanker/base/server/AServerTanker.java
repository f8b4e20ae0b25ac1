package org.tellevik.framework.tanker.base.server;

import android.os.Bundle;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.tanker.AAsyncTanker;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.ITanker;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.tanker.base.server.file.FileHttpServerTransport;

import travel.opas.client.tanker.file.ClientFileHttpServerTransport;
import travel.opas.client.util.Log;

/**
 * Common base class for tankers of types which can request data from "server" (via http, for example).
 *
 */
public abstract class AServerTanker extends AAsyncTanker {
	private static final String LOG_TAG = AServerTanker.class.getSimpleName();
	
	/**
	 * Milliseconds to wait before each retry on code 6. Three entries allow at most three retries,
	 * that is four attempts per entity and up to 16 s of waiting.
	 */
	private static final long[] RETRY_DELAYS = new long[] {1000, 5000, 10000};

	private static final String[] DOMAINS = new String[] { "izi.travel", "server.izi.travel" };

    private FileHttpServerTransport mFileTransport = new ClientFileHttpServerTransport();

	public AServerTanker(String name, int version, ITanker nextTanker) {
		super(name, version, DOMAINS, nextTanker);
	}

	@Override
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

		// Every entity must use GET, HEAD or POST and match one of the listed URI patterns. One
		// unsupported entity rejects the whole request.
		if (handled) {
			for (int i = 0, m = request.getCount(); i < m; i++) {
				Request.Entity e = request.getEntity(i);
				if (e.getAction() != Action.GET && e.getAction() != Action.HEAD && e.getAction() != Action.POST) {
					handled = false;
					break;
				}

				// Only these match results of Model1_2.sUriMatcher are served here; any other
				// result, including no match, rejects the request.
				switch (Model1_2.sUriMatcher.match(e.getUri())) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 10:
					case 11:
					case 12:
					case 16:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
						break;

					default:
						handled = false;
						break;
				}
				if (!handled) {
					Log.w(LOG_TAG, "Server tanker cannot handle the uri=" + e.getUri());
					break;
				}
			}
		}

		return handled;
	}

	@Override
	protected DataResult loadData(Request request, Bundle options, Object data) {
		Log.d(LOG_TAG, "loadData called: tanker=%s request=%s", getName(), request.toString());
		// Do various common things with the request
		Response result = new Response(request, data);
		Log.v(LOG_TAG, "Start request preprocessing: tanker=%s request=%s", getName(), request.toString());
		requestPreprocessing(request);
		Log.v(LOG_TAG, "Request preprocessing completed: tanker=%s request=%s", getName(), request.toString());
		
		// Iterate through each entity within the request.
		for (int i = 0; i < request.getCount(); i++) {
			Request.Entity entity = request.getEntity(i);
			Log.d(LOG_TAG, "Process request entity: tanker=%s request entity=%s", getName(), entity.toString());

			if (isTerminated()) {
				request.cancel();
			}

			// One pass per attempt for this entity. The loop exits on success, on a final error,
			// or when the request is canceled.
			for (int retries = 0; !request.isCanceled(); retries++) {
				List<Response.Entity> extractedEntity;
				try {
					// Entities with a store path always use the file transport, and getTransport
					// is not consulted.
					IServerTransport transport = (entity.getPathToStore() != null) ? mFileTransport : getTransport(entity, options);
					
					Log.v(LOG_TAG, "Call transport: tanker=%s request entity=%s", getName(), entity.toString());
					IDataRoot entityData = transport.execute(entity.getAction(), request.getRequestContext(), request.getHttpContext(), options, entity, request.getCancelSignalObject());
					Log.v(LOG_TAG, "Transport completed successfully: tanker=%s request entity=%s", getName(), entity.toString());
					
					// Re-checked after the transport call, so a result arriving after cancellation
					// or termination is discarded.
					if (isTerminated()) {
						request.cancel();
					}
					if (request.isCanceled()) {
						Log.d(LOG_TAG, "Request canceled: tanker=%s request=%s", getName(), request.toString());
						
						break;
					}

					// extract model data from the result
                    if (entity.getAction() == Action.GET) {
                        Log.v(LOG_TAG, "Start result postprocessing: tanker=%s request entity=%s", getName(), entity.toString());
                        extractedEntity = resultPostProcessing(result, entity, entityData, request.getCancelSignalObject());
                        Log.v(LOG_TAG, "Result postprocessing completed successfully: tanker=%s request entity=%s", getName(), entity.toString());
                    } else {
                        extractedEntity = new ArrayList<Response.Entity>(1);
                        // просто кидаем то что пришло как есть.
                        extractedEntity.add(result.new Entity(entity.getName(), entityData));
                    }

                    if (isTerminated()) {
						request.cancel();
					}
					if (request.isCanceled()) {
						Log.d(LOG_TAG, "Request canceled: tanker=%s request=%s", getName(), request.toString());
						
						break;
					}

					// Add extracted entities to the result only if the request
					// hasn't been cancelled.
					result.addEntities(extractedEntity);
					// false marks success; the error path passes true.
					entity.notifyComplete(false);
					break;

				} catch (ServerTransportException e) {
					if (request.isCanceled()) {
						Log.d(LOG_TAG, "Request canceled: tanker=%s request=%s", getName(), request.toString());
						
						break;
					}
					// In the case a temporary unavailable source occured,
					// we have to wait until the specific amount of time
					// elapsed. If even after the last retry the source
					// is still unavailable then an error entity is added.
					if ((e.getCode() == 6) && (retries < RETRY_DELAYS.length) ) {
						waitForRetry(request, RETRY_DELAYS[retries]);
						continue;
					}

					Log.w(LOG_TAG, "ServerTransportException occured, code=%s msg=%s", e.getCode(), e.getMessage());
					
					// After an error entity the outer loop still goes on to the next entity,
					// unless the request is canceled.
					TankerError error = new TankerError(0, "ServerTanker", e.getCode(), e.getMessage(), entity.getUri());
					result.addEntity(result.new Entity(entity.getName(), error, 0));
					entity.notifyComplete(true);
					break;
				}
			}
			// Cancellation during any entity ends the outer loop. Entities finished before it stay
			// in the result.
			if (request.isCanceled()) {
				Log.d(LOG_TAG, "Request canceled: tanker=%s request=%s", getName(), request.toString());
				
				break;
			}
		}		
		DataResult dataResult = new DataResult(result, false);
		Log.d(LOG_TAG, "loadData completed: tanker=%s request=%s %s", getName(), request.toString(), dataResult.toString());
		return dataResult;
	}

	@Override
	protected void saveData(Response result) {
		// Nothing to do here. Data is already persistent has been saved to the server
	}
	
	protected abstract void requestPreprocessing(Request request);
	protected abstract IServerTransport getTransport(Request.Entity entity, Bundle options);

    /** Служебный метод. Преобразует ответ сервера (основного) в ответ конкретной сущности или нескольких сущностей.
     *
     * @param response текущий ответ (в который будем добавлять полученные сущности)
     * @param entity сущность (ответ будем разбирать в соотетствии с ее типом)
     * @param data ответ сервера
     * @param cancelSignal объект, сигнализирующий, что после преобразования все нужно отменить
     * @return список сщуностей для добавления
     * @throws ServerTransportException ошибки разбора
     */
    protected abstract List<Response.Entity> resultPostProcessing(Response response, Request.Entity entity, IDataRoot data, CancellationSignal cancelSignal) throws ServerTransportException;
	
	/**
	 * Sleeps in 100 ms steps so cancellation is noticed within about 100 ms. For example, 5000 ms
	 * is 50 steps. Interrupts are swallowed and do not shorten the wait. On cancel it returns
	 * early, and the retry loop condition then ends the attempts.
	 */
	private void waitForRetry(Request request, long delay) {
		Log.d(LOG_TAG, "Waiting for retry for %s", Long.toString(delay));
		
		for (int i = 0; i < delay / 100; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
			if (request.isCanceled()) {
				Log.d(LOG_TAG, "Waiting interrupted since the request is canceled, %s", request);
				
				return;
			}
		}
	}
}
