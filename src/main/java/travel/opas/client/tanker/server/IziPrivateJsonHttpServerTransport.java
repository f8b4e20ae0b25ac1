/*
 * Sends requests for the ModelIziPrivate model as JSON over HTTP, behind the same
 * Tankers.mInstance network-loading gate as the other client transports. addCustomHeaders adds to
 * every connection an optional auth token, the API key, an Accept header carrying the API version,
 * and a User-Agent built from the platform release and the app's package, version name and label.
 * For post responses, getPostResponseFromStream picks one of three paths by URI match code: parse
 * the body itself, return an empty JsonRoot, or use the base parsing. Failures go to Crashlytics
 * only selectively.
 */
package travel.opas.client.tanker.server;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.HttpContext;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestContext;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.tanker.base.server.ServerTransportException;
import org.tellevik.framework.tanker.base.server.json.JsonHttpServerTransport;

import travel.opas.client.statistic.StatisticHelper;

public class IziPrivateJsonHttpServerTransport extends JsonHttpServerTransport {

    @Override
    public IDataRoot execute(Action action, RequestContext requestContext, HttpContext httpContext, Bundle processData, Request.Entity entity, CancellationSignal signal) throws ServerTransportException {
        if (Tankers.mInstance.isNetworkLoadingAllowed()) {
            try {
                return super.execute(action, requestContext, httpContext, processData, entity, signal);
            } catch (Exception e) {
                // A ServerTransportException is sent to Crashlytics only when its code is not 4
                // and StatisticHelper reports Crashlytics available. Unchecked exceptions are
                // rethrown without being recorded.
                if (StatisticHelper.isCrashlyticsAvailable() && e instanceof ServerTransportException && ((ServerTransportException) e).getCode() != 4) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                throw e;
            }
        } else {
            throw new ServerTransportException(2, "Internet connection blocked");
        }
    }

    /**
     * @param content входной поток ответа.
     * @param model модель которой принадлежит наш запрос.
     * @param requestContext внутрений информация для запроса. Контекст андроида, параметры и тп.
     * @param httpContext http настройки для запроса.
     */
    @Override
    protected IDataRoot getPostResponseFromStream(InputStream content, IModel model, RequestContext requestContext, HttpContext httpContext, String relativePath, boolean isSkipRootArray, boolean hasMetaData, Bundle entityExtra, Request.Entity entity, CancellationSignal signal) throws IllegalArgumentException, IOException {
        // Codes 1 to 7 parse the body through getValueFromStream, with null and 0 for its extra
        // arguments. Codes 10 and 11 ignore the body and return a JsonRoot with no value. Every
        // other code, including 0, 8 and 9, uses the base parsing.
        switch (ModelIziPrivate.sUriMatcher.match(entity.getUri())) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // значение читаем из потока сами
                return getValueFromStream(content, model, entity, null, relativePath, isSkipRootArray, hasMetaData, 0, null, signal);
            case 10:
            case 11:
                // возвращаем пустой корень
                return new JsonRoot(null, model);
            default:
                return super.getPostResponseFromStream(content, model, requestContext, httpContext, relativePath, isSkipRootArray, hasMetaData, entityExtra, entity, signal);
        }
    }

    @Override
    protected void addCustomHeaders(RequestContext requestContext, HttpContext httpContext, HttpURLConnection connection) {
        Context context = requestContext.getContext();
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        // Both stay null if the package lookup fails, and the User-Agent then carries empty
        // strings in their places.
        String versionName = null;
        String appName = null;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            versionName = info.versionName;
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            appName = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
            // Do nothing
        }

        // The expiry header is sent only together with a token and only when it is non-empty. With
        // no token, neither header is set.
        String token = httpContext.getOpenIDToken();
        String expiry = httpContext.getTokenExpirationTime();
        if (token != null) {
            connection.setRequestProperty("X-Auth-Token", token);
            if (!TextUtils.isEmpty(expiry)) {
                connection.setRequestProperty("X-AUTH-TOKEN-EXPIRES-IN", expiry);
            }
        }
        // For example, release 13, package com.example.app, version 2.0 and label App give a
        // User-Agent that starts with Android/13 com.example.app (2.0; App) and ends with the core
        // part holding the API version.
        connection.setRequestProperty("User-Agent", String.format("Android/%1$s %2$s (%3$s; %4$s) core (%5$s; API %6$s)",
                Build.VERSION.RELEASE,
                packageName,
                versionName == null ? "" : versionName,
                appName == null ? "" : appName,
                "1.2.7",
                httpContext.getApiVersion()));
        // Sent whether or not a token is present.
        connection.setRequestProperty("X-IZI-API-KEY", httpContext.getApiKey());
        // With API version 1 this yields application/izi-client-private-api-v1+json.
        connection.setRequestProperty("Accept", String.format("application/izi-client-private-api-v%s+json",  httpContext.getApiVersion()));
    }
}
