/*
 * Hosts the bookmarks list canister, which can be narrowed to one object named by a content uri
 * passed in the arguments. onCreate reads the uri. onAddCanister builds the canister from any
 * saved state, sets the specific object, registers the canister and makes the first request.
 * onSaveInstanceState writes the canister's state into the outgoing bundle so the next
 * onAddCanister can restore it.
 */
package travel.opas.client.ui.bookmarks;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.data.bookmark.BookmarksListCanister;
import travel.opas.client.util.Log;

public class BookmarksCanisterFragment extends CanisterFragment {
    private static final String EXTRA_CANISTER = BookmarksCanisterFragment.class.getName() + "#EXTRA_CANISTER";
    private static final String LOG_TAG = BookmarksCanisterFragment.class.getSimpleName();

    public static final String CANISTER_TAG_BOOKMARKS_LIST = BookmarksCanisterFragment.class.getName() + "#CANISTER_TAG_BOOKMARKS_LIST";

    private static final String EXTRA_CONTENT_URI = BookmarksCanisterFragment.class.getName() + "#EXTRA_CONTENT_URI";
    private String mContentUri;

    private BookmarksListCanister mCanister;

    public static BookmarksCanisterFragment getInstance() {
        return new BookmarksCanisterFragment();
    }


    /**
     * The uri string is stored in the arguments so it survives fragment re-creation; the
     * no-argument factory leaves it null and no specific object is set.
     */
    public static BookmarksCanisterFragment getInstance(String contentUrl) {
        BookmarksCanisterFragment bcf = new BookmarksCanisterFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_CONTENT_URI, contentUrl);
        bcf.setArguments(args);
        return bcf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            mContentUri = args.getString(EXTRA_CONTENT_URI);
        }
    }

    @Override
    protected void onAddCanister(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onAddCanister, savedInstance=" + savedInstanceState);
        super.onAddCanister(savedInstanceState);
        // Create canister, restoring its saved state if any.
        mCanister = new BookmarksListCanister(CANISTER_TAG_BOOKMARKS_LIST, LOG_TAG, true, savedInstanceState != null ? savedInstanceState.getBundle(EXTRA_CANISTER) : null);

        // Set specific object
        if (mContentUri != null) {
            Uri requestUri = Uri.parse(mContentUri);
            // Only a uri that the matcher maps to code 13 can pick an object, and both the uuid
            // and the language must be present; otherwise no specific object is set.
            if (Model1_2.sUriMatcher.match(requestUri) == 13) {
                Pair<String, String> uuidLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(requestUri);
                if (uuidLanguage.first != null && uuidLanguage.second != null) {
                    mCanister.setSpecificObject(uuidLanguage.first, uuidLanguage.second);
                }
            }
        }

        addCanister(mCanister);
        // Do initial request.
        mCanister.request(null);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mCanister is null until onAddCanister runs, so no canister state is saved before then.
        if (mCanister != null) {
            // Save canister state to the outState bundle.
            Bundle b = mCanister.toBundle();
            outState.putBundle(EXTRA_CANISTER, b);
        }
    }
}
