/*
 * Extends the user-story activity contract for the editor with access to the story being edited,
 * updating it from ContentValues, publishing it, and listeners on the story's canister.
 */
package travel.opas.client.ui.user.story;

import android.content.ContentValues;

import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.model.userstory.IUserStory;

interface IUserStoryEditorActivity extends IUserStoryActivity {
    boolean isFinishing();

    boolean isExistingUserStoryOpened();
    IUserStory getUserStory();
    void updateUserStory(ContentValues userStoryContentValues);
    void publishUserStory();
    void onNotInitializedStory();

    void addUserStoryCanisterListener(ICanisterListener canisterListener);
    void removeUserStoryCanisterListener(ICanisterListener canisterListener);
}
