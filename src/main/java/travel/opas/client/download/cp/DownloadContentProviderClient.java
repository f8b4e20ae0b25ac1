/*
 * Gives the app one client for the download content provider, looked up through the authority that
 * DownloadContentProvider reports for the context. Every call rewrites the caller's content Uri
 * into a provider Uri through the DownloadContentProvider helpers and then calls the held
 * ContentProviderClient. query turns result rows into a JsonRoot through the model that matches
 * each row's scheme, and sends image Uris to queryImage. queryImage can read the image etag from
 * the JSON row, decode the image file into a Bitmap, or do both. After release the client field is
 * null, and every other method dereferences it without a check, so release must be the last call.
 */
package travel.opas.client.download.cp;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.android.volley.toolbox.ByteArrayPool;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.base.media.ImageRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.utils.BitmapUtils;
import org.tellevik.framework.utils.UriUtils;

import travel.opas.client.util.Log;

public class DownloadContentProviderClient {
	private final static String LOG_TAG = DownloadContentProviderClient.class.getSimpleName();
	/**
	 * This pool is static, so all instances share it, and every bitmap decode in queryImage gets
	 * it. Its size is 32 times the decoder's in-storage buffer size.
	 */
	private final static ByteArrayPool mByteArrayPool = new ByteArrayPool(
			BitmapUtils.DECODE_OPTIONS_IN_STORAGE_SIZE * 32);
	private String mAuthority;
	private ContentProviderClient mContentProviderClient;

	public DownloadContentProviderClient(final Context context) {
		mAuthority = DownloadContentProvider.getAuthority(context);
		// acquireContentProviderClient returns null when no provider is registered for the
		// authority, so the constructor fails at once instead of failing later on each call.
		mContentProviderClient = context.getContentResolver().acquireContentProviderClient(mAuthority);
		if (mContentProviderClient == null) {
			throw new RuntimeException("Content provider client cannot be acquired for the authority " + mAuthority);
		}
	}

	/**
	 * Queries the provider's init Uri so that it runs its init handling; no data is read from the
	 * result.
	 */
	public void init() throws RemoteException {
		Uri uri = DownloadContentProvider.getInitUri(mAuthority);
		mContentProviderClient.query(uri, null, null, null, null);
	}

	/**
	 * Returns the anchor_uri of each root row with status 0, or with status 0, 3 or 4 when
	 * everything is true. If no row matches, it returns null, not an empty array.
	 */
	public Uri[] getRootItemsWithLanguage(boolean everything) throws RemoteException {
		Uri uri = DownloadContentProvider.getRootDirUri(mAuthority);

		final String selection;
		final String[] selectionArguments;
		if (everything) {
			selection = "status = ? OR status = ? OR status = ?";
			selectionArguments = new String[] { Integer.toString(0), Integer.toString(3), Integer.toString(4) };
		} else {
			selection = "status = ?";
			selectionArguments = new String[] { Integer.toString(0) };
		}

		Cursor cursor = null;
		Uri[] result = null;
		try {
			cursor = mContentProviderClient.query(uri, null, selection, selectionArguments, null);
			if (cursor != null && cursor.moveToFirst()) {
				// The array is sized from the row count, and the do-while fills one slot per row
				// starting from the first.
				result = new Uri[cursor.getCount()];
				final int columnIndex = cursor.getColumnIndex("anchor_uri");

				int i = 0;
				do {
					final String rootUri = cursor.getString(columnIndex);
					result[i++] = Uri.parse(rootUri);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public int update(final Uri contentUri, final ContentValues values) throws RemoteException {
		Uri uri = DownloadContentProvider.getContentUri(mAuthority, contentUri);
		return mContentProviderClient.update(uri, values, null, null);
	}

	public int update(final Uri contentUri, final ContentValues values, String where, String[] selectionArgs) throws RemoteException {
		Uri uri = DownloadContentProvider.getContentUri(mAuthority, contentUri);
		return mContentProviderClient.update(uri, values, where, selectionArgs);
	}

	/**
	 * Returns null when no row comes back, when the row's scheme has no model, or when the first
	 * json value is null or empty. The first row holds the content and a second row, if present,
	 * holds its metadata.
	 */
	public IDataRoot query(final Uri contentUri, final String where, final String[] selectionArgs) throws RemoteException,
			IOException {
		IDataRoot dataRoot = null;

		Models models = Models.mInstance;
		// The model registry must be initialized before findModel is called below.
		models.ensureInitialized();
		// match code 3 identifies an image request
		if (Model1_2.sUriMatcher.match(contentUri) == 3) {
			return queryImage(contentUri);
		} else {
			Uri uri = DownloadContentProvider.getContentUri(mAuthority, contentUri);

			Cursor cursor = null;
			JsonRoot jsonRoot = null;

			try {
				cursor = mContentProviderClient.query(uri, null, where, selectionArgs, null, new CancellationSignal());
				if (cursor != null && cursor.moveToFirst()) {
					JsonElement jsonElement = null;
					JsonObject meta = null;

					String modelScheme = cursor.getString(cursor.getColumnIndex("scheme"));

					IModel model = models.findModel(modelScheme);
					if (model == null) {
						Log.e(LOG_TAG, "Model with the scheme %s not found", modelScheme);
					} else {
						String jsonString = cursor.getString(cursor.getColumnIndex("json"));
						if (jsonString != null && jsonString.length() > 0) {

							JsonParser parser = new JsonParser();
							jsonElement = parser.parse(jsonString);
							// the optional second row holds the metadata object
							if (cursor.moveToNext()) {
								jsonString = cursor.getString(cursor.getColumnIndex("json"));
								if (jsonString != null && jsonString.length() > 0) {
									meta = parser.parse(jsonString).getAsJsonObject();
								}
							}
						} else {
							Log.e(LOG_TAG, "Content provider query failed, the JSON answer string null or empty");
						}

						// When meta is null, the JsonRoot is built without metadata.
						if (jsonElement != null) {
							jsonRoot = (meta != null) ? new JsonRoot(jsonElement, meta, model) : new JsonRoot(
									jsonElement, model);
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			dataRoot = jsonRoot;
		}

		return dataRoot;
	}

	/**
	 * The path_include query parameter chooses the parts to load: "etag" loads the etag and file
	 * Uri from the JSON row, and "data" decodes the bitmap. If the parameter is absent, both parts
	 * are loaded. For example, path_include=data skips the JSON query, so the returned ImageRoot
	 * has a null etag and a null file Uri.
	 */
	private IDataRoot queryImage(final Uri contentUri) throws RemoteException, IOException {
		final String includedPath = contentUri.getQueryParameter("path_include");
		Set<String> parseSet = null;
		if (includedPath != null) {
			parseSet = UriUtils.getPathsFromString(contentUri
					.getQueryParameter("path_include"), true);
		}

		final boolean needEtag =  parseSet != null ?  parseSet.contains("etag") : true;
		final boolean needData =  parseSet != null ? parseSet.contains("data") : true;

		if (!needEtag && !needData) {
			Log.e(LOG_TAG, "Request to get image without any path defined");
			return null;
		}

		Models models = Models.mInstance;

		String imageEtag = null;
		String imageFileUri = null;
		Bitmap bitmap = null;
		if (needEtag) {
			Uri uri = DownloadContentProvider.getContentUri(mAuthority, contentUri);
			Cursor cursor = null;
			try {
				cursor = mContentProviderClient.query(uri, null, null, null, null, new CancellationSignal());
				if (cursor != null && cursor.moveToFirst()) {
					JsonElement jsonElement = null;

					String modelScheme = cursor.getString(cursor.getColumnIndex("scheme"));
					IModel model = models.findModel(modelScheme);
					if (model == null) {
						Log.e(LOG_TAG, "Model with the scheme %s not found", modelScheme);
					} else {
						String jsonString = cursor.getString(cursor.getColumnIndex("json"));
						if (jsonString != null && jsonString.length() > 0) {
							JsonParser parser = new JsonParser();
							jsonElement = parser.parse(jsonString);
						} else {
							Log.e(LOG_TAG, "Content provider query failed, the JSON answer string null or empty");
						}

						if (jsonElement != null) {
							// The etag and file Uri are taken only when the row's model scheme
							// equals the request Uri's scheme, because the model is then cast to
							// Model1_2.
							if (model.getScheme().equals(contentUri.getScheme())) {
								imageEtag = ((Model1_2) model).getMediaEtag(jsonElement);
								imageFileUri = ((Model1_2) model).getMediaFileUri(jsonElement);
							} else {
								Log.e(LOG_TAG, "Cannot extract image etag, unsupported model %s", contentUri.getScheme());
							}
						}
					}
				} else {
					// If there is no JSON row, the method returns null before any decode, even
					// when data was also requested.
					return null;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		if (needData) {
			Uri uri = DownloadContentProvider.getContentUri(mAuthority, contentUri);
			ParcelFileDescriptor pfd = null;
			BufferedInputStream is = null;

			try {
				// Opens the image file read-only, and the bitmap is decoded straight from the
				// descriptor.
				pfd = mContentProviderClient.openFile(uri, "r");
				if (pfd != null) {
					is = new BufferedInputStream(new FileInputStream(pfd.getFileDescriptor()));

					Model1_2 model = models.getModel(Model1_2.class);
					int reqWidth = 0;
					int reqHeight = 0;
					int radius = 0;
					// The requested size is used only for Model1_2 Uris that carry both width and
					// height. In every other case 0 and 0 are passed to the decoder. A non-numeric
					// value makes Integer.valueOf throw NumberFormatException.
					if (model.getScheme().equals(contentUri.getScheme())
							&& contentUri.getQueryParameterNames().contains("width")
							&& contentUri.getQueryParameterNames().contains("height")) {
						reqWidth = Integer.valueOf(contentUri.getQueryParameter("width"));
						reqHeight = Integer.valueOf(contentUri.getQueryParameter("height"));
						final String cornerRadius = contentUri.getQueryParameter("corner_radius");
						radius = cornerRadius != null ? Integer.valueOf(cornerRadius) : 0;
					}
					// A corner radius above 0 selects the rounded-corner decode, and a missing
					// corner_radius counts as 0.
					if (radius > 0) {
						bitmap = BitmapUtils.decodeFromFile(pfd.getFileDescriptor(), reqWidth, reqHeight, radius,
								contentUri.toString(), mByteArrayPool);
					} else {
						bitmap = BitmapUtils.decodeFromFile(pfd.getFileDescriptor(), reqWidth, reqHeight,
								contentUri.toString(), mByteArrayPool);
					}
				} else {
					if (needEtag) {
						Log.e(LOG_TAG, "Image ETAG received but the file descriptor is null, uri=" + contentUri + " fileUri=" + imageFileUri);
					}
					// With no file descriptor the method returns null, even when an etag was
					// already found.
					return null;
				}
			} finally {
				// Close errors are ignored, so they cannot replace the result or an exception
				// already thrown.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (pfd != null) {
					try {
						pfd.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// bitmap stays null when data was not requested. The ImageRoot's model is looked up by the
		// request Uri's scheme.
		ImageRoot imageRoot = new ImageRoot(bitmap, imageEtag, models.findModel(contentUri.getScheme()));
		imageRoot.setFileUri(imageFileUri);
		return imageRoot;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor queryMapTile(final Uri contentUri) throws RemoteException {
		Uri uri = DownloadContentProvider.getContentUri(mAuthority, contentUri);
		return mContentProviderClient.query(uri, null, null, null, null, null);
	}

	public Cursor queryMapMetadata(final Uri contentUri) throws RemoteException {
		Uri uri = DownloadContentProvider.getContentUri(mAuthority, contentUri);
		return mContentProviderClient.query(uri, null, null, null, null, null);
	}

	/**
	 * The insert is triggered by querying the provider's insert Uri, and the cancellation signal
	 * can stop it. The cursor is closed at once because no rows are read from it.
	 */
	public void insert(final Uri contentUri, CancellationSignal cancellation) throws RuntimeException, RemoteException {
		Uri uri = DownloadContentProvider.getContentInsertUri(mAuthority, contentUri);
		Cursor cursor = mContentProviderClient.query(uri, null, null, null, null, cancellation);
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Stores the data's JSON, serialised by Gson, under the "json" column. When data is null, an
	 * empty ContentValues is inserted.
	 */
	public Uri insert(final Uri uri, final IDataRoot data) throws RemoteException {
		final Uri dbUri = DownloadContentProvider.getContentUri(mAuthority, uri);

		final ContentValues values = new ContentValues();
		if (data != null) {
			final Gson gson = new GsonBuilder().create();
			values.put("json", gson.toJson(data.getData(JsonElement.class)));
		}

		return mContentProviderClient.insert(dbUri, values);
	}

	public int delete(final Uri uri, final String where, final String[] selectionArgs) throws RemoteException {
		final Uri dbUri = DownloadContentProvider.getContentUri(mAuthority, uri);
		return mContentProviderClient.delete(dbUri, where, selectionArgs);
	}

	/**
	 * Safe to call again: the field is set to null after the first release, so a later call does
	 * nothing.
	 */
	public void release() {
		if (mContentProviderClient != null) {
			mContentProviderClient.release();
			mContentProviderClient = null;
		}
	}
}
