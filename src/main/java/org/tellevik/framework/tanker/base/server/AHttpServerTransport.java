/*
 * Sends one HTTP request per entity through HttpURLConnection and turns the reply into an
 * IDataRoot, or into a ServerTransportException carrying an integer code. execute dispatches on
 * the action: POST, PUT and DELETE each have their own method, and every other action, HEAD
 * included, goes through executeGet. Each path checks connectivity, finds the model by the
 * entity's scheme, asks that model's API to build the endpoint (URL, body and flags), configures
 * the connection, reads the status and checks the cancellation signal between steps. Subclasses
 * supply the parsing, headers, body writing, URL scheme, cache policy and traffic tagging through
 * the abstract hooks. Each path disconnects its connection in a finally block.
 */
package org.tellevik.framework.tanker.base.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.IServerAPI;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.HttpContext;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestContext;
import org.tellevik.framework.tanker.base.CacheControl;

import travel.opas.client.util.Log;

/**
 * Has no instance fields, so each call depends only on its arguments and on the subclass hooks;
 * the class holds no state between requests.
 */
public abstract class AHttpServerTransport implements IServerTransport {

    private static final String LOG_TAG = "AHttpServerTransport";

    /**
     * Boolean key in the entityExtra Bundle, read only by executeGet; when it is true the GET asks
     * the server not to compress the body, and when the key is absent Bundle.getBoolean yields
     * false and nothing changes.
     */
    public static final String EXTRA_FIELD_DISABLE_GZIP = AHttpServerTransport.class.getSimpleName() + "#EXTRA_FIELD_DISABLE_GZIP";

    public AHttpServerTransport() {
    }

    /**
     * Returns null when the cancellation signal fires mid-request rather than throwing, so callers
     * must treat null as "canceled". Any action that is not POST, PUT or DELETE reaches
     * executeGet, which alone tells HEAD apart from GET.
     */
    @Override
    public IDataRoot execute(Action action, RequestContext context, HttpContext httpContext, Bundle entityExtra, Request.Entity entity,
                             CancellationSignal cancellationSignal) throws ServerTransportException {

        // entity is dereferenced here, outside any try block, so a null entity fails with
        // NullPointerException before dispatch instead of becoming a ServerTransportException.
        Log.d(LOG_TAG, "Process execute request entity: %s", entity.toString());

        IDataRoot result = null;

        switch (action) {
            case POST:
                result = executePost(context, httpContext, entityExtra, entity, cancellationSignal);
                break;
            case PUT:
                result = executePut(context, httpContext, entityExtra, entity, cancellationSignal);
                break;
            case DELETE:
                result = executeDelete(context, httpContext, entityExtra, entity, cancellationSignal);
                break;
            case GET:
            default:
                result = executeGet(action, context, httpContext, entityExtra, entity, cancellationSignal);
                break;

        }

        return result;
    }

    /**
     * Handles GET and HEAD, and is the only path that consults CacheControl, supports a Range
     * header and tags traffic. Accepted statuses are 200 and 206; HEAD requests never open the
     * body stream.
     */
    private IDataRoot executeGet(Action action, RequestContext context, HttpContext httpContext, Bundle entityExtra, Request.Entity entity, CancellationSignal cancellationSignal) throws ServerTransportException {
        CacheControl cc = new CacheControl(entity.getExtra());
        ConnectivityManager connMgr = (ConnectivityManager) context.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // When offline, the request fails at once with code 1 only if caching is blocked or not
        // allowed; otherwise force-cache is set, which later adds the only-if-cached header.
        // Example: offline, block=false, use=true gives no exception and a cache-only request.
        if (activeInfo == null || !activeInfo.isConnectedOrConnecting()) {
            if (cc.shouldBlockCache() || !cc.shouldUseCache()) {
                throw new ServerTransportException(1, "No Internet connection");
            } else {
                // Offline, but the cache may still serve the request
                cc.setForceCache();
            }
        }
        HttpURLConnection conn = null;
        String errorStr = null;
        InputStream in = null;
        try {
            // Tags sockets opened on this thread for TrafficStats accounting; the matching clear
            // in finally stops the tag from sticking to later work on the same thread.
            if (shouldTagTraffic()) {
                TrafficStats.setThreadStatsTag(getTrafficTag(entity));
            }
            // If no model matches the scheme, the resulting NullPointerException is caught by the
            // generic Exception branch and reported as code 7.
            IModel model = Models.mInstance.findModel(entity.getScheme());
            IServerAPI.IEndpoint endpoint = model.getApi().constructEndpointData(getUrlSchemeForRequest(entity), entity.getUri(), entity.getPathsToInclude(), entity.getPathsToExclude(), entity.getBody(), entity.getExtra());
            Log.d(LOG_TAG, "Endpoint constructed: endpoint=%s, entity=%s", endpoint.toString(), entity.toString());
            // A malformed endpoint URL throws MalformedURLException, an IOException, which the
            // IOException branch below reports as code 7.
            URL endpointUrl = new URL(endpoint.getUrl());
            // openConnection does not connect yet; every setter below must run before
            // getResponseCode, which performs the actual connect.
            conn = (HttpURLConnection) endpointUrl.openConnection();
            // Да делаем гет
            if (action == Action.HEAD) {
                conn.setRequestMethod("HEAD"); // Get only head info
            } else {
                conn.setRequestMethod("GET");
            }
            // Параметры запроса
            conn.setInstanceFollowRedirects(true);
            conn.setAllowUserInteraction(false);
            conn.setDoInput(true);
            conn.setConnectTimeout(httpContext.getConnectionTimeout());
            conn.setReadTimeout(httpContext.getReadTimeout());
            // Блокировка кэша, если требуется
            boolean useCache = false;
            // Blocking wins over every other cache setting. Example: block=false,
            // isCacheEnabled=false, shouldUseCache=true gives useCache=true; block=true always
            // gives false.
            if (!cc.shouldBlockCache()) {
                useCache = isCacheEnabled(entity) || cc.shouldUseCache();
            }
            conn.setUseCaches(useCache);
            if (entityExtra != null) {
                if (entityExtra.getBoolean(EXTRA_FIELD_DISABLE_GZIP)) {
                    conn.setRequestProperty("Accept-Encoding", "identity");
                }
            }
            // Subclass headers are added only when the endpoint asks for them, and before the
            // connection opens.
            if (true == endpoint.addServerHeaders()) {
                addCustomHeaders(context, httpContext, conn);
            }
            // Установка диапазона, если требуется
            long range = getRangeValue(entity);
            if (range >= 0) {
                conn.setRequestProperty("Range", "bytes=" + range + "-");
            }
            // Запрос только из кэша
            if (cc.shouldForceCache()) {
                // Set when offline with cache allowed, or when the entity's CacheControl asks for
                // it; the reply must then come from the HTTP cache alone.
                conn.setRequestProperty("Cache-Control", "only-if-cached");
            }
            // Checked before any network I/O; returning here still runs the finally block, so the
            // connection is disconnected and the traffic tag cleared.
            if (cancellationSignal.isCanceled()) {
                Log.d(LOG_TAG, "Canceled: entity=%s", entity.toString());
                return null;
            }
            int responseCode = -1;
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                // A 401 may surface as an IOException; the status is still readable
                responseCode = conn.getResponseCode();
                // Any status other than 401 rethrows the original IOException, which the catch
                // branches at the end classify into a code.
                if (responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw e;
                }
            }
            // responseCode stays -1 only if no status could be read, and in that case the
            // exception has already left this block.
            Log.v(LOG_TAG, "Endpoint call response status=%s: endpoint=%s, entity=%s", Integer.toString(responseCode), endpoint.toString(), entity.toString());
            if (cancellationSignal.isCanceled()) {
                Log.d(LOG_TAG, "Canceled: entity=%s", entity.toString());
                return null;
            }
            // HEAD leaves in null, so getValueFromStream must accept a null stream; the content
            // length and header fields are still passed.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                if (action == Action.GET) {
                    in = getInputStream(conn);
                } else {
                    in = null;
                }
                // An entity that names no paths gets the model's full path set, so the parser
                // always gets a set from the model instead of null.
                Set<String> paths = entity.getPathsToInclude();
                if (paths == null || paths.isEmpty()) {
                    paths = model.getAllPaths(true);
                }
                if (cancellationSignal.isCanceled()) {
                    Log.d(LOG_TAG, "Canceled: entity=%s", entity.toString());
                    return null;
                }
                Log.v(LOG_TAG, "Extract data from result: entity=%s", entity.toString());
                // conn.getContentLength() is -1 when the server sends no length, and subclasses
                // must allow for that.
                IDataRoot result = getValueFromStream(in, model, entity, paths, endpoint.getRelativePath(), endpoint.isSkipRootArray(), endpoint.hasMetaData(), conn.getContentLength(), conn.getHeaderFields(), cancellationSignal);
                Log.v(LOG_TAG, "Entity processed successfully: entity=%s", entity.toString());
                // A result parsed after cancellation is discarded and null is returned, so work
                // finished late is never delivered.
                if (cancellationSignal.isCanceled()) {
                    Log.d(LOG_TAG, "Canceled: entity=%s", entity.toString());
                    return null;
                }
                if (in != null) {
                    in.close();
                }
                return result;
            } else {
                // conn.getErrorStream() can be null when the server sent no error body, so any
                // override of extractErrorMessage must accept null.
                errorStr = extractErrorMessage(conn.getErrorStream()) + " endpoint=" + endpoint.toString();
                // Status-to-code mapping: 401 gives 9, 408 and 504 give 6, 410 gives 3, 403 gives
                // 8, 404 gives 4, and anything else gives 7. Example: a 204 reply to a GET is not
                // accepted above and becomes code 7.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new ServerTransportException(9, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                    throw new ServerTransportException(6, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_GONE) {
                    throw new ServerTransportException(3, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    throw new ServerTransportException(6, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new ServerTransportException(8, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new ServerTransportException(4, errorStr);
                } else {
                    throw new ServerTransportException(7, errorStr);
                }
            }
        } catch (IllegalArgumentException ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(5, ex.getMessage(), ex);
        } catch (SocketTimeoutException ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(6, ex.getMessage(), ex);
        } catch (SocketException ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(1, ex.getMessage(), ex);
        } catch (UnknownHostException ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(6, ex.getMessage(), ex);
        } catch (ServerTransportException ex) {
            throw ex;
        } catch (FileNotFoundException ex) {
            Log.e(LOG_TAG, "Could not get a cached response");
            throw new ServerTransportException(4, ex.getMessage(), ex);
        } catch (IOException ex) {
            Log.e(LOG_TAG, ex);
            // ENOSPC from the OS means the device ran out of storage space; it gets its own code
            // 10, and this is the only exception here built without its cause.
            if (ex.getCause() instanceof ErrnoException && ((ErrnoException) ex.getCause()).errno == OsConstants.ENOSPC) {
                throw new ServerTransportException(10, ex.getMessage());
            }
            throw new ServerTransportException(7, ex.getMessage(), ex);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(7, ex.getMessage(), ex);
        } finally {
            // Runs on every exit, including the early null returns on cancellation.
            if (null != conn) {
                conn.disconnect();
            }
            if (shouldTagTraffic()) {
                TrafficStats.clearThreadStatsTag();
            }
        }
    }

    /**
     * Overridable hook; the default uses the tag stored on the entity, and it is read only when
     * shouldTagTraffic() is true.
     */
    protected int getTrafficTag(Request.Entity entity) {
        return entity.getTrafficTag();
    }

    /**
     * Buffers the raw stream for the parsers. It is called only after a success status, because
     * HttpURLConnection throws from getInputStream on error statuses.
     */
    private InputStream getInputStream(URLConnection conn) throws IOException {
        return new BufferedInputStream(conn.getInputStream());
    }

    /**
     * Unlike GET, it ignores cache settings: offline always means code 1, and HTTP caching is
     * switched off. Accepted statuses are 200, 201 and 204; the body is written only when the
     * endpoint supplies one.
     */
    private IDataRoot executePost(RequestContext context, HttpContext httpContext, Bundle entityExtra, Request.Entity entity, CancellationSignal cancellationSignal) throws ServerTransportException {
        ConnectivityManager connMgr = (ConnectivityManager) context.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo == null || !activeInfo.isConnectedOrConnecting()) {
            throw new ServerTransportException(1, "No Internet connection");
        }
        HttpURLConnection conn = null;
        String errorStr = null;
        try {
            IModel model = Models.mInstance.findModel(entity.getScheme());
            IServerAPI.IEndpoint endpoint = model.getApi().constructEndpointData(getUrlSchemeForRequest(entity), entity.getUri(), entity.getPathsToInclude(), entity.getPathsToExclude(), entity.getBody(), entity.getExtra());
            Log.d(LOG_TAG, "Endpoint constructed: endpoint=%s, entity=%s", endpoint.toString(), entity.toString());
            URL endpointUrl = new URL(endpoint.getUrl());
            conn = (HttpURLConnection) endpointUrl.openConnection();
            // doOutput and every request property must be set before connect(); HttpURLConnection
            // rejects them afterwards with IllegalStateException, which would end as code 7.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setConnectTimeout(httpContext.getConnectionTimeout());
            conn.setReadTimeout(httpContext.getReadTimeout());
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (true == endpoint.addServerHeaders()) {
                addCustomHeaders(context, httpContext, conn);
            }
            conn.connect();
            // When canceled at this point, no body is written, but the status is still read; the
            // cancellation check after it then returns null.
            if (!cancellationSignal.isCanceled() && endpoint.getPostBody() != null) {
                OutputStream out = conn.getOutputStream();
                postData(out, endpoint.getPostBody(), context, httpContext, entityExtra, entity, cancellationSignal);
                out.flush();
            }
            int responseCode = -1;
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                // A 401 may surface as an IOException; the status is still readable
                responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw e;
                }
            }
            Log.v(LOG_TAG, "Endpoint POST call response status=%s: endpoint=%s, entity=%s", Integer.toString(responseCode), endpoint.toString(), entity.toString());
            if (cancellationSignal.isCanceled()) {
                Log.d(LOG_TAG, "Canceled: entity=%s", entity.toString());
                return null;
            }
            // 204 is accepted too, so getPostResponseFromStream can receive a stream with no bytes
            // and must handle an empty body.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {

                // This repeats the check above with no call in between, so it returns null in the
                // same cases.
                if (cancellationSignal.isCanceled()) {
                    Log.d(LOG_TAG, "Canceled: entity=%s", entity.toString());
                    return null;
                }
                InputStream in = getInputStream(conn);
                return getPostResponseFromStream(in, model, context, httpContext, endpoint.getRelativePath(), endpoint.isSkipRootArray(), endpoint.hasMetaData(), entityExtra, entity, cancellationSignal);
            } else {
                errorStr = extractErrorMessage(conn.getErrorStream()) + " endpoint=" + endpoint.toString();
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new ServerTransportException(9, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                    throw new ServerTransportException(6, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_GONE) {
                    throw new ServerTransportException(3, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    throw new ServerTransportException(6, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new ServerTransportException(8, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new ServerTransportException(4, errorStr);
                } else {
                    throw new ServerTransportException(7, errorStr);
                }
            }
        } catch (IllegalArgumentException ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(5, ex.getMessage());
        } catch (SocketTimeoutException ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(6, ex.getMessage());
        } catch (UnknownHostException ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(6, ex.getMessage());
        } catch (ServerTransportException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(7, ex.getMessage());
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    /**
     * Mirrors executePost with method PUT, but only 200 counts as success. Example: a 201 or 204
     * reply falls through to the status mapping and becomes code 7.
     */
    private IDataRoot executePut(RequestContext context, HttpContext httpContext, Bundle entityExtra, Request.Entity entity, CancellationSignal cancellationSignal) throws ServerTransportException {
        ConnectivityManager connMgr = (ConnectivityManager) context.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo == null || !activeInfo.isConnectedOrConnecting()) {
            throw new ServerTransportException(1, "No Internet connection");
        }
        HttpURLConnection conn = null;
        String errorStr = null;
        InputStream in = null;
        try {
            IModel model = Models.mInstance.findModel(entity.getScheme());
            IServerAPI.IEndpoint endpoint = model.getApi().constructEndpointData(getUrlSchemeForRequest(entity), entity.getUri(), entity.getPathsToInclude(), entity.getPathsToExclude(), entity.getBody(), entity.getExtra());
            Log.d(LOG_TAG, "Endpoint constructed: endpoint=%s, entity=%s", endpoint.toString(), entity.toString());
            URL endpointUrl = new URL(endpoint.getUrl());
            conn = (HttpURLConnection) endpointUrl.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("PUT");
            conn.setUseCaches(false);
            conn.setConnectTimeout(httpContext.getConnectionTimeout());
            conn.setReadTimeout(httpContext.getReadTimeout());
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (true == endpoint.addServerHeaders()) {
                addCustomHeaders(context, httpContext, conn);
            }
            // Headers and body settings are fixed by this point; the body is streamed through
            // postData only after the connection opens.
            conn.connect();
            if (!cancellationSignal.isCanceled() && endpoint.getPostBody() != null) {
                OutputStream out = conn.getOutputStream();
                postData(out, endpoint.getPostBody(), context, httpContext, entityExtra, entity, cancellationSignal);
                out.flush();
            }
            int responseCode = -1;
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                // A 401 may surface as an IOException; the status is still readable
                responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw e;
                }
            }
            Log.v(LOG_TAG, "Endpoint PUT call response status=%s: endpoint=%s, entity=%s", Integer.toString(responseCode), endpoint.toString(), entity.toString());
            if (cancellationSignal.isCanceled()) {
                Log.d(LOG_TAG, "Canceled: entity=%s", entity.toString());
                return null;
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (cancellationSignal.isCanceled()) {
                    Log.d(LOG_TAG, "Canceled: entity=%s", entity.toString());
                    return null;
                }
                in = getInputStream(conn);
                // The PUT reply is parsed by the same hook as the POST reply, so subclasses cannot
                // tell the two apart except through the entity and extras.
                return getPostResponseFromStream(in, model, context, httpContext, endpoint.getRelativePath(), endpoint.isSkipRootArray(), endpoint.hasMetaData(), entityExtra, entity, cancellationSignal);
            } else {
                errorStr = extractErrorMessage(conn.getErrorStream()) + " endpoint=" + endpoint.toString();
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new ServerTransportException(9, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                    throw new ServerTransportException(6, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_GONE) {
                    throw new ServerTransportException(3, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    throw new ServerTransportException(6, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new ServerTransportException(8, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new ServerTransportException(4, errorStr);
                } else {
                    throw new ServerTransportException(7, errorStr);
                }
            }
        } catch (IllegalArgumentException ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(5, ex.getMessage());
        } catch (SocketTimeoutException ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(6, ex.getMessage());
        } catch (UnknownHostException ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(6, ex.getMessage());
        } catch (ServerTransportException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(7, ex.getMessage());
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends no body, so doOutput is never set. Only 204 is success, and it yields an empty JSON
     * root bound to the model; a 200 reply becomes code 7.
     */
    private IDataRoot executeDelete(RequestContext context, HttpContext httpContext, Bundle entityExtra, Request.Entity entity, CancellationSignal cancellationSignal) throws ServerTransportException {
        ConnectivityManager connMgr = (ConnectivityManager) context.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo == null || !activeInfo.isConnectedOrConnecting()) {
            throw new ServerTransportException(1, "No Internet connection");
        }
        HttpURLConnection conn = null;
        String errorStr = null;
        try {
            IModel model = Models.mInstance.findModel(entity.getScheme());
            IServerAPI.IEndpoint endpoint = model.getApi().constructEndpointData(getUrlSchemeForRequest(entity), entity.getUri(), entity.getPathsToInclude(), entity.getPathsToExclude(), entity.getBody(), entity.getExtra());
            Log.d(LOG_TAG, "Endpoint constructed: endpoint=%s, entity=%s", endpoint.toString(), entity.toString());
            URL endpointUrl = new URL(endpoint.getUrl());
            conn = (HttpURLConnection) endpointUrl.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod("DELETE");
            conn.setUseCaches(false);
            conn.setConnectTimeout(httpContext.getConnectionTimeout());
            conn.setReadTimeout(httpContext.getReadTimeout());
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (true == endpoint.addServerHeaders()) {
                addCustomHeaders(context, httpContext, conn);
            }
            // connect() is explicit here, although getResponseCode would also connect; either way
            // every setter above must already have run.
            conn.connect();
            int responseCode = -1;
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                // A 401 may surface as an IOException; the status is still readable
                responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw e;
                }
            }
            Log.v(LOG_TAG, "Endpoint PUT call response status=%s: endpoint=%s, entity=%s", Integer.toString(responseCode), endpoint.toString(), entity.toString());
            if (cancellationSignal.isCanceled()) {
                Log.d(LOG_TAG, "Canceled: entity=%s", entity.toString());
                return null;
            }
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                if (cancellationSignal.isCanceled()) {
                    Log.d(LOG_TAG, "Canceled: entity=%s", entity.toString());
                    return null;
                }
                // The server sent no content, so the caller gets an empty JsonObject wrapped with
                // the model instead of null; null is kept for cancellation.
                return new JsonRoot(new JsonObject(), model);
            } else {
                errorStr = extractErrorMessage(conn.getErrorStream()) + " endpoint=" + endpoint.toString();
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new ServerTransportException(9, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                    throw new ServerTransportException(6, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_GONE) {
                    throw new ServerTransportException(3, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    throw new ServerTransportException(6, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new ServerTransportException(8, errorStr);
                } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new ServerTransportException(4, errorStr);
                } else {
                    throw new ServerTransportException(7, errorStr);
                }
            }
        } catch (IllegalArgumentException ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(5, ex.getMessage());
        } catch (SocketTimeoutException ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(6, ex.getMessage());
        } catch (UnknownHostException ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(6, ex.getMessage());
        } catch (ServerTransportException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex);
            throw new ServerTransportException(7, ex.getMessage());
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    /*
     * Абстрактные методы
     */

    /**
     * Получить дефолтную схему для урлов (http или https)
     */
    public static String getUrlDefaultScheme() {
        return "http";
    }

    /**
     * Parses a GET or HEAD reply. stream is null for HEAD; pathsToInclude is the entity's set, or
     * the model's full set when the entity gives none; contentLength is -1 when unknown.
     * IllegalArgumentException is reported as code 5, IOException as code 7, or 10 when storage is
     * full.
     */
    protected abstract IDataRoot getValueFromStream(InputStream stream, IModel model, Request.Entity entity, Set<String> pathsToInclude, String relativePath, boolean isSkipRootArray, boolean hasMetaData, int contentLength, Map<String, List<String>> headerFields, CancellationSignal cancellationSignal) throws IOException, IllegalArgumentException;

    /**
     * Parses POST and PUT replies from the buffered body stream, which may be empty after a POST
     * with status 204. An IllegalArgumentException becomes code 5; other exceptions become 7
     * unless they are a socket timeout or an unknown host, which give 6.
     */
    protected abstract IDataRoot getPostResponseFromStream(InputStream stream, IModel model, RequestContext context, HttpContext httpContext, String relativePath, boolean isSkipRootArray, boolean hasMetaData, Bundle entityExtra, Request.Entity entity, CancellationSignal cancellationSignal) throws IllegalArgumentException, IOException;

    /**
     * Called before connecting, and only when the endpoint's addServerHeaders() is true; conn
     * still accepts request properties at that point. Used by all four methods.
     */
    protected abstract void addCustomHeaders(RequestContext context, HttpContext httpContext, HttpURLConnection conn);

    /**
     * Called after connect(), only when the request is not canceled and the endpoint has a
     * non-null body. The caller flushes out afterwards, so an implementation need not flush but
     * must not close the connection.
     */
    protected abstract void postData(OutputStream out, String postBody, RequestContext context, HttpContext httpContext, Bundle entityExtra, Request.Entity entity, CancellationSignal cancellationSignal) throws IOException;

    /**
     * Its result is the first argument to constructEndpointData on every path, so it decides the
     * scheme of every endpoint URL built here.
     */
    protected abstract String getUrlSchemeForRequest(Request.Entity entity);

    /**
     * Consulted only by GET, and ignored when CacheControl blocks the cache; a true result turns
     * HTTP caching on even if CacheControl does not ask for it.
     */
    protected abstract boolean isCacheEnabled(Request.Entity entity);

    /**
     * Read twice per GET, before tagging and again in finally to clear the tag; other methods
     * never tag traffic.
     */
    protected abstract boolean shouldTagTraffic();

    /**
     * Only GET uses this; any negative result omits the Range header, and zero or more sends
     * "bytes=N-".
     */
    protected long getRangeValue(Request.Entity entity) {
        return -1;
    }

    /**
     * Gets conn.getErrorStream(), which may be null; the returned text is followed by " endpoint="
     * and the endpoint. The default ignores the stream and returns a fixed placeholder.
     */
    protected String extractErrorMessage(InputStream errorStream) {
        return "<no message>";
    }

}
