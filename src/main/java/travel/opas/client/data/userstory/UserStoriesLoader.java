/*
 * Loads user stories from the download content provider as an IDataRoot: a single story when a
 * UUID was given, otherwise the whole list. Rows are kept only if their published_status is not
 * "created" and last_updated is set. Provider, I/O and SQLite failures are logged and return null,
 * and the client is released either way.
 */
package travel.opas.client.data.userstory;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;

import java.io.IOException;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.mtg.dataroot.DataRootLoader;
import org.tellevik.framework.model.userstory.UrisModelUserStory;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.util.Log;

public class UserStoriesLoader extends DataRootLoader {
    private static final String LOG_TAG = UserStoriesLoader.class.getSimpleName();
    private final String mUUID;

    public UserStoriesLoader(final Context context, final String uuid) {
        super(context);
        mUUID = uuid;
    }

    @Override
    public IDataRoot loadInBackground() {
        IDataRoot root = null;
        DownloadContentProviderClient client = new DownloadContentProviderClient(getContext());
        try {
            final Uri uri = mUUID != null ? UrisModelUserStory.getUserStoryUri(mUUID) : UrisModelUserStory.getUserStoriesUri();
            // The explicit IS NULL test is needed because in SQL a NULL status compared with <> is
            // not true. Without it, rows with no status would be dropped.
            root = client.query(uri, "(published_status IS NULL OR published_status <> ?) AND last_updated IS NOT NULL",
                    new String[]{"created"});
        } catch (final RemoteException e) {
            Log.e(LOG_TAG, e);

        } catch (final IOException e) {
            Log.e(LOG_TAG, e);
        } catch (SQLiteException exc) {
            Log.e(LOG_TAG, exc);
        } finally {
            // The client is released in finally, so it is freed even when the query throws.
            client.release();
        }
        return root;
    }
}
