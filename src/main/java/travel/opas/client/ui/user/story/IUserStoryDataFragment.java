/*
 * Lists what a user-story data fragment offers: emptiness and busy checks, data loading and
 * validation.
 */
package travel.opas.client.ui.user.story;

import org.tellevik.framework.model.userstory.IUserStory;

interface IUserStoryDataFragment {
    boolean isEmpty();
    boolean setDataRequired();
    void setData(IUserStory userStory);

    boolean isBusy();
    boolean validateData();
}
