/*
 * Extends the data-fragment contract for story-creation screens with error view states and
 * tracking of named changes.
 */
package travel.opas.client.ui.user.story;

interface IUserStoryCreateFragment extends IUserStoryDataFragment {

    enum UserStoryCreateViewState {
        IDLE,
        ERROR_ALL_FIELDS,
        ERROR_CHECK_FIELDS
    }

    void applyViewState(UserStoryCreateViewState state);
    boolean containsChange(String change);
    void addChanges(String[] changes);
}
