/*
 * A list data-root canister fed by a BookmarksPump. The pump's state is saved as a nested bundle
 * in toBundle() and handed back to the pump by the constructor on restore. setSpecificObject
 * narrows the pump from all bookmarks to one uuid and language.
 */
package travel.opas.client.data.bookmark;

import android.os.Bundle;

import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;

public class BookmarksListCanister extends ListDataRootCanister {

    private static final String LOG_TAG = BookmarksListCanister.class.getSimpleName();

    private static final String EXTRA_PUMP = BookmarksListCanister.class.getName() + ".EXTRA_PUMP";
    private BookmarksPump mPump;

    public BookmarksListCanister(String qualifier, String name, boolean trackChanges, Bundle savedInstanceState) {
        super(qualifier, name, savedInstanceState, -1);
        mPump = new BookmarksPump(qualifier, LOG_TAG, trackChanges, savedInstanceState != null ? savedInstanceState.getBundle(EXTRA_PUMP) : null);
        applyPump(mPump);
    }

    @Override
    public Bundle toBundle() {
        final Bundle bundle = super.toBundle();
        // Nested under EXTRA_PUMP so the constructor can pick it out with getBundle.
        bundle.putBundle(EXTRA_PUMP, mPump.toBundle());

        return bundle;
    }

    public void setSpecificObject(String uuid, String language) {
        mPump.setSpecificObject(uuid, language);
    }
}
