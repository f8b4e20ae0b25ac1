/*
 * Contract for the host activity of bookmark screens: register and remove listeners for bookmark
 * data and sync progress, get the sign-in result listener, and query loading and sync state.
 */
package travel.opas.client.ui.bookmarks;

import org.tellevik.framework.data.ICanisterListener;

import travel.opas.client.account.IAuthResultListener;

public interface IBookmarksActivity {
    void addCanisterListener(ICanisterListener canisterListener);

    void removeCanisterListener(ICanisterListener canisterListener);

    void addSyncListener(IBookmarksSyncListener syncListener);

    void removeSyncListener(IBookmarksSyncListener syncListener);

    IAuthResultListener getAuthResultListener();

    boolean isBookmarksLoading();

    boolean isSyncInProgress();
}
