/*
 * Audio request that adds an error code, an untyped error payload and a display name to the base
 * request; all three are mutable and null until set, so unlike the image request the error has no
 * NONE default.
 */
package travel.opas.client.userstory.media;

import android.net.Uri;

public final class AudioTaskRequest extends AMediaTaskRequest {
	private AudioTaskError mError;
	private String mDisplayName;
	private Object mErrorData;

	public AudioTaskRequest(String uid, String storyUid, Uri sourceUri) {
		super(uid, storyUid, sourceUri);
	}

	public AudioTaskError getError() {
		return mError;
	}

	public void setError(AudioTaskError error) {
		this.mError = error;
	}

	public Object getErrorData() {
		return mErrorData;
	}

	public void setErrorData(Object errorData) {
		this.mErrorData = errorData;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}
}
