/*
 * Holds what a downloader carries from call to call: the Android context, the source URI, builders
 * of local URIs for images, audio, video and maps, and the estimated and downloaded sizes.
 */
package travel.opas.client.download.service;

import android.content.Context;
import android.net.Uri;

public interface IModelDownloaderContext {

	Context getContext();

	Uri getUri();

	Uri getImageUri(String cpUuid, String imageUuid);

	Uri getPublisherImageUri(String cpUuid, String imageUuid);

	Uri getAudioUri(String cpUuid, String audioUuid);

	Uri getVideoUri(String cpUuid, String videoUuid);

	Uri getMapUri(String mapId);

	Uri getMapImageUri(String cpUuid, String imageUuid);

	Uri getSponsorImageUri(String cpUuid, String imageUuid);

	long getEstimatedSize();

	long getDownloadedSize();

	void setDownloadedSize(long size);
}
