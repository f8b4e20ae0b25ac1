package org.tellevik.framework.tanker.base.server.file;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.base.file.FileRoot;
import org.tellevik.framework.tanker.HttpContext;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestContext;
import org.tellevik.framework.tanker.base.server.AHttpServerTransport;

import travel.opas.client.util.Log;

/**
 * HTTP transport that stores the response body in a file.
 */


public class FileHttpServerTransport extends AHttpServerTransport {
	
	private final static String LOG_TAG = FileHttpServerTransport.class.getSimpleName();	
	
	/**
	 * byte array pool for read and write
	 */
	private static ByteArrayPool mByteArrayPool = new ByteArrayPool(500 * 1024);

	/**
	 * Writes the response stream to the entity's file and returns a root describing that file.
	 *
	 * @param stream Input stream to get the data from
	 * @param dataModel DataModel used
	 * @param entity Entity providing the target file and receiving progress notifications
	 * @param contentLength Expected content length of the response
	 * @param headers header from connection
	 * @param signal CancelationSignal
	 * @return IDataRoot object, or null if the download was canceled
	 * @throws IOException
	 * @throws IllegalArgumentException 
	 */
	@Override
	protected IDataRoot getValueFromStream(InputStream stream, IModel dataModel, Request.Entity entity, Set<String> requestedFields, String paramToUseIfArrayInsteadOfModel, 
			boolean isSkipRootArray, boolean hasMetaData, final int contentLength, Map<String, List<String>> headers, CancellationSignal signal) throws IOException, IllegalArgumentException {
		File file = entity.getPathToStore();
		Log.d(LOG_TAG, "Store request result in file %s, length=%s, entity=%s", file.toString(), Integer.toString(contentLength), entity.toString());
		// A null stream writes nothing, but a root for the file is still returned.
		if (stream != null) {
			RandomAccessFile out = null;
			long existingLength = 0;
			byte[] buffer = null;
			try {
	            out = new RandomAccessFile(file, "rw");
	            if (entity.getAllowDownloadContinue()) {
	            	existingLength = file.length();
	            } else {
	            	out.setLength(0);
	            }
	            long totalLength = 0;
	            // RandomAccessFile in "rw" mode keeps the existing bytes. Seeking to the end makes
	            // this request append to a partial download instead of overwriting it from offset
	            // 0.
	            if (existingLength > 0) {
	            	out.seek(existingLength);
	            }
	            int len;
	            boolean firstRead = true;
	           	// The pool may hand out an array larger than 51200 bytes, and reads use its full
	           	// length. The buffer goes back to the pool in finally.
	           	buffer = mByteArrayPool.getBuf(51200);
	            while ((len = stream.read(buffer)) != -1) { 
	            	// Check if download was cancelled
					if (signal.isCanceled()) {
						Log.d(LOG_TAG, "Canceled: entity=%s", entity.toString());
						// A canceled download keeps what was written so far. The file is closed in
						// finally but not deleted.
						return null;
					}
	                out.write(buffer, 0, len);
	                totalLength += len;
	                if (firstRead) {
		    			firstRead = false;
		    			// The first chunk also accounts for the part already stored on disk
		    			len += existingLength;
	                }
	                // Progress covers the whole file. With 300 KB on disk and contentLength 700 KB, the
	                // total is 1000 KB, and a first 50 KB chunk reports 350 KB done and a 350 KB
	                // increment.
	                entity.notifyProgress(existingLength + contentLength, existingLength + totalLength, len);
	            }
	        } catch (IOException e) {
	        	// A partial file is kept only when continuation is allowed, so getRangeValue can
	        	// resume from its length. Otherwise the next attempt starts from an empty file.
	        	if (!entity.getAllowDownloadContinue()) {
	        		file.delete();
	        	}
	        	throw e;
	        } finally {
	        	if (out != null) {
	        		out.close();
	        	}
			    if (buffer != null) {
			    	mByteArrayPool.returnBuf(buffer);
			    }
			}
		}
		String eTag = null;
		List<String> eTagList = headers.get("Etag");
		// Only the first ETag value is kept. Without the header the root gets a null ETag.
		if (eTagList != null && eTagList.size() > 0) {
			eTag = eTagList.get(0);
		}
		FileRoot result = new FileRoot(file, eTag, dataModel);
		// When a download resumed, this is the length of the response, not the size of the file.
		result.setContentLengthMetadata(contentLength);
		return result;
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
			// Ignore if no label available
		}
		// A missing version name or label leaves its slot empty rather than printing null.
		connection.setRequestProperty("User-Agent",  String.format("Android/%1$s %2$s (%3$s; %4$s) core (%5$s; API %6$s)", 
				Build.VERSION.RELEASE, packageName, versionName == null ? "" : versionName, labelName == null ? "" : labelName, "1.2.7", httpContext.getApiVersion()));

		connection.setRequestProperty("X-IZI-API-KEY", httpContext.getApiKey());
		if (requestContext.getAccessCode() != null) {
			connection.setRequestProperty("X-IZI-API-PASSWORD", requestContext.getAccessCode());
		}
		connection.setRequestProperty("Accept", String.format("application/izi-api-v%s+json", httpContext.getApiVersion()));
	}

	/**
	 * Resumes from the stored length only when continuation is allowed and the file is non-empty.
	 * An empty file is deleted and the base class range is used.
	 */
	@Override
	protected long getRangeValue(Request.Entity entity) {
		File file = entity.getPathToStore();
		if (file.exists() && entity.getAllowDownloadContinue()) {
			long length = file.length();
			if (length > 0) {
				return length;
			} else {
				file.delete();
			}
		}
		return super.getRangeValue(entity);
	}
	
	@Override
	protected void postData(OutputStream outputStream, String postBody, RequestContext reqContext, HttpContext httpContext,
			Bundle params, Request.Entity entity, CancellationSignal signal) {
		// This transport only downloads, so posting is rejected.
		throw new UnsupportedOperationException();
	}

	@Override
	protected IDataRoot getPostResponseFromStream(InputStream stream, IModel dataModel, RequestContext requestContext,
			HttpContext httpContext, String paramToUseIfArrayInsteadOfModel, boolean isSkipRootArray, boolean hasMetaData,
			Bundle entityExtra, Request.Entity entity,	CancellationSignal signal) throws IllegalArgumentException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected int getTrafficTag(Request.Entity entity) {
		return 0x4000;
	}			

	@Override
	protected boolean shouldTagTraffic() {
		return false;
	}

	@Override
	protected String getUrlSchemeForRequest(Request.Entity entity) {
		return "https";
	}

	@Override
	protected boolean isCacheEnabled(Request.Entity entity) {
		return false;
	}
}
