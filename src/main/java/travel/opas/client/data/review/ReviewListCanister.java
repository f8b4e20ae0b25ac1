/*
 * Chooses one of two pumps in the constructor and hands it to the base canister: the local
 * MyReviewPump or ReviewsTankerPump given the uri. MyReviewPump ties change tracking to its
 * context: attachContext registers a local broadcast receiver for review insert and update actions
 * when trackChanges is set, and detachContext removes it, so reloads happen only while a context
 * is attached. Each load calls MyReviewLoader synchronously; a null result becomes an error and
 * any other result is passed through as data.
 */
package travel.opas.client.data.review;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kotlin.coroutines.Continuation;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.pump.ACoroutinePump;
import org.tellevik.framework.task.AsyncResult;

import travel.opas.client.model.review.download.ModelReviewDownloadProvider;

/**
 * The reviews of one object: the user's own ones kept in the download content provider (local),
 * or the server's ones, page by page. Local reviews may be reloaded whenever a review is stored or
 * its sync state changes (trackChanges). A null URI takes all local reviews.
 */
public class ReviewListCanister extends ListDataRootCanister {

    public ReviewListCanister(String name, String logTag, Bundle extra, boolean local, boolean trackChanges, String uri) {
        super(name, logTag, extra, -1);
        if (local) {
            applyPump(new MyReviewPump(name, logTag, trackChanges, uri));
        } else {
            ReviewsTankerPump pump = new ReviewsTankerPump(name, logTag);
            pump.setUri(uri);
            applyPump(pump);
        }
    }

    /**
     * Loads the user's reviews through MyReviewLoader on the pump's worker.
     */
    private static class MyReviewPump extends ACoroutinePump<IDataRoot, IDataRoot, MTGObjectExError> {
        private final boolean mTrackChanges;
        private final String mUri;

        private final BroadcastReceiver mReviewsChanged = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // request(null) starts a new load with no arguments, so each insert or update
                // notice reloads the whole list rather than patching it.
                request(null);
            }
        };

        MyReviewPump(String name, String tag, boolean trackChanges, String uri) {
            super(name, tag);
            mTrackChanges = trackChanges;
            mUri = uri;
        }

        @Override
        public void attachContext(Context context) {
            super.attachContext(context);
            // Registration happens only with trackChanges; detachContext checks the same flag so
            // it never unregisters a receiver that was not registered.
            if (mTrackChanges) {
                IntentFilter filter = new IntentFilter(ModelReviewDownloadProvider.ACTION_REVIEW_INSERTED);
                filter.addAction(ModelReviewDownloadProvider.ACTION_REVIEW_UPDATED);
                LocalBroadcastManager.getInstance(context).registerReceiver(mReviewsChanged, filter);
            }
        }

        @Override
        public void detachContext() {
            // The null check skips unregistering when no context is attached; this runs before
            // super.detachContext.
            if (mTrackChanges && getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReviewsChanged);
            }
            super.detachContext();
        }

        @Override
        protected Object execute(Bundle args, Continuation<? super IDataRoot> cont) {
            // The continuation is not used; the loader's result is returned directly, and a null
            // mUri makes the loader read all local reviews.
            return new MyReviewLoader(getContext(), mUri).loadInBackground();
        }

        @Override
        protected IDataRoot extractData(IDataRoot data, Bundle args) {
            // The loaded root is the data as is, with no transformation.
            return data;
        }

        @Override
        protected MTGObjectExError extractError(IDataRoot data) {
            // Only a null load result is an error; any non-null root, even one with no reviews,
            // counts as success.
            return data == null ? new MTGObjectExError(6, new AsyncResult.Error((short) 0, "reviews error")) : null;
        }
    }
}
