/*
 * Takes the result of sign-in for bookmark sync and starts the sync, holding back work until the
 * fragment is resumed. On success it registers a content observer on the bookmark uri, tells the
 * sync listeners that sync has started and passes the token to AccountHelper. When that exact uri
 * later changes, the observer ends the sync and notifies the listeners. A sync start or error
 * toast that arrives while the fragment is paused is queued and run in order from onResume. The
 * canister methods are stubs, so an activity can treat this as a canister fragment although it
 * holds no canister.
 */
package travel.opas.client.ui.bookmarks;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.data.ui.ICanisterFragmentClient;
import org.tellevik.framework.model.bookmark.UrisModelBookmark;

import travel.opas.client.R;
import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.account.aws.AWSUser;
import travel.opas.client.record.AccountHelper;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class BookmarksAuthResultFragment extends Fragment implements ICanisterFragment, IAuthResultListener {
    private static final String LOG_TAG = BookmarksAuthResultFragment.class.getSimpleName();

    /**
     * Holds tasks that arrive while the fragment is paused; onResume runs them first-in,
     * first-out.
     */
    private Queue<Runnable> mResumeTasksQueue = new ArrayDeque<Runnable>();

    private BookmarksContentObserver mContentObserver;
    private ContentResolver mContentResolver;
    private List<IBookmarksSyncListener> mSyncListeners = new LinkedList<IBookmarksSyncListener>();
    /**
     * Set to true in startSync and back to false only when the observer sees the bookmark uri
     * change.
     */
    private boolean mSyncInProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps the queue, listeners and observer across activity
        // re-creation.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity act = getActivity();
        // Only an activity that implements the client interface is told the fragment is ready; any
        // other activity gets no call.
        if (act instanceof ICanisterFragmentClient) {
            Log.d(LOG_TAG, "Notify canister client activity about this fragment ready");
            ((ICanisterFragmentClient) act).onCanisterFragmentReady(this, getTag());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnResumeTasks();
    }


    public void addSyncListener(IBookmarksSyncListener syncListener) {
        mSyncListeners.add(syncListener);
    }

    public void removeSyncListener(IBookmarksSyncListener syncListener) {
        mSyncListeners.remove(syncListener);
    }

    public boolean isSyncInProgress() {
        return mSyncInProgress;
    }

    @Override
    public void onAuthenticated(final String token) {
        if (isResumed()) {
            startSync(token);
        } else {
            mResumeTasksQueue.offer(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the task runs; if the fragment is not resumed the task
                    // only logs and no sync starts.
                    if (!BookmarksAuthResultFragment.this.isResumed()) {
                        Log.e(LOG_TAG, "Fragment was not resumed when attempted to run on-resume task");
                    } else {
                        startSync(token);
                    }
                }
            });
        }
    }

    @Override
    public void onFailed(int errorCode, String reason) {
        Log.e(LOG_TAG, "Authentication failed when attempted to sync bookmarks, error = %d, reason = %s", errorCode, reason);
        int errorText;
        switch (errorCode) {
            // Code 4 maps to -1, which fails the errorText > 0 check below, so no toast is shown.
            case 4:
                errorText = -1;
                break;
            case 5:
                // Logout
                AWSUser.getUser(getContext().getApplicationContext()).logOut();
                AccountHelper.onSignOut(getActivity(), false);
                PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksAddSignInDialog(true);
                PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksSyncSignInDialog(true);
                errorText = R.string.bookmarks_sync_error_toast;
                break;
            default:
                errorText = R.string.bookmarks_sync_error_toast;
                break;
        }

        if (errorText > 0) {
            if (isResumed()) {
                Toast.makeText(getActivity(), errorText, Toast.LENGTH_LONG).show();
            } else {
                final int errorMessageResId = errorText;
                // This task has no resumed check, because the queue is drained only from onResume.
                mResumeTasksQueue.add(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), errorMessageResId, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private void startSync(String token) {

        mSyncInProgress = true;

        // One observer is reused across syncs; a new one is created only after a completed sync
        // has cleared the field.
        if (mContentObserver == null) {
            mContentObserver = new BookmarksContentObserver(new Handler());
        }
        mContentResolver = getActivity().getContentResolver();
        // With descendants set to true, changes under the bookmark uri are delivered too, but
        // onChange reacts only to an exact match.
        mContentResolver.registerContentObserver(UrisModelBookmark.getBookmarkUri(), true, mContentObserver);

        for (IBookmarksSyncListener bookmarksSyncListener : mSyncListeners) {
            bookmarksSyncListener.onBookmarksSyncStarted();
        }

        AccountHelper.onSignIn(getActivity(), token);
    }

    private void runOnResumeTasks() {
        // Polling removes each task as it runs, so every task runs once, and a task queued while
        // the loop runs is also run before the loop ends.
        while (!mResumeTasksQueue.isEmpty()) {
            Runnable task = mResumeTasksQueue.poll();
            task.run();
        }
    }


    @Override
    public void onActivityPostResume() {

    }

    @Override
    public boolean isReady() {
        // Reports ready at once; this fragment holds no canister, so findCanister returns null and
        // both listener calls return false.
        return true;
    }

    @Override
    public ICanister findCanister(String canisterId) {
        return null;
    }

    @Override
    public boolean addCanisterListener(String tag, ICanisterListener listener) {
        return false;
    }

    @Override
    public boolean removeCanisterListener(String tag, ICanisterListener listener) {
        return false;
    }

    @Override
    public void setFragmentAsRetain() {
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // Unregisters only when a sync registered the observer and a completed sync has not
        // already cleared the resolver or the observer.
        if (mContentResolver != null && mContentObserver != null) {
            mContentResolver.unregisterContentObserver(mContentObserver);
        }
        mContentResolver = null;
        super.onDestroy();
    }

    private class BookmarksContentObserver extends ContentObserver {

        public BookmarksContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            // An exact match with the bookmark uri ends the sync for every registered listener.
            if (UrisModelBookmark.getBookmarkUri().equals(uri)) {
                mSyncInProgress = false;
                for (IBookmarksSyncListener syncListener : mSyncListeners) {
                    syncListener.onBookmarksSyncCompleted();

                    // Because of the null check, the unregister runs only during the first
                    // listener's pass; it then clears the resolver and the observer, so the next
                    // sync creates a new observer.
                    if (mContentResolver != null) {
                        mContentResolver.unregisterContentObserver(mContentObserver);
                        mContentObserver = null; // Don't need it anymore too.
                        mContentResolver = null;
                    }
                }
            }
        }
    }
}
