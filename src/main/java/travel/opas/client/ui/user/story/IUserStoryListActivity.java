/*
 * Defines what the activity hosting user-story lists provides. It adds background task management
 * and, on top of the shared user-story activity methods, requests for published stories, draft
 * stories, the published count and the app content provider, most of them paired with canister
 * listener registration. The published list also exposes a pager and can be invalidated. Tourist
 * attractions are deleted by their user-story UUID.
 */
package travel.opas.client.ui.user.story;

import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;

import travel.opas.client.ui.user.story.list.backround.IUserStoryListBackgroundTaskManager;

public interface IUserStoryListActivity extends IUserStoryActivity, IUserStoryListBackgroundTaskManager {
    void requestTouristAttractionPublishedCount();
    
    void requestPublishedUserStories(String publisher, boolean forceRefresh);
    void requestDraftUserStories();
    void addPublishedUserStoriesListener(ICanisterListener canisterListener);
    void removePublishedUserStoriesListener(ICanisterListener canisterListener);
    void addDraftUserStoriesListener(ICanisterListener canisterListener);
    void removeDraftUserStoriesListener(ICanisterListener canisterListener);

    void deleteTouristAttraction(String userStoryUUID);
    
    void requestAppContentProvider(boolean refresh);
    boolean isAppContentProviderLoading();
    void addAppContentProviderListener(ICanisterListener canisterListener);
    void removeAppContentProviderListener(ICanisterListener canisterListener);

    IPager getPublishedUserStoriesPager();

    void invalidatePublishedList();
}
