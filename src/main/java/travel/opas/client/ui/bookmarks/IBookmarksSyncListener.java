package travel.opas.client.ui.bookmarks;

/**
 * An interface to receive bookmarks synchronization updates
 *
 */
public interface IBookmarksSyncListener {
    /**
     * A callback that is executed when bookmarks synchronization process has been started
     */
    void onBookmarksSyncStarted();
    /**
     * A callback that is executed when bookmarks synchronization process has been finished
     */
    void onBookmarksSyncCompleted();
}
