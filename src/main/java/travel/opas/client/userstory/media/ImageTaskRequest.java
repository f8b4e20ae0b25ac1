/*
 * Image request carrying its position among a story's images, whether it came from the camera, and
 * an error code that starts as NONE and changes only via setError.
 */
package travel.opas.client.userstory.media;

import android.net.Uri;

public final class ImageTaskRequest extends AMediaTaskRequest {
	private int mOrder;
	private ImageTaskError mError = ImageTaskError.NONE;
	private boolean mIsCamera;

	public ImageTaskRequest(String uid, String storyUid, Uri sourceUri,
			int order, boolean isCamera) {
		super(uid, storyUid, sourceUri);
		mOrder = order;
		mIsCamera = isCamera;
	}


	public int getOrder() {
		return mOrder;
	}


	public boolean getIsCamera() {
		return mIsCamera;
	}


	public ImageTaskError getError() {
		return mError;
	}


	public void setError(ImageTaskError error) {
		this.mError = error;
	}
}
