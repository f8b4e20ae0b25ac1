/*
 * Loads user-story data roots through the download content provider as a coroutine pump, and can
 * reload them when the stories URI changes. When tracking is on, attachContext registers a content
 * observer and detachContext unregisters it before calling super, so the two calls must be paired.
 * execute queries one story when a UUID is set, or else all stories, keeping only those not in the
 * created state and with a last-updated value. A caught SQLite, remote or IO failure yields null,
 * which extractError turns into an error object. The UUID survives recreation through toBundle and
 * the constructor's saved state.
 */
package travel.opas.client.data.userstory;

import android.content.Context;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.io.IOException;

import kotlin.coroutines.Continuation;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.pump.ACoroutinePump;
import org.tellevik.framework.model.userstory.UrisModelUserStory;
import org.tellevik.framework.task.AsyncResult;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.util.Log;

public class UserStoriesPump extends ACoroutinePump<IDataRoot, IDataRoot, MTGObjectExError> {
    private static final String LOG_TAG = "UserStoriesPump";
    private static final String EXTRA_USER_STORY_URI = "extra_user_story_uri";
    private static final String EXTRA_USER_STORY_UUID = "extra_user_story_uuid";
    /**
     * Fixed at construction, so attachContext and detachContext always agree on whether the
     * observer is registered.
     */
    private final boolean mTrackChange;

    private String mUserStoryUUID;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the pump, so
     * onChange runs on that thread, and construction needs a thread with a looper.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Changes that arrive after the pump is destroyed are dropped instead of starting a
            // new request. A load still running may have read the stories before this change, so
            // it is cancelled and the stories are read again (request drops a call while busy).
            if (!isDestroyed()) {
                cancelRequest();
                Bundle args = new Bundle();
                args.putParcelable(EXTRA_USER_STORY_URI, uri);
                request(args);
            }
        }
    };


    public UserStoriesPump(String id, String tag, boolean trackChange, Bundle savedState){
        super(id, tag);
        // A null saved state or a missing key leaves the UUID null, and execute then queries the
        // whole stories URI.
        mUserStoryUUID = (savedState != null? savedState.getString(EXTRA_USER_STORY_UUID) : null);
        mTrackChange = trackChange;
    }

    @Override
    public void attachContext(Context context) {
        super.attachContext(context);

        if (mTrackChange){
            Uri uri = UrisModelUserStory.getUserStoriesUri();
            // notifyForDescendants is true, so changes to URIs beneath the stories URI also notify
            // the observer.
            context.getContentResolver().registerContentObserver(uri, true, mContentObserver);
        }
    }

    @Override
    protected MTGObjectExError extractError(IDataRoot iDataRoot) {
        if (iDataRoot == null){
            // execute reports a failure only by returning null, so every caught exception ends
            // here as an error. Any non-null root counts as success, even one with no stories.
            return new MTGObjectExError(9, new AsyncResult.Error((short) 0, "user stories error"));
        }
        return null;
    }

    @Override
    protected IDataRoot extractData(IDataRoot data, Bundle args) {
        return data;
    }

    @Override
    protected Object execute(Bundle args, Continuation<? super IDataRoot> $completion) {
        DownloadContentProviderClient client = new DownloadContentProviderClient(getContext());

        try {
            // The UUID is read when the query runs, so setUserStoryUUID affects the next request
            // but not a load that is already running.
            Uri uri = (mUserStoryUUID != null ? UrisModelUserStory.getUserStoryUri(mUserStoryUUID) : UrisModelUserStory.getUserStoriesUri());
            // The one bound argument fills the single ?, so a row is kept when published_status is
            // NULL or differs from created, and only if last_updated is set.
            return client.query(uri,
                    "(published_status IS NULL OR published_status <> ?) AND last_updated IS NOT NULL",
                            new String[]{"created"});
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, e);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, e);
        } catch (IOException e) {
            Log.e(LOG_TAG, e);
        } finally {
            // Runs on both the success path and the failure path, so the client is released before
            // execute returns.
            client.release();
        }
        return null;

    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_USER_STORY_UUID, mUserStoryUUID);
        return bundle;
    }

    @Override
    public void detachContext() {
        if (mTrackChange){
            // getContext still returns the attached context here, because super.detachContext runs
            // only after this call.
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
        }

        super.detachContext();
    }

    public void setUserStoryUUID(String userStoryUUID) {
        this.mUserStoryUUID = userStoryUUID;
    }
}
