/*
 * Reads JSON responses for the request framework: GET bodies are streamed through JsonUtils into a
 * JsonRoot that carries the data, optional metadata and the content length, while POST bodies are
 * written as raw bytes and their replies read as data plus metadata. Either reading method returns
 * null when the CancellationSignal fires mid-read. Error bodies that are a flat JSON object are
 * turned into one text line. Every request gets headers that identify the app, the API key and the
 * API version.
 */
package org.tellevik.framework.tanker.base.server.json;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.tanker.HttpContext;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestContext;
import org.tellevik.framework.tanker.base.server.AHttpServerTransport;
import org.tellevik.framework.utils.JsonUtils;

import travel.opas.client.util.Log;

/**
 * HTTP transport that reads JSON responses.
 */

public class JsonHttpServerTransport extends AHttpServerTransport {
	
	private final static String LOG_TAG = JsonHttpServerTransport.class.getSimpleName();
	
	/**
	 * Returns the data object for GET from this request
	 *
	 * @param stream Input stream to get the data from
	 * @param dataModel DataModel used
	 * @param paramToUseIfArrayInsteadOfModel Initial JSON path used while reading, might be null
	 * @param isSkipRootArray If true and the result is an array, its first element is returned
	 * @param hasMetaData If true, data and metadata are read from the response
	 * @param contentLength Content length of the response
	 * @param headers header from connection
	 * @param signal CancelationSignal
	 * @return IDataRoot object, or null if reading was canceled
	 * @throws IOException
	 * @throws IllegalArgumentException 
	 */
	@Override
	protected IDataRoot getValueFromStream(InputStream stream, IModel dataModel, Request.Entity entity, Set<String> requestedFields, String paramToUseIfArrayInsteadOfModel,
			boolean isSkipRootArray, boolean hasMetaData, int contentLength,	Map<String, List<String>> headers, CancellationSignal signal) throws IOException, IllegalArgumentException {
		JsonElement metadata = null;
		JsonElement result = null;
		// Paths the entity asks to drop are passed to the reader, so they are filtered out while
		// streaming rather than removed afterwards.
		Set<String> deletedElements = entity.getPathsToExclude();
		if (stream != null) {
			JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
			try {
	            // The path starts from paramToUseIfArrayInsteadOfModel when one is given, and is
	            // empty otherwise.
	            StringBuilder jsonPath = new StringBuilder();
	            if (paramToUseIfArrayInsteadOfModel != null) {
	            	jsonPath.append(paramToUseIfArrayInsteadOfModel);
	            }
				JsonElement rootNode;
				if (hasMetaData) {
					Pair<JsonElement, JsonElement> pair = JsonUtils.readDataAndMetadata(reader, jsonPath, dataModel, requestedFields, deletedElements, signal, true);
					// A canceled read returns null instead of a pair.
					if (pair == null) {
						Log.d(LOG_TAG, "Canceled: entity=%s", entity.toString());
						return null;
					}
					rootNode = pair.first;
					metadata = pair.second;
				} else {
					rootNode = JsonUtils.readElement(reader, jsonPath, dataModel, requestedFields, deletedElements, signal, true);
					// readElement signals cancellation only through the signal, not through its
					// return value, so the signal is checked after reading.
					if (signal.isCanceled()) {
						Log.d(LOG_TAG, "Canceled: entity=%s", entity.toString());
						return null;
					}
				}
				// A null root leaves result null, but a JsonRoot is still built and returned
				// below.
				if (rootNode != null) {
					// With isSkipRootArray, an array response is reduced to its first element. An
					// empty array gives a null result.
					if (isSkipRootArray && rootNode.isJsonArray()) {
						result = rootNode.getAsJsonArray().size() > 0 ? rootNode.getAsJsonArray().get(0) : null;
					} else {
						result = rootNode;
					}
				}
			} finally {
				reader.close();
			}
		}
		// With a null stream, both result and metadata stay null, yet the root still carries the
		// content length.
		JsonRoot resultRoot = new JsonRoot(result, dataModel);
		resultRoot.addMetadata(metadata);
		resultRoot.addContentLengthMetadata(contentLength);
		return resultRoot;
	}

	@Override
	protected String extractErrorMessage(InputStream stream) {
		// Flattens a top-level object into space-separated key:value pairs. For example,
		// {"code":"404","error":"missing"} gives "code:404 error:missing". A body that is not an
		// object gives an empty string.
		StringBuilder message = new StringBuilder();
		if (stream != null) {
			JsonReader reader = null;
			try {
				reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
				if (reader.peek() == JsonToken.BEGIN_OBJECT) {
					reader.beginObject();
					while (reader.hasNext()) {
						String key = reader.nextName();
						String value = reader.nextString();
						if (key != null && value != null) {
							if (message.length() > 0) {
								message.append(' ');
							}
							message.append(key).append(":").append(value);
						}
					}
					reader.endObject();
				}
			} catch (Exception e) {
				// A value that cannot be read as a string, or malformed JSON, ends parsing here.
				// The pairs already appended are kept and returned.
				Log.w(LOG_TAG, e);
			} finally {
				if (reader != null) {
					try {
						// Closing can fail after the message is already complete, so the failure
						// is ignored.
						reader.close();
					} catch (IOException ex) {
						// Do nothing all data read
					}
				}
			}
		}
		return message.toString();
	}	

	@Override
	protected void addCustomHeaders(RequestContext requestContext, HttpContext httpContext, HttpURLConnection connection) {
		String versionName = null;
		String labelName = null;
		final Context context = requestContext.getContext();
		final PackageManager pm = context.getPackageManager();
		final String packageName = context.getPackageName();
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			versionName = pi.versionName;
			labelName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// Ignore if no label or version name available
		}
		// Produces, for example, "Android/<release> <package> (<version>; <label>) core (1.2.7;
		// API <apiVersion>)". A version or label that could not be looked up becomes an empty
		// string rather than "null".
		connection.setRequestProperty("User-Agent",  String.format("Android/%1$s %2$s (%3$s; %4$s) core (%5$s; API %6$s)", 
				Build.VERSION.RELEASE, packageName, versionName == null ? "" : versionName, labelName == null ? "" : labelName, "1.2.7", httpContext.getApiVersion()));

		connection.setRequestProperty("X-IZI-API-KEY", httpContext.getApiKey());
		// The password header is sent only when the request carries an access code.
		if (requestContext.getAccessCode() != null) {
			connection.setRequestProperty("X-IZI-API-PASSWORD", requestContext.getAccessCode());
		}
		// The media type embeds the API version, so a version of 1.5 yields
		// application/izi-api-v1.5+json.
		connection.setRequestProperty("Accept", String.format("application/izi-api-v%s+json", httpContext.getApiVersion()));
	}

	
	@Override
	protected void postData(OutputStream outputStream, String postString, RequestContext reqContext, HttpContext httpContext,
			Bundle params, Request.Entity entity, CancellationSignal signal) throws IOException {
		// The body is encoded with the platform default charset and written whole, with no check
		// of the cancellation signal.
		byte[] bytes = postString.getBytes();
		outputStream.write(bytes);
	}

	@Override
	protected IDataRoot getPostResponseFromStream(InputStream stream, IModel dataModel, RequestContext requestContext,
			HttpContext httpContext, String paramToUseIfArrayInsteadOfModel, boolean isSkipRootArray, boolean hasMetaData,
			Bundle entityExtra,	Request.Entity entity, CancellationSignal signal) throws IllegalArgumentException, IOException {
		JsonElement metadata = null;
		JsonElement result = null;
		if (stream != null) {
			JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
			try {
				// POST replies are always read as data plus metadata, starting from an empty path
				// and with no requested-field or exclusion filters. A null pair means the read was
				// canceled.
				Pair<JsonElement, JsonElement> pair = JsonUtils.readDataAndMetadata(reader, new StringBuilder(), dataModel, null, null, signal, true);
				if (pair == null) {
					Log.d(LOG_TAG, "Canceled: entity=%s", entity.toString());
					return null;
				}
				result = pair.first;
				metadata = pair.second;
			} finally {
				reader.close();
			}
		}
		// Unlike GET results, POST results carry no content-length metadata.
		JsonRoot resultRoot = new JsonRoot(result, dataModel);
		resultRoot.addMetadata(metadata);
		return resultRoot;
	}
	
	/**
	 * Requests from this transport are never traffic-tagged.
	 */
	@Override
	protected boolean shouldTagTraffic() {
		return false;
	}
	
	/**
	 * Every request URL is built with the https scheme.
	 */
	@Override
	protected String getUrlSchemeForRequest(Request.Entity entity) {
		return "https";
	}
	
	/**
	 * Responses are never served from or stored in a cache.
	 */
	@Override
	protected boolean isCacheEnabled(Request.Entity entity) {
		return false;
	}

	/**
	 * The transport holds no resources of its own, so termination has nothing to release.
	 */
	public void terminate() {
		// Do nothing
	}

}
