/*
 * Holds the shared state of a media import request: its own UID, the story UID and the source Uri,
 * all fixed at construction, plus a target Uri that stays null until setTargetUri is called.
 */
package travel.opas.client.userstory.media;

import android.net.Uri;

abstract class AMediaTaskRequest implements IMediaTaskRequest {

	private String mUid;
	private Uri mSourceUri;
	private Uri mTargetUri;
	private String mStoryUid;

	AMediaTaskRequest(String uid, String storyUid, Uri sourceUri) {
		mUid = uid;
		mStoryUid = storyUid;
		mSourceUri = sourceUri;
	}

	@Override
	public String getUid() {
		return mUid;
	}

	@Override
	public String getStoryUid() {
		return mStoryUid;
	}

	@Override
	public Uri getSourceUri() {
		return mSourceUri;
	}

	public Uri getTargetUri() {
		return mTargetUri;
	}

	public void setTargetUri(Uri targetUri) {
		this.mTargetUri = targetUri;
	}

}
