/*
 * Reads a single primitive value from an HTTP response. getValueFromStream reads the whole body as
 * text, parses it according to the type chosen at construction, and wraps it in a PrimitiveRoot
 * bound to the given model. Only reading is supported: posting data and parsing post responses
 * both throw UnsupportedOperationException. Requests use https with caching and traffic tagging
 * off, and addCustomHeaders adds a user agent, the API key, an optional access-code password and
 * an Accept header that carries the API version.
 */
package org.tellevik.framework.tanker.base.server.primitive;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.io.BufferedReader;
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
import org.tellevik.core2.base.primitive.PrimitiveRoot;
import org.tellevik.framework.tanker.HttpContext;
import org.tellevik.framework.tanker.Request.Entity;
import org.tellevik.framework.tanker.RequestContext;
import org.tellevik.framework.tanker.base.server.AHttpServerTransport;

public class PrimitiveHttpServerTransport extends AHttpServerTransport {

	/**
	 * INTEGER is the only constant, so the default branch in getValueFromStream is reached only if
	 * a constant is added without a matching case.
	 */
	public enum Types {
		INTEGER,
	}
	
	/**
	 * Fixed at construction; it selects the parsing branch in getValueFromStream for every
	 * response this transport reads.
	 */
	private final Types mType;
	
	public PrimitiveHttpServerTransport(Types type) {
		this.mType = type;
	}

	public void terminate() {
		// nothing
	}

	@Override
	protected void postData(OutputStream outputStream, String json, RequestContext context, HttpContext httpContext, Bundle extra, Entity entity, CancellationSignal cancellationSignal) {
		// Sending a body is not supported by this transport, so any request that posts data
		// through it fails here.
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected IDataRoot getValueFromStream(InputStream input, IModel model, Entity entity, Set<String> pathsToInclude, String relativePath, boolean isSkipRootArray, boolean hasMetaData, int contentLength, Map<String, List<String>> headerFields, CancellationSignal cancellationSignal) throws IOException, IllegalArgumentException {
		IDataRoot result = null;
		switch(mType){
		case INTEGER:
			// When there is no input stream, the result wraps 0 instead of failing.
			Integer value = 0;
			if (input != null){
				// Lines are joined without separators, so a body of "12\n3" parses as 123. An
				// empty body or one with surrounding spaces makes parseInt throw
				// NumberFormatException, which is an IllegalArgumentException and so fits the
				// declared throws clause.
				value = Integer.parseInt(getStringFromInputStream(input));
			}
			result = new PrimitiveRoot(model, value);
			break;
		default:
			throw new IllegalArgumentException();
		}
		return result;
	}

	@Override
	protected IDataRoot getPostResponseFromStream(InputStream input, IModel model, RequestContext context, HttpContext httpContext, String relativePath, boolean isSkipRootArray, boolean hasMetaData, Bundle extra, Entity entity, CancellationSignal cancellationSignal)
			throws IllegalArgumentException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean shouldTagTraffic() {
		return false;
	}

	@Override
	protected String getUrlSchemeForRequest(Entity entity) {
		return "https";
	}

	@Override
	protected boolean isCacheEnabled(Entity entity) {
		return false;
	}

	@Override
	protected void addCustomHeaders(RequestContext requestContext, HttpContext httpContext, HttpURLConnection httpURLConnection) {
		// The application Context from the request is used only to look up package information for
		// the user agent.
		final Context applicationContext = requestContext.getContext();
		
		// Create a user agent
		final PackageManager pm = applicationContext.getPackageManager();
		final String packageName = applicationContext.getPackageName();
		String appVersionName = null;
		String appName = null;
		// If the package lookup fails, the version and label stay null and become empty strings in
		// the user agent.
		try {
			appVersionName = pm.getPackageInfo(packageName, 0).versionName;
			appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (final PackageManager.NameNotFoundException ignore) {}
		
		final String userAgent = String.format("Android/%1$s %2$s (%3$s; %4$s) core (%5$s; API %6$s)",
				Build.VERSION.RELEASE, // os version
				packageName, // application bundle id
				appVersionName != null ? appVersionName : "", // application version
				appName != null ? appName : "", // application name
				"1.2.7", // izi core version 
				httpContext.getApiVersion());
		
		// setup headers
		httpURLConnection.setRequestProperty("User-Agent", userAgent);
		httpURLConnection.setRequestProperty("X-IZI-API-KEY", httpContext.getApiKey());
		// The password header is set only when the request carries an access code.
		if (requestContext.getAccessCode() != null){
			httpURLConnection.setRequestProperty("X-IZI-API-PASSWORD", requestContext.getAccessCode());
		}
		// With an API version of "1.2", this sends "application/izi-api-v1.2+json".
		httpURLConnection.setRequestProperty("Accept", String.format("application/izi-api-v%s+json", httpContext.getApiVersion()));
	}
	
	/**
	 * Reads the entire stream with the platform default charset. On an IOException it logs the
	 * error and returns what it has read so far. Closing the reader in finally also closes the
	 * wrapped stream.
	 */
	private static String getStringFromInputStream(InputStream input) {

		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {

			br = new BufferedReader(new InputStreamReader(input));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}

		return sb.toString();

	}

}
