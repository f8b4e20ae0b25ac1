/*
 * Decodes HTTP response bodies into bitmaps and wraps them in an ImageRoot for a transport that
 * only reads images. getValueFromStream takes the target width and height from the entity URI's
 * query, decodes through a byte array pool shared by every instance, and keeps the first ETag
 * value and the content length on the result. The posting hooks throw, traffic tagging is switched
 * off, caching is on for every entity, and each request uses the http scheme.
 */
package org.tellevik.framework.tanker.media.server;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.base.media.ImageRoot;
import org.tellevik.framework.tanker.HttpContext;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestContext;
import org.tellevik.framework.tanker.base.server.AHttpServerTransport;
import org.tellevik.framework.utils.BitmapUtils;

public class ImageHttpServerTransport extends AHttpServerTransport {
    /**
     * Static, so one pool serves every instance of this transport; its size is 32 times the decode
     * storage size constant.
     */
    private static ByteArrayPool mByteArrayPool = new ByteArrayPool(BitmapUtils.DECODE_OPTIONS_IN_STORAGE_SIZE * 32);

    @Override
    protected IDataRoot getValueFromStream(InputStream inputStream, IModel model,
                                           Request.Entity entity,
                                           Set<String> pathsToInclude,
                                           String relativePath,
                                           boolean isSkipRootArray,
                                           boolean hasMetaData,
                                           int contentLength,
                                           Map<String, List<String>> headerFields,
                                           CancellationSignal cancellationSignal)
            throws IOException, IllegalArgumentException {
        Uri uri = entity.getUri();
        // A null stream skips decoding and yields an ImageRoot holding a null bitmap. Otherwise
        // the width and height query parameters must be present and numeric: Integer.valueOf on a
        // missing or non-numeric value throws NumberFormatException, an IllegalArgumentException,
        // which leaves this method.
        Bitmap bitmap = inputStream != null
                ? BitmapUtils.decodeFromNetworkStream(inputStream,
                contentLength,
                Integer.valueOf(uri.getQueryParameter("width")),
                Integer.valueOf(uri.getQueryParameter("height")),
                uri.toString(),
                mByteArrayPool,
                entity.getTempDir()
        ) : null;
        // Only the first value under the exact key "Etag" is kept; a missing key or an empty list
        // gives a null tag.
        List<String> eTagField = headerFields.get("Etag");
        String eTagValue = eTagField != null && eTagField.size() > 0 ? eTagField.get(0) : null;
        ImageRoot newImageRoot = new ImageRoot(bitmap, eTagValue, model);
        // Records the length the caller passed in, whether or not a bitmap was decoded.
        newImageRoot.setContentLengthMetadata(contentLength);
        return newImageRoot;
    }

    @Override
    protected void postData(OutputStream output, String postBody,
                            RequestContext requestContext,
                            HttpContext httpContext,
                            Bundle entityExtra,
                            Request.Entity entity,
                            CancellationSignal cancellationSignal) {
        // This transport cannot send request bodies; any post reaching it fails.
        throw new UnsupportedOperationException();
    }

    @Override
    protected IDataRoot getPostResponseFromStream(InputStream input,
                                                  IModel model,
                                                  RequestContext requestContext,
                                                  HttpContext httpContext,
                                                  String relativePath,
                                                  boolean isSkipRootArray,
                                                  boolean hasMetaData,
                                                  Bundle entityExtra,
                                                  Request.Entity entity,
                                                  CancellationSignal cancellationSignal) throws
            IllegalArgumentException, IOException {
        // No post response can be parsed because posting is never supported.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean shouldTagTraffic() {
        // Reports that this transport's traffic should not be tagged.
        return false;
    }

    @Override
    protected int getTrafficTag(Request.Entity entity) {
        // Returns the same fixed tag for every entity, ignoring the argument.
        return 20480;
    }

    @Override
    protected boolean isCacheEnabled(Request.Entity entity) {
        // Every entity is cacheable, with no per-request check.
        return true;
    }

    @Override
    protected String getUrlSchemeForRequest(Request.Entity entity) {
        // The scheme is always plain http, whatever the entity.
        return "http";
    }

    /**
     * No extra headers are set on the connection.
     */
    @Override
    protected void addCustomHeaders(RequestContext context, HttpContext httpContext, HttpURLConnection connection) {

    }

    /**
     * Releases nothing; the static byte pool outlives the call.
     */
    public void terminate() {

    }
}
