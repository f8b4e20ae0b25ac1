/*
 * Loads reviews from the download content provider as an IDataRoot, optionally restricted to those
 * of one MTG object. When a URI is given and matches the object review list pattern, the object's
 * UUID is pulled from it and turned into an object URI that filters rows by parent_uri. Any other
 * URI is logged and the query runs unfiltered. Remote and I/O failures are logged and give a null
 * result, and the provider client is released in every case.
 */
package travel.opas.client.data.review;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;

import java.io.IOException;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.mtg.dataroot.DataRootLoader;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.UrisModelReview;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.util.Log;

public class MyReviewLoader extends DataRootLoader {
    private static final String LOG_TAG = MyReviewLoader.class.getSimpleName();
    private final String mUri;

    public MyReviewLoader(final Context context, final String uri) {
        super(context);
        mUri = uri;
    }

    @Override
    public IDataRoot loadInBackground() {
        // Runs first, before the Model1_2 matcher and URI helpers below are used.
        Models.mInstance.ensureInitialized();
        DownloadContentProviderClient client = new DownloadContentProviderClient(getContext());
        IDataRoot root = null;
        try {
            String selection = null;
            String[] selectionArgs = null;
            if (mUri != null) {
                final Uri uri = Uri.parse(mUri);
                final int match = Model1_2.sUriMatcher.match(uri);
                // 13 is the matcher code of an MTG object review list URI
                if (match == 13) {
                    // The parent URI reuses the scheme and authority of the given URI, so stored
                    // parent_uri values match only if they were built the same way.
                    Uri parent = UrisModel1_2.getMtgObjectUri(uri.getScheme(), uri.getAuthority(),
                            UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri).first);
                    selection = "parent_uri = ?";
                    selectionArgs = new String[]{parent.toString()};

                } else {
                    Log.e(LOG_TAG, "Unexpected URI %s", mUri);
                }
            }
            root = client.query(UrisModelReview.getReviewUri(), selection, selectionArgs);
        } catch (final RemoteException e) {
            Log.e(LOG_TAG, e);
        } catch (final IOException e) {
            Log.e(LOG_TAG, e);
        } finally {
            // The release sits in finally, so the client is freed after a successful query and
            // after any exception.
            client.release();
        }
        return root;
    }
}
