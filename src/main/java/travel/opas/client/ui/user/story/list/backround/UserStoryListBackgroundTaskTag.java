/*
 * Identifies the two background task kinds the user story list fragment runs.
 */
package travel.opas.client.ui.user.story.list.backround;

public enum UserStoryListBackgroundTaskTag {
	DELETE_TOURIST_ATTRACTION,
	PUBLISHED_TOURIST_ATTRACTION_COUNT
}
