/*
 * Base for group playbacks that hold many child objects: it fetches the group's children in pages
 * on a background task, keeps them in one pager, and answers lookups, containment checks and
 * child-media notifications from that pager. loadChildrenObject starts at most one
 * LoadChildrenAsyncTask at a time and queues every caller's listener. The task builds one request
 * with a page entity per 20 children, and the callback appends each returned page to mChildren;
 * optional numbering then rewrites the children's JSON. Until the children arrive, findChild falls
 * back to the superclass lookup. onDestroyed cancels any running load and drops loaded data, so a
 * later call starts a new load.
 */
package travel.opas.client.playback;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tellevik.core2.DataRootPager;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IPlayback;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.PredefinedPaths1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.playback.trigger.Trigger;
import travel.opas.client.util.Log;

public abstract class APlaybackGroup extends APlayback implements IPlaybackGroupBinder {

    private static final String LOG_TAG = "APlaybackGroup";
    /**
     * Non-null only while a load is in flight, and isChildrenLoading reports exactly that; finish
     * clears it only if it still points at the task that is ending.
     */
    private LoadChildrenAsyncTask mLoadChildrenTask;
    /**
     * Callers waiting for the in-flight load; each gets progress and then one completion or error
     * call, after which finish clears the list.
     */
    private LinkedList<IGroupPlaybackChildrenLoadListener> mChildrenLoadListeners = new LinkedList<IGroupPlaybackChildrenLoadListener>();
    /**
     * Bundle keys that carry a page's child count and the overall child count on each request
     * entity; the progress listener reads them back.
     */
    private static final String EXTRA_NUMBER_OF_OBJECTS = APlaybackGroup.class.getSimpleName() + "#EXTRA_NUMBER_OF_OBJECTS";
    private static final String EXTRA_TOTAL_NUMBER_OF_OBJECTS = APlaybackGroup.class.getSimpleName() + "#EXTRA_TOTAL_NUMBER_OF_OBJECTS";
    /**
     * Null until a load stores at least one page, and null again after onDestroyed;
     * isChildrenLoaded reports whether it is set.
     */
    private DataRootPager mChildren;
    /**
     * Copy-on-write, so the notify loops walk a snapshot and a listener can unregister itself from
     * inside its callback.
     */
    private CopyOnWriteArrayList<IPlaybackChildrenMediaListener> mChildrenMediaListeners = new CopyOnWriteArrayList<>();

    public APlaybackGroup(Context context, PlaybackDescriptor descriptor, IMTGObject mtgObject, Trigger trigger, boolean showNotification) throws IllegalArgumentException {
        super(context, descriptor, mtgObject, trigger, showNotification);
    }

    public abstract boolean playChild(PlaybackDescriptor descriptor, Trigger trigger, Bundle extra);

    public abstract void destroyChild(PlaybackDescriptor descriptor, Bundle extra);

    public abstract void stopChild(PlaybackDescriptor descriptor, Bundle extra);

    /**
     * Overridable; by default a child can be played exactly when contains accepts it.
     */
    public boolean canPlayChild(PlaybackDescriptor descriptor) {
        return contains(descriptor);
    }

    @Override
    public boolean contains(PlaybackDescriptor descriptor) {
        // A child counts only in the group's own language, so a descriptor in another language is
        // rejected even if its uuid matches. Before the children load, the uuid test goes through
        // the superclass findChild.
        return mDescriptor.mLanguage.equals(descriptor.mLanguage) && findChild(descriptor.mUuid) != null;
    }

    /**
     * A group that needs no preparation step (isPrepared() true from the start) answers at once;
     * TourPlayback and FreeWalkingPlayback prepare their own way.
     */
    @Override
    public void preparePlayback(IPlaybackPrepareListener listener) {
        listener.onPlaybackPrepareComplete();
    }

    @Override
    public void unregisterPlaybackPrepareListener(IPlaybackPrepareListener listener) {
    }

    @Override
    public boolean isPreparing() {
        return false;
    }

    @Override
    public void cancelPreparing() {
    }

    @Override
    public boolean isStarted() {
        // Only PLAYING counts as started; any other state returns false.
        return getState() == PlaybackState.PLAYING;
    }

    @Override
    public ISinglePlaybackBinder getCurrentSinglePlaybackBinder() {
        // Returns null at this level, so callers must handle null.
        return null;
    }

    @Override
    public void unregisterChildrenLoadListener(IGroupPlaybackChildrenLoadListener listener) {
        mChildrenLoadListeners.remove(listener);
    }

    @Override
    public void registerPlaybackChildrenMediaListener(IPlaybackChildrenMediaListener listener) {
        // Registering the same listener twice is ignored, so it gets each notification once.
        if (!mChildrenMediaListeners.contains(listener)) {
            mChildrenMediaListeners.add(listener);
        }
    }

    @Override
    public void unregisterPlaybackChildrenMediaListener(IPlaybackChildrenMediaListener listener) {
        mChildrenMediaListeners.remove(listener);
    }

    /**
     * The three notify methods share this loop and differ only in the callback they invoke; each
     * passes this group and the child's uuid.
     */
    protected void notifyChildAudioPlayed(String childUuid) {
        Iterator<IPlaybackChildrenMediaListener> it = mChildrenMediaListeners.iterator();
        while (it.hasNext()) {
            IPlaybackChildrenMediaListener listener = it.next();
            listener.onPlaybackChildAudioPlayed(this, childUuid);
        }
    }

    protected void notifyChildVideoPlayed(String childUuid) {
        Iterator<IPlaybackChildrenMediaListener> it = mChildrenMediaListeners.iterator();
        while (it.hasNext()) {
            IPlaybackChildrenMediaListener listener = it.next();
            listener.onPlaybackChildVideoPlayed(this, childUuid);
        }
    }

    protected void notifyChildQuizPlayed(String childUuid) {
        Iterator<IPlaybackChildrenMediaListener> it = mChildrenMediaListeners.iterator();
        while (it.hasNext()) {
            IPlaybackChildrenMediaListener listener = it.next();
            listener.onPlaybackChildQuizAnswered(this, childUuid);
        }
    }

    @Override
    public IMTGObject getChildObject(String childMTGObjectUuid) {
        // Returns null when children are not loaded yet; unlike findChild, there is no superclass
        // fallback.
        if (mChildren != null) {
            List<JsonElement> data = mChildren.getDataAsList(JsonElement.class);
            Model1_2 model = Models.ensureModel(
                    mChildren.getModel(), Model1_2.class);
            Iterator<JsonElement> it = data.iterator();
            while (it.hasNext()) {
                JsonElement next = it.next();
                // Uuids are matched ignoring case here, while findChild needs an exact match.
                if (childMTGObjectUuid.equalsIgnoreCase(model.getMTGObjectUuid(next))) {
                    return model.getMTGObject(next);
                }
            }
        }
        return null;
    }

    @Override
    public IMTGObject findChild(String uuid) {
        if (mChildren == null) {
            return super.findChild(uuid);
        }
        Model1_2 model = Models.ensureModel(mChildren.getModel(), Model1_2.class);
        // Scans the stored children in pager order and returns the first exact uuid match, or
        // null.
        Iterator<JsonElement> dataIterator = mChildren.getIterator(JsonElement.class);
        while (dataIterator.hasNext()) {
            JsonElement next = dataIterator.next();
            if (uuid.equals(model.getMTGObjectUuid(next))) {
                return model.getMTGObject(next);
            }
        }
        return null;
    }


    @Override
    public IDataRoot getChildren() {
        return mChildren;
    }

    @Override
    public boolean isChildrenLoaded() {
        return mChildren != null;
    }

    @Override
    public boolean isChildrenLoading() {
        return mLoadChildrenTask != null;
    }

    @Override
    public void loadChildrenObject(IGroupPlaybackChildrenLoadListener listener, boolean numberChildObjectsBasedOnOrder) {
        Log.d(LOG_TAG, "Load children MTG objects");
        // Children are requested by this object's uuid and counted from its first content, so the
        // object must be present first.
        if (getMtgObject() == null) {
            throw new IllegalStateException("Quest MTG object not loaded");
        }
        if (mChildren != null) {
            Log.d(LOG_TAG, "Children data already loaded");
            // Already loaded: the listener is called at once and is not kept, and the numbering
            // flag has no effect.
            listener.onPlaybackChildrenLoadingComplete(this);
        } else if (mLoadChildrenTask == null) {
            mChildrenLoadListeners.add(listener);
            // The numbering flag applies only to a task started here; a caller who joins a running
            // load gets that task's choice.
            mLoadChildrenTask = new LoadChildrenAsyncTask(numberChildObjectsBasedOnOrder);
            mLoadChildrenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.d(LOG_TAG, "Children request is in progress");
            // A load is already running: the listener joins it and hears its progress and result.
            mChildrenLoadListeners.add(listener);
        }
    }

    @Override
    protected void onDestroyed(PlaybackState previousState, Bundle extra) {
        if (mLoadChildrenTask != null) {
            // cancel(true) may interrupt the background thread; onCancelled then calls finish,
            // which sees the cleared field and drops the queued listeners without notifying them.
            mLoadChildrenTask.cancel(true);
        }
        mLoadChildrenTask = null;
        // Dropping the data makes isChildrenLoaded false and sends findChild back to the
        // superclass.
        mChildren = null;
    }

    /**
     * The Boolean result is true when the request was canceled; errors travel separately in
     * mPlaybackError.
     */
    private class LoadChildrenAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        private Request mLoadChildrenRequest;
        /**
         * Set by the callback when the response or this task is canceled; doInBackground returns
         * it.
         */
        private boolean mCanceled;
        private PlaybackError mPlaybackError;
        /**
         * Children per request entity, and also the step of the page loop.
         */
        final int PAGE_SIZE = 20;
        private boolean mAssignNumbers;

        public LoadChildrenAsyncTask(boolean assignNumbers) {
            mAssignNumbers = assignNumbers;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Log.d(LOG_TAG, "%s Initiate children request", getLogTag());
            String childrenLanguage = getDescriptor().mLanguage;
            RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(mContext);
            builder.tankerDomains(new String[]{"download.izi.travel", "server.izi.travel"});
            int childrenCount = mMtgObject.getFirstContent().getChildrenCount();
            // One entity per 20 children, plus one: for 45 children, 45 / 20 = 2, so there are 3
            // entities at offsets 0, 20 and 40 that count 20, 20 and 5.
            int pages = childrenCount / PAGE_SIZE + 1;
            for (int i = 0; i < pages; i++) {
                int offset = i * PAGE_SIZE;
                // The last page counts only the remainder. This count goes into the entity extra
                // for progress, while the request itself always asks for PAGE_SIZE.
                int noOfChildrenToLoad = childrenCount - offset >= PAGE_SIZE ? PAGE_SIZE : childrenCount - offset;
                Bundle extra = new Bundle();
                extra.putInt(EXTRA_NUMBER_OF_OBJECTS, noOfChildrenToLoad);
                extra.putInt(EXTRA_TOTAL_NUMBER_OF_OBJECTS, childrenCount);
                Request.Entity entity = builder.createGetMtgObjectChildren(Action.GET, mMtgObject.getUuid(), new String[]{childrenLanguage}, false,
                        true, true, true, true, PAGE_SIZE, offset, null, true, null, null, extra, PredefinedPaths1_2.SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN, null);
                // Each entity reports its completion to the shared listener, which turns finished
                // pages into a percentage.
                entity.setProgressListener(mLocalProgressListener);
                builder.appendEntity(entity);
            }
            // All pages go into one request, so one callback receives every page entity.
            mLoadChildrenRequest = builder.build(mContext);
            Tankers.mInstance.initiateRequest(mLoadChildrenRequest, new ChildrenLoadCallback(), false, null);
            // Numbers are written only when no error was recorded and at least one page is stored.
            if (mPlaybackError == null && mChildren != null) {
                if(mAssignNumbers) {
                    assignNumbers();
                }
            }
            // Becomes the canceled argument of onPostExecute.
            return mCanceled;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress is dropped once the request is gone or canceled.
            if (mLoadChildrenRequest != null && !mLoadChildrenRequest.isCanceled() && mChildrenLoadListeners != null) {
                Iterator<IGroupPlaybackChildrenLoadListener> iterator1 = mChildrenLoadListeners.iterator();
                while (iterator1.hasNext()) {
                    iterator1.next().onPlaybackChildrenLoadingProgress(APlaybackGroup.this, values[0].intValue());
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean canceled) {
            // An error takes priority over completion, and a canceled load with no error notifies
            // nobody; in every case finish runs afterwards.
            if (mPlaybackError != null) {
                Iterator<IGroupPlaybackChildrenLoadListener> iterator2 = mChildrenLoadListeners.iterator();
                while (iterator2.hasNext()) {
                    iterator2.next().onPlaybackChildrenLoadingError(APlaybackGroup.this, mPlaybackError);
                }
            } else if (!canceled) {
                Iterator<IGroupPlaybackChildrenLoadListener> iterator1 = mChildrenLoadListeners.iterator();
                while (iterator1.hasNext()) {
                    iterator1.next().onPlaybackChildrenLoadingComplete(APlaybackGroup.this);
                }
            }
            finish();
        }

        @Override
        protected void onCancelled() {
            finish();
        }

        private void finish() {
            mLoadChildrenRequest = null;
            // A task replaced by a newer one must not clear the newer task's field or listeners.
            // Null also qualifies, because onDestroyed clears the field before cancellation
            // completes.
            if (mLoadChildrenTask == null || mLoadChildrenTask == LoadChildrenAsyncTask.this) {
                mLoadChildrenTask = null;
                mChildrenLoadListeners.clear();
            }
        }

        private Request.IRequestEntityProgressListener mLocalProgressListener = new Request.IRequestEntityProgressListener() {

            // Running count of children in completed pages, shared by all entities of this task.
            private int mTotalLoaded;

            @Override
            public void onRequestEntityProgress(Request.Entity entity, long totalBytes, long currentBytes,
                                                long deltaBytes) {
            }

            @Override
            public void onRequestEntityComplete(Request.Entity entity, boolean canceledOrFailed) {
                if (!canceledOrFailed) {
                    int loaded = entity.getExtra().getInt(EXTRA_NUMBER_OF_OBJECTS);
                    int total = entity.getExtra().getInt(EXTRA_TOTAL_NUMBER_OF_OBJECTS);
                    mTotalLoaded += loaded;
                    // Percent of the total, at least 1: with 45 children, the first page gives 20
                    // / 45 * 100 = 44.4, which is cast to 44, and the last page reaches 100.
                    int progress = (int) Math.max(((float) mTotalLoaded / total) * 100f, 1f);
                    publishProgress(progress);
                }
                // Detaches itself so the entity keeps no further reference to this task.
                entity.setProgressListener(null);
            }

        };

        private class ChildrenLoadCallback extends RequestCallback {
            @Override
            protected void onRequestComplete(Response response) {
                // A canceled response or task stores nothing and records no error.
                if (response.isCanceled() || isCancelled()) {
                    mCanceled = true;
                    return;
                }
                if (response.isOk()) {
                    for (Response.Entity entity : response.getEntities()) {
                        IDataRoot data = entity.getValue();
                        if (mChildren == null) {
                            Model1_2 model = Models.ensureModel(data.getModel(),
                                    Model1_2.class);
                            // The pager is created once, from the model of the first page that
                            // arrives.
                            mChildren = new DataRootPager(model, -1);
                        }
                        // Each entity of an OK response is appended as a page, in response order.
                        mChildren.addPage(data, true);
                    }
                } else {
                    // Error codes collapse into three PlaybackError values: 4 gives 2; 1, 2, 3 and
                    // 6 give 1; any other code gives 0.
                    int errorCode = response.getError().getErrorCode();
                    switch (errorCode) {
                        case 4:
                            mPlaybackError = new PlaybackError(2);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                            mPlaybackError = new PlaybackError(1);
                            break;
                        default:
                            mPlaybackError = new PlaybackError(0);
                            break;
                    }
                }
            }
        }

        /**
         * Assigns playback order numbers (1, 2, 3...) to the visible tourist attraction children
         * according to the order of the first content's {@link IPlayback}, if one is given.
         */
        private void assignNumbers() {
            IPlayback playbackMTGObject = mMtgObject.getFirstContent().getPlayback();
            // Without a playback order nothing is numbered.
            if(playbackMTGObject != null && playbackMTGObject.getOrder() != null) {
                int numberCounter = 1;
                List<JsonElement> children = mChildren.getDataAsList(JsonElement.class);
                Model1_2 model = Models.ensureModel(
                        mChildren.getModel(), Model1_2.class);
                List<String> order = Arrays.asList(playbackMTGObject.getOrder());
                Map<String, Integer> childrenNumbers = new HashMap<>();
                // Numbers follow the order list, not pager order. An order uuid that matches no
                // child takes no number, and neither does a child that is hidden or whose isTA()
                // is false. For order A, B, C with B hidden, A gets 1 and C gets 2.
                for (String uuid : order) {
                    Iterator<JsonElement> iterator = children.iterator();
                    while (iterator.hasNext()) {
                        JsonElement child = iterator.next();
                        String childUuid = model.getMTGObjectUuid(child);
                        if(childUuid.equals(uuid)) {
                            IMTGObject o = model.getMTGObject(child);
                            if(o.isTA() && !o.isHidden()) {
                                childrenNumbers.put(uuid, numberCounter++);
                            }
                        }
                    }
                }

                // A second pass writes each number into the child's location object under the key
                // number; a child with no location is left unchanged even if it got a number.
                Iterator<JsonElement> iterator = children.iterator();
                while(iterator.hasNext()) {
                    JsonElement child = iterator.next();
                    Integer childNumber = childrenNumbers.get(model.getMTGObjectUuid(child));
                    if(childNumber != null) {
                        JsonElement location = child.getAsJsonObject().get("location");
                        if (location != null) {
                            location.getAsJsonObject().add("number", new JsonPrimitive(childNumber));
                        }
                    }
                }
            }
        }
    }
}
