package travel.opas.client.download.service;

import android.content.Context;
import android.net.Uri;

/**
 * Per-download state: the source URI, URIs resolved for each asset, and the estimated and
 * downloaded sizes.
 */
public interface IModelDownloaderContext {

	Context getContext();

	Uri getUri();

	Uri getImageUri(String id, String lang);

	Uri getPublisherImageUri(String id, String lang);

	Uri getAudioUri(String id, String lang);

	Uri getVideoUri(String id, String lang);

	Uri getMapUri(String mapId);

	Uri getMapImageUri(String mapId, String imageId);

	Uri getSponsorImageUri(String id, String lang);

	long getEstimatedSize();

	long getDownloadedSize();

	void setDownloadedSize(long size);
}
