package travel.opas.client.userstory.media;

import android.net.Uri;

/**
 * Common identity of a media request: its own id, owning story and source.
 */
public interface IMediaTaskRequest {

	/**
	 * Get unique ID for this request.
	 */
	String getUid();

	/**
	 * Story UID.
	 */
	String getStoryUid();

	/**
	 * Uri to source media object.
	 */
	Uri getSourceUri();

}
