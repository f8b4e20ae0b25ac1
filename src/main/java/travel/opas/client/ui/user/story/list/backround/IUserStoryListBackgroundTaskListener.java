/*
 * Callback contract through which background tasks report start, stop and result per tag, each
 * with a Bundle.
 */
package travel.opas.client.ui.user.story.list.backround;

import android.os.Bundle;

public interface IUserStoryListBackgroundTaskListener {
	boolean onBackgroundTaskStarted(UserStoryListBackgroundTaskTag tag, Bundle params);

	boolean onBackgroundTaskStopped(UserStoryListBackgroundTaskTag tag, Bundle params);

	boolean onBackgroundTaskResult(UserStoryListBackgroundTaskTag tag, Bundle result);
}
