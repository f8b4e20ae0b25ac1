/*
 * Keeps the on-disk working state for downloading one model identified by a Uri. It chooses an
 * internal or external cache folder, creates estimate and download subfolders in it, and saves a
 * small context file so an interrupted download can be resumed within a day. Operations passed to
 * executeOperation can be recorded. onDestroy then rolls them back in reverse order or finishes
 * them, and deletes the cache folders. The expected order is constructor, then onCreate or
 * onImport, then onDestroy, with subclasses mapping a base folder to the per-download folder.
 * Static helpers build and parse file names that embed the timestamp and, for children and
 * collections, an item range.
 */
package travel.opas.client.download.service;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.tellevik.framework.utils.FileUtils;

import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Holds two candidate base folders and switches permanently to internal storage when external
 * storage cannot be used for this download.
 */
public abstract class ModelDownloaderContext implements IModelDownloaderContext {

	private static final String LOG_TAG = ModelDownloaderContext.class.getSimpleName();

	/**
	 * Identifies the download; it must equal, ignoring case, the first line of a saved context
	 * file for that file to be resumed.
	 */
	protected final Uri mUri;
	/**
	 * Cleared by onDestroy for destroy codes 1 and 2, so getContext returns null afterwards.
	 */
	protected Context mContext;
	/**
	 * The "cache" folder under the app's internal files dir, or null if it could not be created or
	 * is not writable.
	 */
	protected File mCacheDir;
	/**
	 * Null when no external files dir exists, when the folder is not writable, or after
	 * externalDirsOff.
	 */
	protected File mExternalCacheDir;
	/**
	 * Only operations that succeeded with autoFinish set, kept in execution order so rollback can
	 * walk them backwards.
	 */
	private ArrayList<IModelDownloaderOperation> mOperations = new ArrayList<>();
	/**
	 * Stays -1 until onCreate stamps a new download or a context file is read; the value is
	 * embedded in every estimate and download file name.
	 */
	private long mTimestamp = -1;
	/**
	 * Starts true and becomes false only when a saved context is restored or onImport runs.
	 */
	private boolean mNewDownload = true;
	private boolean mExternalDirOff;

	/**
	 * Throws DownloaderException with code 4 when neither the internal nor the external cache
	 * folder ends up usable.
	 */
	public ModelDownloaderContext(Context context, Uri uri) throws DownloaderException {
		mContext = context;
		mUri = uri;
		mCacheDir = new File(context.getFilesDir().toString() + File.separator + "cache");
		if (!mCacheDir.exists())
			if (!mCacheDir.mkdir()) {
				Log.w(LOG_TAG, "Cache dir connot be created, path=" + mCacheDir.toString());
				mCacheDir = null;
			}
		// The storage priorities stored in preferences decide which external files dir is picked;
		// a null result leaves only internal storage.
		File externalFilesDir = FileUtils.getExternalFilesDir(context, null, PreferencesHelper.getInstance(context)
			.getDownloadStoragePriotities());
		if (externalFilesDir != null) {
			mExternalCacheDir = new File(externalFilesDir.toString() + File.separator + "cache");
			if (!mExternalCacheDir.exists())
				if (!mExternalCacheDir.mkdir())
					Log.w(LOG_TAG, "External cache dir connot be created, path=" + mExternalCacheDir.toString());
		}
		// File.canWrite is false for a folder that does not exist, so a folder whose mkdir failed
		// is also nulled here.
		if (mCacheDir != null && !mCacheDir.canWrite()) {
			mCacheDir = null;
		}
		if (mExternalCacheDir != null && !mExternalCacheDir.canWrite()) {
			mExternalCacheDir = null;
		}
		if (mCacheDir == null && mExternalCacheDir == null) {
			throw new DownloaderException(4, "There is no any accessible cache dir");
		}
	}

	/**
	 * Resolves through the subclass, using external storage unless it is missing or switched off.
	 */
	public File getFullCurrentCacheDir() {
		return getFullCacheDir(getCurrentCacheDir());
	}

	public File getFullInternalCacheDir() {
		return mCacheDir != null ? getFullCacheDir(mCacheDir) : null;
	}

	public File getFullExternalCacheDir() {
		return mExternalCacheDir != null ? getFullCacheDir(mExternalCacheDir) : null;
	}

	/**
	 * Lives under the current folder, so it moves to internal storage once externalDirsOff has
	 * been called.
	 */
	public File getFullEstimateDir() {
		return new File(getFullCurrentCacheDir() + File.separator + "estimate");
	}

	public File getFullDownloadDir() {
		return new File(getFullCurrentCacheDir() + File.separator + "download");
	}

	/**
	 * The context file is named ".context" inside whichever folder is passed.
	 */
	public File getContextFile(File baseDir) {
		return new File(baseDir, ".context");
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public boolean isNewDownload() {
		return mNewDownload;
	}

	@Override
	public Uri getUri() {
		return mUri;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	/**
	 * Prefers the external folder; the mExternalDirOff test keeps internal storage chosen once the
	 * switch has been made.
	 */
	private File getCurrentCacheDir() {
		return mExternalCacheDir == null || mExternalDirOff ? mCacheDir : mExternalCacheDir;
	}

	/**
	 * Turns false after externalDirsOff, because that call nulls the external folder.
	 */
	public boolean isExternalFilesDirAvailable() {
		return mExternalCacheDir != null;
	}

	/**
	 * execute always runs and its exceptions propagate. The operation is recorded only if
	 * autoFinish is set and the result is OK; otherwise the caller must finish or roll it back
	 * itself.
	 */
	public void executeOperation(IModelDownloaderOperation operation, boolean autoFinish) throws DownloaderException {
		operation.execute();
		if (autoFinish && operation.isResultOk())
			mOperations.add(operation);
	}

	/**
	 * Undoes operations newest first so later steps are reverted before the ones they built on. A
	 * failing rollback is logged and the rest still run. The context file is then removed so this
	 * download is not resumed.
	 */
	public void rollbackAllOperation(IModelDownloader.IDownloadProgressListener listener) {
		Log.w(LOG_TAG, "rollback called " + toString());
		for (int i = mOperations.size() - 1; i >= 0; i--) {
			try {
				mOperations.get(i).rollback();
			} catch (Exception e) {
				Log.e(LOG_TAG, e);
			}
		}
		mOperations.clear();
		deleteContextFile();
		Log.w(LOG_TAG, "rollback completed " + toString());
	}

	/**
	 * Finishes in execution order, then clears the list and removes the context file.
	 */
	public void finishAllOperations() {
		for (IModelDownloaderOperation operation : mOperations)
			operation.finish();
		mOperations.clear();
		deleteContextFile();
	}

	/**
	 * With newDownload set, tries to resume: first from the current folder, then from the internal
	 * folder, switching to internal storage if the context is found there. A context older than a
	 * day is discarded with its folder, e.g. one saved 30 hours ago exceeds 24 hours and starts a
	 * fresh download.
	 */
	public void onCreate(boolean newDownload) throws DownloaderException {
		if (newDownload) {
			boolean restored = false;
			File fullCurrentCacheDir = getFullCurrentCacheDir();
			if (fullCurrentCacheDir.exists() && fullCurrentCacheDir.isDirectory())
				restored = readContextFile(fullCurrentCacheDir);
			if (!restored && isExternalFilesDirAvailable()) {
				fullCurrentCacheDir = getFullInternalCacheDir();
				if (fullCurrentCacheDir.exists() && fullCurrentCacheDir.isDirectory()) {
					restored = readContextFile(fullCurrentCacheDir);
					if (restored)
						externalDirsOff();
				}
			}
			if (restored) {
				long ts = System.currentTimeMillis();
				// a saved context is resumed only within one day
				if (ts - mTimestamp > DateUtils.DAY_IN_MILLIS) {
					Log.d(LOG_TAG, "Retry period has expired");
					FileUtils.deleteDir(fullCurrentCacheDir);
					restored = false;
				}
			}
			mNewDownload = !restored;
		}

		// folders
		File fullCurrentCacheDir = getFullCurrentCacheDir();
		// mkdirs also returns false when the folder already exists, so an existing external folder
		// without a usable context file also moves a new download to internal storage.
		if (mNewDownload && !fullCurrentCacheDir.mkdirs()) {
			if (isExternalFilesDirAvailable()) {
				Log.w(LOG_TAG, "Trying to use internal directory...");
				externalDirsOff();
				fullCurrentCacheDir = getFullCurrentCacheDir();
				fullCurrentCacheDir.mkdirs();
			}
		}
		// Checked on every path, including the resumed one where mkdirs was skipped.
		if (!fullCurrentCacheDir.exists() || !fullCurrentCacheDir.isDirectory())
			throw new DownloaderException(4, "Cache dir cannot be created");
		// Existing subfolders are reused so a resumed download keeps its files; a failure to
		// create one throws code 4.
		File estimateDir = getFullEstimateDir();
		if (estimateDir.exists() && estimateDir.isDirectory())
			Log.d(LOG_TAG, "Estimate directory exists");
		else if (!estimateDir.mkdirs()) {
			Log.w(LOG_TAG, "Estimate directory cannot be created");
			throw new DownloaderException(4, "Estimations subfolder cannot be created");
		}
		File downloadDir = getFullDownloadDir();
		if (downloadDir.exists() && downloadDir.isDirectory())
			Log.d(LOG_TAG, "Download directory exists");
		else if (!downloadDir.mkdirs()){
			Log.w(LOG_TAG, "Download directory cannot be created");
			throw new DownloaderException(4, "Download subfolder cannot be created");
		}
		// Only a new download gets a fresh timestamp and context file; a resumed one keeps the
		// saved timestamp so names of files already written still match.
		if (mNewDownload) {
			mTimestamp = System.currentTimeMillis();
			writeContextFile();
		}
		Log.d(LOG_TAG, "New context instance created, timestamp=%d newDownload=%s path=%s", getTimestamp(), isNewDownload(), fullCurrentCacheDir);
	}

	/**
	 * Resumes an existing context without creating folders and without the one-day expiry used by
	 * onCreate. Throws IllegalStateException when neither location holds a context for this Uri.
	 */
	public void onImport() {
		mNewDownload = false;
		boolean restored = false;
		File fullCurrentCacheDir = null;
		if (isExternalFilesDirAvailable()) {
			fullCurrentCacheDir = getFullExternalCacheDir();
			if (fullCurrentCacheDir.exists() && fullCurrentCacheDir.isDirectory())
				restored = readContextFile();
			if (!restored)
				externalDirsOff();
		}
		if (!restored) {
			fullCurrentCacheDir = getFullInternalCacheDir();
			if (fullCurrentCacheDir.exists() && fullCurrentCacheDir.isDirectory())
				restored = readContextFile();
		}
		if (restored)
			Log.d(LOG_TAG, "New importing context instance created, timestamp=%d path=%s", getTimestamp(), fullCurrentCacheDir);
		else
			throw new IllegalStateException("Could not find context in neither external nor internal dirs");
	}

	/**
	 * Removes only the two subfolders; the context file and its parent folder stay.
	 */
	public void clearContext() {
		Log.d(LOG_TAG, "CLEAR the context");
		FileUtils.deleteDir(getFullEstimateDir());
		FileUtils.deleteDir(getFullDownloadDir());
	}

	/**
	 * There is no way to switch back for this instance.
	 */
	public void externalDirsOff() {
		mExternalDirOff = true;
		mExternalCacheDir = null;
	}

	/**
	 * Also true when no external folder was ever available.
	 */
	public boolean isExternalDirsOff() {
		return mExternalCacheDir == null;
	}

	/**
	 * Code 1 rolls back and code 2 finishes; any other code leaves operations and files untouched.
	 * Both handled codes delete the current folder and then the full internal and external
	 * folders, whichever still exist.
	 */
	public void onDestroy(int destroyCode, IModelDownloader.IDownloadProgressListener listener) {
		Log.d(LOG_TAG, "onDestroy called, code=" + destroyCode);
		if (destroyCode == 2 || destroyCode == 1) {
			if (destroyCode == 1)
				rollbackAllOperation(listener);
			else
				finishAllOperations();
			FileUtils.deleteDir(getFullCurrentCacheDir());
			mContext = null;
			File ic = getFullInternalCacheDir();
			File ec = getFullExternalCacheDir();
			if (ic != null && ic.exists()) {
				FileUtils.deleteDir(ic);
			}
			if (ec != null && ec.exists()) {
				FileUtils.deleteDir(ec);
			}
		}
	}

	/**
	 * Maps a base cache folder (internal, external or current) to the folder used for this
	 * download.
	 */
	public abstract File getFullCacheDir(File base);

	private boolean readContextFile() {
		return readContextFile(getFullCurrentCacheDir());
	}

	// the context file holds the uri on the first line and the timestamp on the second
	private boolean readContextFile(File baseDir) {
		// Returns true only if the first line matches the Uri and the second parses as a long.
		// Parsing fills mTimestamp as a side effect.
		BufferedReader reader = null;
		File cf = getContextFile(baseDir);
		if (!cf.exists() || !cf.isFile())
			return false;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(cf)));
			String url = reader.readLine();
			if (mUri.toString().equalsIgnoreCase(url)) {
				// A file with no second line makes readLine return null, and Long.parseLong(null)
				// throws NumberFormatException, which is caught and reported as false.
				mTimestamp = Long.parseLong(reader.readLine());
				return true;
			} else {
				// A context saved for another Uri is removed so it is not matched again; the
				// removal goes through the current folder.
				deleteContextFile();
				return false;
			}
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, e);
			return false;
		} catch (NumberFormatException e) {
			Log.e(LOG_TAG, e);
			return false;
		} catch (IOException ioe) {
			Log.e(LOG_TAG, ioe);
			return false;
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException ioe) {
					Log.e(LOG_TAG, ioe);
				}
		}
	}

	/**
	 * Overwrites any existing context file in the current folder, using the platform default
	 * charset. onCreate does not check the result.
	 */
	private boolean writeContextFile() {
		File contextFile = getContextFile(getFullCurrentCacheDir());
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(contextFile)));
			writer.write(mUri.toString() + "\n");
			writer.write(Long.toString(getTimestamp()) + "\n");
			return true;
		} catch (FileNotFoundException fnfe) {
			Log.e(LOG_TAG, fnfe);
			return false;
		} catch (IOException ioe) {
			Log.e(LOG_TAG, ioe);
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.flush();
				} catch (IOException ioe) {
					Log.e(LOG_TAG, ioe);
				}
				try {
					writer.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, e);
				}
			}
		}
	}

	private void deleteContextFile() {
		File contextFile = getContextFile(getFullCurrentCacheDir());
		if (contextFile.exists())
			if (contextFile.delete()) {
				Log.d(LOG_TAG, "The context file deleted successfully");
			} else
				Log.e(LOG_TAG, "The context file deletion failed");
	}

	/**
	 * Example: uuid "abc" and timestamp 1000 give "mtg.1000.abc".
	 */
	public static String getEstimateObjectFile(String uuid, long timestamp) {
		return new StringBuilder(getEstimateObjectFilePrefix(timestamp)).append(uuid).toString();
	}

	public static String getEstimateObjectFilePrefix(long timestamp) {
		return "mtg." + Long.toString(timestamp) + '.';
	}

	public static String getEstimateChildrenFile(String uuid, long timestamp, long offset, long itemsCount) {
		return new StringBuilder(getEstimateChildrenFilePrefix(timestamp, offset, itemsCount)).append(uuid).toString();
	}

	public static String getEstimateChildrenFilePrefix(long timestamp) {
		return "mtg.children." + Long.toString(timestamp) + '.';
	}

	/**
	 * Stores the range as offset and offset plus count. Example: timestamp 1000, offset 20, count
	 * 10 give "mtg.children.1000.20.30.", to which the uuid is appended.
	 */
	public static String getEstimateChildrenFilePrefix(long timestamp, long offset, long itemsCount) {
		return new StringBuilder(getEstimateChildrenFilePrefix(timestamp)).append(Long.toString(offset)).append('.').append(Long.toString(offset + itemsCount)).append('.')
				.toString();
	}

	/**
	 * Takes everything after the last dot, so the uuid must contain no dot.
	 */
	public static String extractEstimateChildrenFileUuid(String filePath) {
		return filePath.substring(filePath.lastIndexOf('.') + 1);
	}

	/**
	 * Skips three dots (after "mtg", "children" and the timestamp) and reads up to the next dot.
	 * Example: "mtg.children.1000.20.30.abc" yields 20. Throws RuntimeException if there are too
	 * few dots; the value is parsed as an int.
	 */
	public static int extractEstimateChildrenOffset(String filePath) {
		int dotIndex = filePath.indexOf("mtg.children") - 1;
		for (int i = 0; i < 3; i++) {
			dotIndex = filePath.indexOf('.', ++dotIndex);
			if (dotIndex < 0) {
				dotIndex = -1;
				break;
			}
		}
		if (dotIndex < 0)
			throw new RuntimeException("offset value cannot be extracted from the file name " + filePath);
		dotIndex++;
		return Integer.parseInt(filePath.substring(dotIndex, filePath.indexOf('.', dotIndex)));
	}

	/**
	 * Skips one more dot than the offset parser, so "mtg.children.1000.20.30.abc" yields 30.
	 */
	public static int extractEstimateChildrenOffsetPlusLimit(String filePath) {
		int dotIndex = filePath.indexOf("mtg.children") - 1;
		for (int i = 0; i < 4; i++) {
			dotIndex = filePath.indexOf('.', ++dotIndex);
			if (dotIndex < 0) {
				dotIndex = -1;
				break;
			}
		}
		if (dotIndex < 0)
			throw new RuntimeException("offset+limit value cannot be extracted from the file name " + filePath);
		dotIndex++;
		return Integer.parseInt(filePath.substring(dotIndex, filePath.indexOf('.', dotIndex)));
	}

	public static String getEstimateCollectionsFile(String uuid, long timestamp, long offset, long itemsCount) {
		return new StringBuilder(getEstimateCollectionsFilePrefix(timestamp, offset, itemsCount)).append(uuid).toString();
	}

	public static String getEstimateCollectionsFilePrefix(long timestamp) {
		return "mtg.collections." + Long.toString(timestamp) + '.';
	}

	public static String extractEstimateCollectionsFileUuid(String filePath) {
		return extractEstimateChildrenFileUuid(filePath);
	}

	/**
	 * Same three-dot walk as the children parser, anchored at "mtg.collections".
	 */
	public static int extractEstimateCollectionsOffset(String filePath) {
		int dotIndex = filePath.indexOf("mtg.collections") - 1;
		for (int i = 0; i < 3; i++) {
			dotIndex = filePath.indexOf('.', ++dotIndex);
			if (dotIndex < 0) {
				dotIndex = -1;
				break;
			}
		}
		if (dotIndex < 0)
			throw new RuntimeException("offset value cannot be extracted from the file name " + filePath);
		dotIndex++;
		return Integer.parseInt(filePath.substring(dotIndex, filePath.indexOf('.', dotIndex)));
	}

	/**
	 * Four dots, so "mtg.collections.1000.20.30.abc" yields 30.
	 */
	public static int extractEstimateCollectionsOffsetPlusLimit(String filePath) {
		int dotIndex = filePath.indexOf("mtg.collections") - 1;
		for (int i = 0; i < 4; i++) {
			dotIndex = filePath.indexOf('.', ++dotIndex);
			if (dotIndex < 0) {
				dotIndex = -1;
				break;
			}
		}
		if (dotIndex < 0)
			throw new RuntimeException("offset value cannot be extracted from the file name " + filePath);
		dotIndex++;
		return Integer.parseInt(filePath.substring(dotIndex, filePath.indexOf('.', dotIndex)));
	}

	/**
	 * Same layout as the children prefix, e.g. "mtg.collections.1000.20.30.".
	 */
	public static String getEstimateCollectionsFilePrefix(long timestamp, long offset, long itemsCount) {
		return new StringBuilder(getEstimateCollectionsFilePrefix(timestamp)).append(Long.toString(offset)).append('.').append(Long.toString(offset + itemsCount)).append('.')
				.toString();
	}

	public static String getEstimateImageFile(String uuid, long timestamp) {
		return new StringBuilder(getEstimateImageFilePrefix(timestamp)).append(uuid).toString();
	}

	public static String getEstimateImageFilePrefix(long timestamp) {
		return "image." + Long.toString(timestamp) + '.';
	}

	public static String getEstimateImagePublisherFile(String uuid, long timestamp) {
		return new StringBuilder(getEstimateImagePublisherFilePrefix(timestamp)).append(uuid).toString();
	}

	public static String getEstimateImagePublisherFilePrefix(long timestamp) {
		return "image_publisher." + Long.toString(timestamp) + '.';
	}

	public static String getEstimateImageSponsorFile(String uuid, long timestamp) {
		return new StringBuilder(getEstimateImageSponsorFilePrefix(timestamp)).append(uuid).toString();
	}

	public static String getEstimateImageSponsorFilePrefix(long timestamp) {
		return "image_sponsor." + Long.toString(timestamp) + '.';
	}

	public static String getEstimateImageMapFile(String uuid, long timestamp) {
		return new StringBuilder(getEstimateImageMapFilePrefix(timestamp)).append(uuid).toString();
	}

	public static String getEstimateImageMapFilePrefix(long timestamp) {
		return "image_map." + Long.toString(timestamp) + '.';
	}

	public static String getEstimateAudioFile(String uuid, long timestamp) {
		return new StringBuilder(getEstimateAudioFilePrefix(timestamp)).append(uuid).toString();
	}

	public static String getEstimateAudioFilePrefix(long timestamp) {
		return "audio." + Long.toString(timestamp) + '.';
	}

	public static String getEstimateVideoFile(String uuid, long timestamp) {
		return new StringBuilder(getEstimateVideoFilePrefix(timestamp)).append(uuid).toString();
	}

	public static String getEstimateVideoFilePrefix(long timestamp) {
		return "video." + Long.toString(timestamp) + '.';
	}

	public static String getEstimateMapFile(String uuid, long timestamp) {
		return new StringBuilder(getEstimateMapFilePrefix(timestamp)).append(uuid).toString();
	}

	public static String getEstimateMapFilePrefix(long timestamp) {
		return "map." + Long.toString(timestamp) + '.';
	}

	/**
	 * Example: "abc" and 1000 give "abc.1000.json".
	 */
	public static String getDownloadObjectFile(String uuid, long timestamp) {
		return uuid + getDownloadObjectFilePostfix(timestamp);
	}

	public static String getDownloadObjectFilePostfix(long timestamp) {
		return "." + Long.toString(timestamp) + ".json";
	}

	public static String getDownloadChildrenFile(String uuid, long timestamp, long offset, long itemsCount) {
		return uuid + getDownloadChildrenFilePostfix(timestamp, offset, itemsCount);
	}

	/**
	 * Unlike the estimate names, the range comes before the timestamp:
	 * "abc.20.30.1000.json.children" for offset 20, count 10 and timestamp 1000.
	 */
	public static String getDownloadChildrenFilePostfix(long timestamp, long offset, long itemsCount) {
		return "." + Long.toString(offset) + "." + Long.toString(offset + itemsCount) + "."
				+ Long.toString(timestamp) + ".json.children";
	}

	public static String getDownloadCollectionsFile(String uuid, long timestamp, long offset, long itemsCount) {
		return uuid + getDownloadCollectionsFilePostfix(timestamp, offset, itemsCount);
	}

	public static String getDownloadCollectionsFilePostfix(long timestamp, long offset, long itemsCount) {
		return "." + Long.toString(offset) + "." + Long.toString(offset + itemsCount)
				+ "." + Long.toString(timestamp) + ".json.collections";
	}

	public static String getDownloadImageFile(String uuid, long timestamp) {
		return new StringBuilder(uuid).append(getDownloadImageFilePostfix(timestamp)).toString();
	}

	public static String getDownloadImageFilePostfix(long timestamp) {
		return "." + Long.toString(timestamp) + ".jpg";
	}

	public static String getDownloadImagePublisherFile(String uuid, long timestamp) {
		return new StringBuilder(uuid).append(getDownloadImagePublisherFilePostfix(timestamp)).toString();
	}

	/**
	 * Publisher and sponsor images share the ".png" postfix, so only the uuid and the caller's
	 * context tell them apart.
	 */
	public static String getDownloadImagePublisherFilePostfix(long timestamp) {
		return "." + Long.toString(timestamp) + ".png";
	}

	public static String getDownloadImageSponsorFile(String uuid, long timestamp) {
		return new StringBuilder(uuid).append(getDownloadImageSponsorFilePostfix(timestamp)).toString();
	}

	public static String getDownloadImageSponsorFilePostfix(long timestamp) {
		return "." + Long.toString(timestamp) + ".png";
	}

	public static String getDownloadImageMapFile(String uuid, long timestamp) {
		return new StringBuilder(uuid).append(getDownloadImageMapFilePostfix(timestamp)).toString();
	}

	/**
	 * The same ".jpg" postfix as plain images.
	 */
	public static String getDownloadImageMapFilePostfix(long timestamp) {
		return "." + Long.toString(timestamp) + ".jpg";
	}

	public static String getDownloadAudioFile(String uuid, long timestamp) {
		return new StringBuilder(uuid).append(getDownloadAudioFilePostfix(timestamp)).toString();
	}

	public static String getDownloadAudioFilePostfix(long timestamp) {
		return "." + Long.toString(timestamp) + ".m4a";
	}

	public static String getDownloadVideoFile(String uuid, long timestamp) {
		return new StringBuilder(uuid).append(getDownloadVideoFilePostfix(timestamp)).toString();
	}

	public static String getDownloadVideoFilePostfix(long timestamp) {
		return "." + Long.toString(timestamp) + ".mp4";
	}

	public static String getDownloadMapFile(String uuid, long timestamp) {
		return new StringBuilder(uuid).append(getDownloadMapFilePostfix(timestamp)).toString();
	}

	public static String getDownloadMapFilePostfix(long timestamp) {
		return "." + Long.toString(timestamp) + ".mbtiles";
	}

}
