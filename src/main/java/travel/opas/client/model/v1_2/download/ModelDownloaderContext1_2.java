/*
 * Holds the state of one download of one MTG object in one language. The constructor takes the
 * uuid and language from the URI and three boolean flags from its query, and ModelDownloader1_2
 * sets the estimated size after estimation. It also names the per-object cache directory and
 * builds content URIs for images, audio, video and maps. Each URI getter looks up Model1_2 in the
 * Models registry and takes the current authority from a new RequestBuilderModel1_2.
 */
package travel.opas.client.model.v1_2.download;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.io.File;

import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;

import travel.opas.client.download.service.DownloaderException;
import travel.opas.client.download.service.ModelDownloaderContext;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.Log;

public class ModelDownloaderContext1_2 extends ModelDownloaderContext {

	private final static String LOG_TAG = ModelDownloaderContext1_2.class.getSimpleName();

	private final String mUuid;
	private final String mLanguage;
	private final boolean mDownloadData;
	private final boolean mDownloadMap;
	private final boolean mDownloadVideo;
	/**
	 * Zero until ModelDownloader1_2 stores the estimation result through setEstimatedSize.
	 */
	private long mEstimatedSize;
	/**
	 * Changed only through setDownloadedSize; nothing in this class updates it.
	 */
	private long mDownloadedSize;

	/**
	 * A URI that cannot be parsed, for any reason, becomes a DownloaderException with code 0 that
	 * names the URI.
	 */
	public ModelDownloaderContext1_2(Context context, final Uri uri) throws DownloaderException {
		super(context, uri);

		// Get uuid and language from uri
		Pair<String, String> uuidAndLanguage = null;
		try {
			uuidAndLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex);
			throw new DownloaderException(0, "Incorrect uri=" + uri, ex);
		}
		String str = uri.getQueryParameter("download_data");
		// A flag is true only when its parameter is exactly "true"; "TRUE", "1" or a missing
		// parameter all give false.
		final boolean downloadData = str != null && str.equals(Boolean.toString(true));
		str = uri.getQueryParameter("download_map");
		final boolean downloadMap = str != null && str.equals(Boolean.toString(true));
		str = uri.getQueryParameter("download_video");
		final boolean downloadVideo = str != null && str.equals(Boolean.toString(true));

		// uuidAndLanguage cannot be null here, because a failed extraction has already thrown.
		mUuid = uuidAndLanguage.first;
		mLanguage = uuidAndLanguage.second;
		mDownloadData = downloadData;
		mDownloadMap = downloadMap;
		mDownloadVideo = downloadVideo;

		Log.d(LOG_TAG, "Context created, uuid=%s language=%s data=%s map=%s video=%s cacheDir=%s exCacheDir=%s", //
				mUuid, mLanguage, Boolean.toString(downloadData), Boolean.toString(downloadMap), Boolean.toString(downloadVideo), //
				mCacheDir, mExternalCacheDir);
	}

	/**
	 * For example, basedir /cache with uuid abc and language en gives /cache/abc_en, so two
	 * languages of the same object get separate directories.
	 */
	@Override
	public File getFullCacheDir(File basedir) {

		// Directory unique per object and language:
		// <basedir>/<uuid>_<language>
		return new File(basedir.getAbsolutePath() + File.separator + mUuid + "_" + mLanguage);
	}

	public String getUuid() {
		return mUuid;
	}

	public String getLanaguage() {
		return mLanguage;
	}

	public boolean getData() {
		return mDownloadData;
	}

	public boolean getVideo() {
		return mDownloadVideo;
	}

	public boolean getMap() {
		return mDownloadMap;
	}

	public void setEstimatedSize(long estimatedSize) {
		mEstimatedSize = estimatedSize;
	}

	@Override
	public long getEstimatedSize() {
		return mEstimatedSize;
	}

	@Override
	public void setDownloadedSize(long downloadedSize) {
		mDownloadedSize = downloadedSize;
	}

	@Override
	public long getDownloadedSize() {
		return mDownloadedSize;
	}

	@Override
	public String toString() {
		return "[DownloaderContext uri " + mUri + "]";
	}

	@Override
	public Uri getImageUri(String cpUuid, String imageUuid) {
		Model1_2 model = Models.mInstance.getModel(Model1_2.class);
		RequestBuilderModel1_2 requestBuilder = new RequestBuilderModel1_2(mContext);
		return UrisModel1_2.getImageUri(model.getScheme(), requestBuilder.getCurrentAuthority(), cpUuid, imageUuid);
	}


	/**
	 * Publisher, sponsor and map images use the same getImageUri call as plain images, so these
	 * URIs differ only in the uuids passed in.
	 */
	@Override
	public Uri getPublisherImageUri(String cpUuid, String imageUuid) {
		Model1_2 model = Models.mInstance.getModel(Model1_2.class);
		RequestBuilderModel1_2 requestBuilder = new RequestBuilderModel1_2(mContext);
		return UrisModel1_2.getImageUri(model.getScheme(), requestBuilder.getCurrentAuthority(), cpUuid, imageUuid);
	}

    @Override
    public Uri getSponsorImageUri(String cpUuid, String imageUuid) {
        Model1_2 model = Models.mInstance.getModel(Model1_2.class);
        RequestBuilderModel1_2 requestBuilder = new RequestBuilderModel1_2(mContext);
        return UrisModel1_2.getImageUri(model.getScheme(), requestBuilder.getCurrentAuthority(), cpUuid, imageUuid);
    }


	@Override
	public Uri getMapImageUri(String cpUuid, String imageUuid) {
		Model1_2 model = Models.mInstance.getModel(Model1_2.class);
		RequestBuilderModel1_2 requestBuilder = new RequestBuilderModel1_2(mContext);
		return UrisModel1_2.getImageUri(model.getScheme(), requestBuilder.getCurrentAuthority(), cpUuid, imageUuid);
	}

	@Override
	public Uri getAudioUri(String cpUuid, String audioUuid) {
		Model1_2 model = Models.mInstance.getModel(Model1_2.class);
		RequestBuilderModel1_2 requestBuilder = new RequestBuilderModel1_2(mContext);
		return UrisModel1_2.getAudioUri(model.getScheme(), requestBuilder.getCurrentAuthority(), cpUuid, audioUuid);
	}

	@Override
	public Uri getVideoUri(String cpUuid, String videoUuid) {
		Model1_2 model = Models.mInstance.getModel(Model1_2.class);
		RequestBuilderModel1_2 requestBuilder = new RequestBuilderModel1_2(mContext);
		return UrisModel1_2.getVideoUri(model.getScheme(), requestBuilder.getCurrentAuthority(), cpUuid, videoUuid);
	}

	/**
	 * Unlike the other getters, a map URI takes only the map uuid and no content-provider uuid.
	 */
	@Override
	public Uri getMapUri(String mapUuid) {
		Model1_2 model = Models.mInstance.getModel(Model1_2.class);
		RequestBuilderModel1_2 requestBuilder = new RequestBuilderModel1_2(mContext);
		return UrisModel1_2.getMapUri(model.getScheme(), requestBuilder.getCurrentAuthority(), mapUuid);
	}
}
