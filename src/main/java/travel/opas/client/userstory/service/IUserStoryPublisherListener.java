/*
 * Callbacks a publisher sends for one story: state changes, upload progress as an amount
 * transferred out of a total, and three separate error kinds.
 */
package travel.opas.client.userstory.service;

import org.tellevik.framework.model.userstory.IUserStory;
import org.tellevik.framework.tanker.TankerError;

public interface IUserStoryPublisherListener {

	public void onPublisherStateChange(IUserStory story, UserStoryPublisher.State state);

	public void onMediaUploaderProgress(IUserStory story,
			long totalTransferred, long total);

	public void onTankerError(IUserStory story, TankerError error);

	public void onDownloadContentProviderError(IUserStory story, Exception ex);

	public void onAmazonClientException(IUserStory story, Exception ex);

}
