/*
 * Process-wide records manager for bookmarks, created lazily from the application context. It
 * watches the bookmark content URI and tells the base class's change listeners when that exact URI
 * changes. It files quest bookmarks under a fixed category and deletes bookmarks by turning object
 * ids into URI patterns.
 */
package travel.opas.client.record;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;

import java.util.List;

import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.bookmark.UrisModelBookmark;

public class BookmarksManager extends RecordsManager {
    private static BookmarksManager sInstance;
    /**
     * new Handler() binds to the looper of the thread that first calls getInstance, so that thread
     * must have one, and onChange runs on it.
     */
    private BookmarksContentObserver mContentObserver = new BookmarksContentObserver(new Handler());

    private BookmarksManager(Context context) {
        super(context, RecordType.BOOKMARK);
        // Registered once for the singleton's lifetime, with descendant URIs included.
        context.getContentResolver().registerContentObserver(UrisModelBookmark.getBookmarkUri(), true, mContentObserver);
    }

    public static synchronized BookmarksManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BookmarksManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void addRecord(Context context, String category, String objectId, String language, String parentId, String title, String contentProviderId, String imagesId, ILocation location, boolean isQuest) {
        //Quest bookmarks are stored under the "quest" category regardless of the given one.
        if (isQuest) {
            category = "quest";
        }
        super.addRecord(context, category, objectId, language, parentId, title, contentProviderId, imagesId, location);
    }

    @Override
    public void removeRecords(final Context context, final List<Pair<String, String>> idAndLanguage) {
        // An empty list gives an empty selection array.
        String[] selectionUris = new String[idAndLanguage.size()];
        Model1_2 model = Models.ensureModelDefault(Model1_2.class);

        for(int i = 0; i < idAndLanguage.size(); i++) {
            // The language half of each pair is unused, so every entry for one object id gives the
            // same pattern: the object's URI string followed by "%".
            selectionUris[i] = UrisModel1_2.getMtgObjectUri(model.getScheme(), "izi.travel", idAndLanguage.get(i).first).toString() + "%";
        }
        removeRecords(context, selectionUris);
    }

    private class BookmarksContentObserver extends ContentObserver {
        public BookmarksContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            // Notifications for descendant URIs also arrive here but are ignored. Only a change
            // reported on the bookmark root URI reaches the listeners.
            if (UrisModelBookmark.getBookmarkUri().equals(uri)) {
                notifyContentChangeListeners();
            }
        }
    }
}
