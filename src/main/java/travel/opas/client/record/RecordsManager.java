/*
 * Stores bookmark or history records for content items through a download content provider client,
 * and tells registered listeners when the stored set changes. The RecordType given to the
 * constructor decides, in every method, which table URI is used and how rows are filtered. Writes
 * run on AsyncTask's thread pool. addRecord builds a JSON root for AddRecordAsyncTask, and the
 * remove methods turn id/language pairs into content URI strings for RemoveRecordAsyncTask. Each
 * task notifies listeners from onPostExecute only when a row changed. Reads run on the caller's
 * thread and return the query result, or null when the query throws.
 */
package travel.opas.client.record;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Pair;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.bookmark.ModelBookmark;
import org.tellevik.framework.model.bookmark.UrisModelBookmark;
import org.tellevik.framework.model.history.ModelHistory;
import org.tellevik.framework.model.history.UrisModelHistory;

import travel.opas.client.R;
import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.account.Authenticator;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.sync.ClientSyncService;
import travel.opas.client.sync.bookmark.BookmarkSyncTask;
import travel.opas.client.util.Log;

public abstract class RecordsManager {
	private static final String LOG_TAG = RecordsManager.class.getSimpleName();
	
	/**
	 * Listeners in registration order; addRecordsContentChangeListener keeps each one at most
	 * once.
	 */
	private List<RecordsChangeListener> mContentChangeListeners = new LinkedList<RecordsManager.RecordsChangeListener>();
	
	/**
	 * Any value other than BOOKMARK or HISTORY makes the public methods and the tasks throw
	 * IllegalArgumentException.
	 */
	private RecordType mType;
	
	protected RecordsManager(Context context, RecordType type) {
		mType = type;
	}
	
	/**
	 * id, parentId and imagesId become URIs under the default Model1_2 scheme and the "izi.travel"
	 * authority. parentId and imagesId may be null, and then null is stored for them. The insert
	 * happens later on a pool thread, so this method returns before the record exists.
	 */
	public void addRecord(Context context, String category, String id, String language, String parentId, String title, String contentProviderId, String imagesId, ILocation location) {
		Uri uriMTG = 		UrisModel1_2.getContentUri(Models.ensureModelDefault(Model1_2.class).getScheme(), "izi.travel", id, language);
		Uri uriMTGParent = 	(parentId != null)	?	UrisModel1_2.getContentUri(Models.ensureModelDefault(Model1_2.class).getScheme(), "izi.travel", parentId, language) : null;
		Uri uriImage = 		(imagesId != null) 	? 	UrisModel1_2.getImageUri(Models.ensureModelDefault(Model1_2.class).getScheme(), "izi.travel", contentProviderId, imagesId, 360, 480, 0, ".jpg", false) : null;

		IDataRoot newRoot = null;
		switch (mType) {
		case BOOKMARK: {
			ModelBookmark modelBookmark = Models.mInstance.getModel(ModelBookmark.class);
			// Bookmarks are created with status "added", which getAllRecords and getRecord filter
			// on, plus the current time; history records carry only the URIs and the title.
			JsonObject newRecordJsonObject = modelBookmark.createJsonRoot(uriMTG.toString(), (uriMTGParent != null ? uriMTGParent.toString() : null), title, category, location, (uriImage != null ? uriImage.toString() : null), "added", System.currentTimeMillis(), true, null);
			newRoot = new JsonRoot(newRecordJsonObject, modelBookmark);
			break;
		}
		case HISTORY: {
			ModelHistory modelHistory = Models.mInstance.getModel(ModelHistory.class);
			JsonObject newRecordJsonObject = modelHistory.createJsonRoot(uriMTG.toString(), (uriMTGParent != null ? uriMTGParent.toString() : null), title, (uriImage != null ? uriImage.toString() : null));
			newRoot = new JsonRoot(newRecordJsonObject, modelHistory);

			break;
		}
		default: {
			throw new IllegalArgumentException();
		}
		}
		new AddRecordAsyncTask(context, newRoot).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void removeRecord(Context context, String mtgId, String language) {
		ArrayList<Pair<String, String>> uris = new ArrayList<>(1);
		uris.add(new Pair<>(mtgId, language));
		removeRecords(context, uris);
	}
	
	/**
	 * Each (id, language) pair becomes the same content URI string that addRecord stored, so rows
	 * match on uri; an empty list gives an empty array, and no task is started.
	 */
	public void removeRecords(Context context, List<Pair<String, String>> idAndLanguage) {
		String[] stringUris = new String[idAndLanguage.size()];
		for (int i = 0; i < idAndLanguage.size(); i++) {
			stringUris[i] = UrisModel1_2.getContentUri(Models.ensureModelDefault(Model1_2.class).getScheme(), "izi.travel", idAndLanguage.get(i).first, idAndLanguage.get(i).second).toString();
		}
		removeRecords(context, stringUris);
	}
	
	public void removeRecords(Context context, String[] uris) {
		// Only an empty array returns early; a null array passes through, and null means every row
		// of this type, as removeAllRecords relies on.
		if (uris != null && uris.length == 0) {
			return;
		}
		new RemoveRecordAsyncTask(context, uris).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void removeAllRecords(Context context) {
		new RemoveRecordAsyncTask(context, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void addRecordsContentChangeListener(RecordsChangeListener mtgRecordsChangeListener) {
		if (!mContentChangeListeners.contains(mtgRecordsChangeListener)) {
			mContentChangeListeners.add(mtgRecordsChangeListener);
		}
	}
	
	public void removeRecordsContentChangeListener(RecordsChangeListener mtgRecordsChangeListener) {
		mContentChangeListeners.remove(mtgRecordsChangeListener);
	}
	
	/**
	 * Bookmarks are limited to status "added", so rows marked "removed" while they wait for a sync
	 * stay hidden; history returns every row. SQLite, remote and I/O failures are logged and give
	 * null, and finally releases the client in every case, including when an unknown type throws.
	 */
	public IDataRoot getAllRecords(Context context) {
		IDataRoot root = null;
		DownloadContentProviderClient dcpClient = new DownloadContentProviderClient(context);
		try {
			switch (mType) {
			case BOOKMARK: {
				String selection = "status = ?";
				String[] selectionArgs = {"added"};
				root = dcpClient.query(UrisModelBookmark.getBookmarkUri(), selection, selectionArgs);
				break;
			}
			case HISTORY: {
				root = dcpClient.query(UrisModelHistory.getHistoryUri(), null, null);
				break;
			}
			default: {
				throw new IllegalArgumentException();
			}
			}
		} catch (SQLiteException e) {
			Log.e(LOG_TAG, e);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, e);
		} catch (IOException e) {
			Log.e(LOG_TAG, e);
		} finally {
			dcpClient.release();
		}
		
		return root;
	}
	
	/**
	 * Builds the same content URI as addRecord and matches it exactly. Bookmarks must also have
	 * status "added", so a bookmark marked removed but not yet synced is reported as absent.
	 */
	public IDataRoot getRecord(Context context, String mtgId, String language) {
		Uri queriedUri = UrisModel1_2.getContentUri(Models.ensureModelDefault(Model1_2.class).getScheme(), "izi.travel", mtgId, language);
		switch (mType) {
		case BOOKMARK: {
			DownloadContentProviderClient dcpClient = new DownloadContentProviderClient(context);
			try {
				String selection = "uri = ? AND status = ?";
				String[] selectionArgs = {queriedUri.toString(), "added"};
				return dcpClient.query(UrisModelBookmark.getBookmarkUri(), selection, selectionArgs);
			} catch (SQLiteException e) {
				Log.e(LOG_TAG, e);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, e);
			} catch (IOException e) {
				Log.e(LOG_TAG, e);
			} finally {
				dcpClient.release();
			}
			break;
		}
		case HISTORY: {
			DownloadContentProviderClient dcpClient = new DownloadContentProviderClient(context);
			try {
				String selection = "uri = ?";
				String[] selectionArgs = {queriedUri.toString()};
				return dcpClient.query(UrisModelHistory.getHistoryUri(), selection, selectionArgs);
			} catch (SQLiteException e) {
				Log.e(LOG_TAG, e);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, e);
			} catch (IOException e) {
				Log.e(LOG_TAG, e);
			} finally {
				dcpClient.release();
			}
			break;
		}
		default: {
			throw new IllegalArgumentException();
		}
		}
		
		return null;
	}
	
	/**
	 * Both tasks call this from onPostExecute, so listeners run on the main thread.
	 */
	protected void notifyContentChangeListeners() {
		for (RecordsChangeListener mtgRecordsChangeListener : mContentChangeListeners) {
			mtgRecordsChangeListener.onMTGRecordsChanged();
		}
	}
	
	/**
	 * mUris is used both to build the selection and as its arguments; null leaves the selection
	 * null, which matches every row of the type.
	 */
	private class RemoveRecordAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private final Context mContext;
		private final String[] mUris;

		public RemoveRecordAsyncTask(Context context, String[] uris) {
			mContext = context;
			mUris = uris;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean isChanged = false;
			DownloadContentProviderClient dcpClient = new DownloadContentProviderClient(mContext);
			try {
				switch (mType) {
				case BOOKMARK: {
					String selection = null;
					if (mUris != null) {
						// One placeholder per URI, joined by OR: for two URIs the selection is
						// "uri LIKE ? OR uri LIKE ?", and it pairs with the two elements of mUris.
						StringBuilder builder = new StringBuilder();
						for (int i = 0; i < mUris.length; i++) {
							if (builder.length() != 0) {
								builder.append(" OR ");
							}
							builder.append("uri LIKE ?");
							
							selection = builder.toString();
						}
					}
					// For a signed-in user the bookmark is marked removed and dirty instead of
					// deleted, so a sync can carry the removal to the server; the local row stays
					// but status filtering hides it. A signed-out user gets a plain delete.
					if (AuthTokenProvider.isUserAuthenticated(mContext)) {
						ContentValues values = new ContentValues();
						values.put("status", "removed");
						values.put("dirty", true);
						int count = dcpClient.update(UrisModelBookmark.getBookmarkUri(), values, selection, mUris);
						isChanged = count > 0;
						launchSyncBookmarkTask(mContext);
					} else {
						int count = dcpClient.delete(UrisModelBookmark.getBookmarkUri(), selection, mUris);
						isChanged = count > 0;
					}

					break;
				}
				case HISTORY: {
					String selection = null;
					if (mUris != null) {
						StringBuilder builder = new StringBuilder();
						for (int i = 0; i < mUris.length; i++) {
							if (builder.length() != 0) {
								builder.append(" OR ");
							}
							builder.append("uri = ?");
							
							selection = builder.toString();
						}
					}
					// History rows are matched with exact equality and are always deleted locally,
					// with no sync.
					int count = dcpClient.delete(UrisModelHistory.getHistoryUri(), selection, mUris);
					isChanged = count > 0;
					break;
				}
				default: {
					throw new IllegalArgumentException();
				}
				}
			} catch (RemoteException e) {
				Log.e(LOG_TAG, e);
			} finally {
				dcpClient.release();
			}
			return isChanged;
		}
		
		@Override
		protected void onPostExecute(Boolean isChanged) {
			super.onPostExecute(isChanged);
			
			if (isChanged) {
				notifyContentChangeListeners();
			}
		}
	}
	
	private class AddRecordAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private final Context mContext;
		private final IDataRoot mRoot;

		public AddRecordAsyncTask(Context context, IDataRoot root) {
			mContext = context;
			mRoot = root;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean isChanged = false;
			DownloadContentProviderClient dcpClient = new DownloadContentProviderClient(mContext);
			try {
				switch (mType) {
				case BOOKMARK: {
					// A non-null inserted URI counts as a change. The sync request is made whether
					// or not the user is signed in; launchSyncBookmarkTask skips it when no token
					// comes back.
					Uri insertedUri = dcpClient.insert(UrisModelBookmark.getBookmarkUri(), mRoot);
					isChanged = insertedUri != null;
					launchSyncBookmarkTask(mContext);
					break;
				}
				case HISTORY: {
					Uri insertedUri = dcpClient.insert(UrisModelHistory.getHistoryUri(), mRoot);
					isChanged = insertedUri != null;
					break;
				}
				default: {
					throw new IllegalArgumentException();
				}
				}
			} catch (RemoteException e) {
				Log.e(LOG_TAG, e);
			} finally {
				dcpClient.release();
			}
			return isChanged;
		}
		
		@Override
		protected void onPostExecute(Boolean isChanged) {
			super.onPostExecute(isChanged);
			
			if (isChanged) {
				notifyContentChangeListeners();
			}
		}
	}
	
	/**
	 * Called only from doInBackground, so the token fetch runs off the main thread. With a token,
	 * it asks ContentResolver for a manual, expedited sync tagged for bookmarks, with the
	 * force-remove flag set. Without a token, no sync is requested and dirty rows wait.
	 */
	private void launchSyncBookmarkTask(Context context) {
		Account account = Authenticator.getAccount(context);
		String authToken = AuthTokenProvider.blockingGetAuthTokenForAccount(context, account, 1, false);
		if (authToken != null) {
			String authority = context.getString(R.string.sync_authority);
			Bundle extras = new Bundle();
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			ClientSyncService.addTaskTag(extras, "TAG_BOOKMARKS");
			BookmarkSyncTask.setForceRemoveFlagToBundle(extras, true);
			ContentResolver.requestSync(account, authority, extras);
		}
	}
	
	/**
	 * Called after an add or remove task has changed at least one row.
	 */
	public interface RecordsChangeListener {
		void onMTGRecordsChanged();
	}
	
	public enum RecordType {
		BOOKMARK,
		HISTORY
	}
}
