/*
 * Loads bookmark data from BookmarksManager on the coroutine pump: one record when a uuid and
 * language are set, otherwise all records. The raw IDataRoot passes through unchanged, and a null
 * result becomes an MTGObjectExError. With trackChanges, the pump registers a listener while a
 * context is attached and reloads whenever the bookmark records change. The specific uuid and
 * language survive state saving through toBundle() and the bundle passed to the constructor.
 */
package travel.opas.client.data.bookmark;

import android.content.Context;
import android.os.Bundle;

import kotlin.coroutines.Continuation;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.pump.ACoroutinePump;
import org.tellevik.framework.task.AsyncResult;

import travel.opas.client.record.BookmarksManager;
import travel.opas.client.record.RecordsManager;
import travel.opas.client.util.Log;

public class BookmarksPump extends ACoroutinePump<IDataRoot, IDataRoot, MTGObjectExError> {
    private static final String EXTRA_UUID = BookmarksPump.class.getName() + ".EXTRA_UUID";
    private static final String EXTRA_LANGUAGE = BookmarksPump.class.getName() + ".EXTRA_LANGUAGE";

    private static final String LOG_TAG = BookmarksPump.class.getSimpleName();
    private final boolean mTrackChanges;
    private String mSpecificUuid;
    private String mSpecificLanguage;
    /**
     * Calls request(null) on any records change, so a tracking pump refetches with its current
     * uuid and language.
     */
    private RecordsManager.RecordsChangeListener mBookmarkStatusChangeListener = new RecordsManager.RecordsChangeListener() {
        @Override
        public void onMTGRecordsChanged() {
            request(null);
        }
    };

    public BookmarksPump(String qualifier, String name, boolean trackChanges, Bundle savedInstanceState) {
        super(qualifier, name);
        mTrackChanges = trackChanges;
        if (savedInstanceState != null) {
            mSpecificUuid = savedInstanceState.getString(EXTRA_UUID);
            mSpecificLanguage = savedInstanceState.getString(EXTRA_LANGUAGE);
        }
    }

    @Override
    protected MTGObjectExError extractError(IDataRoot data) {
        // Any non-null root, even an empty one, counts as success; only a null load is turned into
        // an error.
        if (data == null) {
            return new MTGObjectExError(4, new AsyncResult.Error((short) 0, "bookmarks error"));
        }
        return null;
    }

    @Override
    public void attachContext(Context context) {
        super.attachContext(context);

        if (mTrackChanges) {
            BookmarksManager.getInstance(context).addRecordsContentChangeListener(mBookmarkStatusChangeListener);
        }
    }

    @Override
    public void detachContext() {
        if (mTrackChanges) {
            // Removal comes before super.detachContext(), mirroring attachContext, which registers
            // only after super.attachContext().
            BookmarksManager.getInstance(getContext()).removeRecordsContentChangeListener(mBookmarkStatusChangeListener);
        }

        super.detachContext();
    }

    /**
     * Rejects null or empty values, so both fields are either unset or non-empty. The change only
     * affects the next execute() and starts no load by itself.
     */
    public void setSpecificObject(String uUid, String language) {
        if (uUid == null) {
            throw new IllegalArgumentException("Specific UUID cannot be null");
        }

        if (uUid.isEmpty()) {
            throw new IllegalArgumentException("Specific UUID has to contain symbols");
        }

        if (language == null) {
            throw new IllegalArgumentException("Specific language cannot be null");
        }

        if (language.isEmpty()) {
            throw new IllegalArgumentException("Specific language has to contain symbols");
        }

        mSpecificUuid = uUid;
        mSpecificLanguage = language;
    }

    public Bundle toBundle() {
        final Bundle bundle = new Bundle();

        // Only a complete pair is saved, so a pump restored without these keys loads all records.
        if (mSpecificUuid != null && mSpecificLanguage != null) {
            bundle.putString(EXTRA_UUID, mSpecificUuid);
            bundle.putString(EXTRA_LANGUAGE, mSpecificLanguage);
        }

        return bundle;
    }

    @Override
    protected Object execute(Bundle parameter, Continuation<? super IDataRoot> continuation) {
        IDataRoot gained;
        Log.d(LOG_TAG, "Call background loading mSpecificUuid=%s mSpecificLanguage=%s", mSpecificUuid, mSpecificLanguage);
        // getContext() is used for both loads, so execute relies on a context being attached.
        if (mSpecificUuid != null && mSpecificLanguage != null) {
            gained = BookmarksManager.getInstance(getContext()).getRecord(getContext(), mSpecificUuid, mSpecificLanguage);
        } else {
            gained = BookmarksManager.getInstance(getContext()).getAllRecords(getContext());
        }
        Log.d(LOG_TAG, "Call background loading mSpecificUuid=%s mSpecificLanguage=%s completed", mSpecificUuid, mSpecificLanguage);
        return gained;
    }

    @Override
    protected IDataRoot extractData(IDataRoot received, Bundle parameter) {
        return received;
    }
}
