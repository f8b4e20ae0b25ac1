/*
 * Lets a listener attach to and detach from user story list background task events.
 */
package travel.opas.client.ui.user.story.list.backround;

public interface IUserStoryListBackgroundTaskManager {
	void registerUserStoryListBackgroundTaskListener(IUserStoryListBackgroundTaskListener listener);

	void unregisterUserStoryListBackgroundTaskListener(IUserStoryListBackgroundTaskListener listener);
}
