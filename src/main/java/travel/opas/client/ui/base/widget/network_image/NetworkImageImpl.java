/*
 * Drives an image view through a small state machine that fetches a sized image through the
 * request framework and shows it, falling back to stub resources or colors for the empty and error
 * cases. The host view forwards setImagePath, layout, onAttachedToWindow and detachedFromWindow.
 * setImagePath moves the state to AWAIT_LOADING and then runs or posts loadImage, which waits for
 * the next layout while the view has no size. The request callback compares its path token with
 * the current State before showing a bitmap, so answers for a replaced path are dropped. Failures
 * can go to a RetryManager through RetryHandler, and stub bitmaps are decoded off the main thread
 * and cached in a static map.
 */
package travel.opas.client.ui.base.widget.network_image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.tellevik.core2.base.media.ImageRoot;
import org.tellevik.framework.retry.IErrorStrategy;
import org.tellevik.framework.retry.IRetryHandler;
import org.tellevik.framework.retry.RetryManager;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.utils.BitmapUtils;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.Log;

public class NetworkImageImpl implements INetworkImage {
    private static final String LOG_TAG = NetworkImageImpl.class.getSimpleName();

    /**
     * Static pool of three threads shared by every instance; both first requests and retries are
     * started on it.
     */
    private static Executor mExecutor = Executors.newFixedThreadPool(3);
    private final String mLogTag;
    /**
     * Code, path and request are always replaced together through the State.set overloads, so a
     * stale request never outlives its path.
     */
    private State mState = new State();

    private ImageViewDelegate mImageDelegate;

    private NetworkImageConfiguration mConfiguration;

    private final RetryHandler mRetryHandler = new RetryHandler();
    private RetryManager mRetryManager;
    private NetworkImageListener mImageListener;

    /**
     * Set when loadImage found a zero width or height; layout() then retries the load once the
     * view has been measured.
     */
    private boolean mRequestLoadOnLayout;
    /**
     * Cache subdirectory handed to each request entity as its temp dir; it is created in the
     * constructor.
     */
    private File mDecodeTempDir;

    /**
     * Shared by all instances and keyed by drawable resource id; soft references let the VM
     * reclaim stubs under memory pressure, after which loadStateImage decodes them again.
     */
    final static Map<Integer, SoftReference<Bitmap>> sStubsBitmaps = new HashMap<>(2);

    /**
     * One reusable runnable per instance: setData overwrites any pending data, so the callback
     * removes queued copies before posting it again.
     */
    private final SetBitmapRunnable mSetBitmapRunnable = new SetBitmapRunnable();
    private ImageRequestCallback mCallback = new ImageRequestCallback();
    private boolean mBackgroundSet;

    /**
     * Posted by setImagePath when a loading delay applies, and removed on detach, on a null path
     * and before each new path is posted.
     */
    private Runnable mLoadRunnable = new Runnable() {
        @Override
        public void run() {
            loadImage(false);
        }
    };


    /**
     * The loading background is applied before the state becomes INIT; the temp dir is not created
     * in edit mode.
     */
    public NetworkImageImpl(NetworkImageConfiguration config, String logTag, ImageViewDelegate imageDelegate) {
        mConfiguration = config;
        mLogTag = "[" + logTag + "]";
        mImageDelegate = imageDelegate;
        setBackground();
        mState.set(State.Code.INIT, null);

        mDecodeTempDir = new File(mImageDelegate.getContext().getCacheDir(), "img_tmp");
        if (!mImageDelegate.isInEditMode() && !mDecodeTempDir.exists()) {
            mDecodeTempDir.mkdir();
        }
    }

    /**
     * @param changed don't forget to call this method on layout
     * @param left    l
     * @param top     t
     * @param right   r
     * @param bottom  b
     */
    public void layout(boolean changed, int left, int top, int right, int bottom) {
        // Acts only after loadImage deferred for lack of size; passing true makes the callback
        // post the bitmap instead of setting it inside the layout pass.
        if (mRequestLoadOnLayout) {
            loadImage(true);
        }
    }

    /**
     * In case if view has being changed parent view (such as RecyclerView scrolled and ViewHolder recycled)
     * or view returns to visible state from hidden state - path should be reloaded to show correct image.
     */
    public void onAttachedToWindow() {
        setBackground();
        // After detachedFromWindow the state is INIT with the path kept, so reattaching requests
        // the same path again, with flags 0 and therefore no delay.
        if(mState.getCode() == State.Code.INIT && mState.getImagePath() != null) {
            setImagePath(mState.getImagePath(), 0);
        }
    }

    /**
     * Stops request
     */
    public void detachedFromWindow() {
        // Cancels a pending retry, a queued delayed load and any live request, then keeps the path
        // in INIT so onAttachedToWindow can restart it.
        stopLoadingRetry();
        mImageDelegate.removeCallbacks(mLoadRunnable);
        // Only LOADING and RETRYING states carry a Request; every other set call stores null.
        if (mState.getCode() == State.Code.LOADING || mState.getCode() == State.Code.RETRYING) {
            mState.getRequest().cancel();
        }
        mState.set(State.Code.INIT, mState.getImagePath());
    }

    /**
     * Set desired image path.
     *
     * @param path  path to be loaded
     * @param flags loading flags; if bit 1 is set, loading is delayed by the configured loading delay
     */
    @Override
    public void setImagePath(INetworkImagePath path, long flags) {
        stopLoadingRetry();
        // A null path clears the state, reports completion with a null path and shows the default
        // stub or color.
        if (path == null) {
            mImageDelegate.removeCallbacks(mLoadRunnable);
            mState.set(State.Code.INIT, null, null);
            notifyLoadingComplete(null);
            loadStateImage(State.Code.DISPLAY_DEFAULT);
            return;
        }

        // DISPLAYING or AWAIT_LOADING with an equal path returns early; INIT, DISPLAY_ERROR and
        // DISPLAY_DEFAULT match no case and always go on to load.
        switch (mState.getCode()) {
            case DISPLAYING:
                if (mState.getImagePath().equals(path)) { // image has already been loaded
                    return;
                }
                break;
            case AWAIT_LOADING:
                if (mState.getImagePath().equals(path)) { // no changes in path
                    return;
                }
                break;
            case LOADING:
                if (!mState.getImagePath().equals(path)) { // path has been changed, cancel previous request
                    mState.getRequest().cancel();
                }
                break;
            case RETRYING:
                // The request is cancelled whatever the path; the retry itself was already stopped
                // by stopLoadingRetry above.
                mState.getRequest().cancel();
                break;
        }
        Log.v(LOG_TAG, "%s Image loading requested for " + path.toString(), mLogTag);
        mImageDelegate.removeCallbacks(mLoadRunnable);
        mState.set(State.Code.AWAIT_LOADING, path);
        // Clears the previous bitmap so it is not shown while the new path loads.
        mImageDelegate.setImageBitmap(null);
        
        // Example: flags 1 with a 300 ms delay posts mLoadRunnable after 300 ms and clears
        // mRequestLoadOnLayout so an earlier layout cannot start it; flags 0 or a zero delay loads
        // at once.
        if ((flags & 1L) != 0 &&
                mConfiguration.getLoadingDelay() > 0) {
            mRequestLoadOnLayout = false;
            mImageDelegate.postDelayed(mLoadRunnable, mConfiguration.getLoadingDelay());
        } else {
            loadImage(false);
        }
    }

    public NetworkImageConfiguration getConfig() {
        return mConfiguration;
    }

    public void setConfig(NetworkImageConfiguration config) {
        mConfiguration = config;
    }

    /**
     * Set error strategy for component. This strategy will be applied if any error occurred during
     * loading process.
     *
     * @param strategy error strategy to be used
     */
    @Override
    public void setErrorStrategy(IErrorStrategy strategy) {
        // The manager is created on the first non-null strategy and reused after; a null strategy
        // destroys an existing manager.
        if (strategy != null) {
            if (mRetryManager == null) {
                mRetryManager = new RetryManager();
            }
            mRetryManager.setErrorStrategy(strategy);
        } else {
            if (mRetryManager != null) {
                mRetryManager.destroy();
            }
        }
    }

    public void setImageListener(NetworkImageListener listener) {
        mImageListener = listener;
    }

    private void loadImage(boolean layoutPass) {
        // Delayed runnables and layout passes can arrive after the state has moved on; this check
        // makes them do nothing.
        if (mState.getCode() != State.Code.AWAIT_LOADING) {
            Log.i(LOG_TAG, "%s Inconsistent state - " + mState.getCode().toString(), mLogTag);
            return;
        }

        int width = mImageDelegate.getWidth();
        int height = mImageDelegate.getHeight();
        INetworkImagePath imagePath = mState.getImagePath();
        mRequestLoadOnLayout = false;

        if (imagePath != null) {

            boolean requestWithoutDimensions = mConfiguration.getRequestWithoutDimensions();

            // Example: a view still measured 0x0 defers to layout; with requestWithoutDimensions
            // set, the request goes out at once with width and height 0.
            if ((width <= 0 || height <= 0) && !requestWithoutDimensions) {
                Log.v(LOG_TAG, "%s Layout params unknown, do request on layout", mLogTag);
                mRequestLoadOnLayout = true;
                return;
            }

            Log.v(LOG_TAG, "%s Requesting image loading for " + imagePath.toString(), mLogTag);

            Set<String> fields = new HashSet<>();
            fields.add("image");
            fields.add("data");
            fields.add("etag");

            Context context = mImageDelegate.getContext();
            // The authority is read from one builder and applied to a second builder, which then
            // carries the entity.
            String authority = new RequestBuilderModel1_2(context).getCurrentAuthority();

            // The builder's default tanker domain, as the playback notification's image requests use.
            RequestBuilderModel1_2 requestBuilder = (RequestBuilderModel1_2) new RequestBuilderModel1_2(context)
                    .authority(authority);

            Request.Entity entity = imagePath.getEntity(
                    requestBuilder,
                    requestWithoutDimensions ? 0 : width,
                    requestWithoutDimensions ? 0 : height,
                    "GetImageEntity", null, fields, null
            );
            entity.setTempDir(mDecodeTempDir);

            requestBuilder.appendEntity(entity);
            Request request = requestBuilder.build(context);

            // LOADING and the request are stored before the request starts, so the callback's
            // state check and detach's cancel both see them.
            mState.set(State.Code.LOADING, imagePath, request);
            notifyLoadingStarted(imagePath);
            // The callback is one object per instance, so this flag reflects the most recent
            // loadImage call.
            mCallback.setIsLayoutPass(layoutPass);
            Tankers.mInstance.ensureInitialized(context);
            // The path is passed as caller token and read back in onRequestComplete through
            // getCallerToken.
            Tankers.mInstance.initiateRequest(request, mCallback, true, mExecutor, null, imagePath);
        }
    }

    /**
     * A null bitmap still moves the state to DISPLAYING but leaves the view's image untouched.
     */
    private void setImageBitmap(INetworkImagePath path, Bitmap bitmap) {
        mState.set(State.Code.DISPLAYING, path);
        if (bitmap != null) {
            mImageDelegate.setImageBitmap(bitmap);
        }
    }

    private void loadStateImage(State.Code code) {
        // Runs only for the two stub states and only when not already in that state, so repeated
        // errors don't decode again; set(code) also drops the path and request.
        if (code != mState.getCode() && (code == State.Code.DISPLAY_DEFAULT || code == State.Code.DISPLAY_ERROR)) {
            mState.set(code);
            int imgResId = 0, colorResId;
            if (code == State.Code.DISPLAY_DEFAULT) {
                imgResId = mConfiguration.getDefaultResId();
                colorResId = mConfiguration.getDefaultColorResId();
            } else {
                imgResId = mConfiguration.getErrorResId();
                colorResId = mConfiguration.getErrorColorResId();
            }

            // A stub image comes from the cache or is decoded asynchronously at the current view
            // size, and any color is laid behind it; with only a color the image is cleared and
            // the color applied.
            if (imgResId > 0) {
                SoftReference<Bitmap> ref = sStubsBitmaps.get(imgResId);
                Bitmap b = null;
                if (ref != null) {
                    b = ref.get();
                }
                if (b == null) {
                    LoadBitmapFromRes asyncTask = new LoadBitmapFromRes();
                    asyncTask
                            .execute(asyncTask.new ImageParams(code, imgResId, mImageDelegate.getWidth(), mImageDelegate.getHeight()));
                } else {
                    mImageDelegate.setImageBitmap(b);
                }

                if (colorResId > 0) {
                    mImageDelegate.setBackgroundFromColorRes(colorResId);
                }
            } else if (colorResId > 0) {
                mImageDelegate.setImageBitmap(null);
                mImageDelegate.setBackgroundFromColorRes(colorResId);
            } else {
                mImageDelegate.setImageBitmap(null);
            }
        }
    }

    private void stopLoadingRetry() {
        // A non-null handler request means a retry is pending; otherwise there is nothing to stop.
        if (mRetryManager != null && mRetryHandler.mRequest != null) {
            mRetryManager.stopRetry(mRetryHandler);
            mRetryHandler.clear();
        }
    }

    private void setBackground() {
        if (!mBackgroundSet) {
            mBackgroundSet = true;
            int[] colors = mConfiguration.getLoadingColors();
            if (colors != null) {
                // With several colors one is picked at random, seeded from the clock, and entries
                // of 0 or less are skipped; a single entry is applied directly.
                if (colors.length > 1) {
                    int position = new Random(System.currentTimeMillis()).nextInt(colors.length);
                    int color = colors[position];
                    if (color > 0) {
                        mImageDelegate.setBackgroundFromColorRes(color);
                    }
                } else {
                    mImageDelegate.setBackgroundFromColorRes(colors[0]);
                }
            }
        }
    }

    private void notifyLoadingStarted(INetworkImagePath path) {
        if (mImageListener != null) {
            mImageListener.onLoadingStart(path);
        }
    }

    private void notifyLoadingError(INetworkImagePath path) {
        if (mImageListener != null) {
            mImageListener.onLoadingError(path);
        }
    }

    private void notifyLoadingComplete(INetworkImagePath path) {
        if (mImageListener != null) {
            mImageListener.onLoadingComplete(path);
        }
    }

    private void notifyLoadingCancel(INetworkImagePath path) {
        if (mImageListener != null) {
            mImageListener.onLoadingCancel(path);
        }
    }

    /**
     * Holds the current state code, path and request; each set overload nulls the fields it is not
     * given.
     */
    private static class State {

        enum Code {
            INIT, AWAIT_LOADING, LOADING, RETRYING, DISPLAYING,
            DISPLAY_ERROR, DISPLAY_DEFAULT
        }

        private Code mCode;
        private INetworkImagePath mImagePath;
        private Request mRequest;

        public void set(Code code) {
            mCode = code;
            mImagePath = null;
            mRequest = null;
        }

        public void set(Code code, INetworkImagePath path) {
            mCode = code;
            mImagePath = path;
            mRequest = null;
        }

        public void set(Code code, INetworkImagePath path, Request request) {
            mCode = code;
            mImagePath = path;
            mRequest = request;
        }

        public Code getCode() {
            return mCode;
        }

        public INetworkImagePath getImagePath() {
            return mImagePath;
        }

        public Request getRequest() {
            return mRequest;
        }
    }

    /**
     * Used when a result arrives during a layout pass; it runs later on the view's queue, applies
     * the bitmap only if the same path is still loading or retrying, and always clears its data.
     */
    private class SetBitmapRunnable implements Runnable {
        private INetworkImagePath mTokenPath;
        private Bitmap mBitmap;

        public void setData(INetworkImagePath path, Bitmap bitmap) {
            mTokenPath = path;
            mBitmap = bitmap;
        }

        @Override
        public void run() {
            if ((mState.getCode() == State.Code.LOADING || mState.getCode() == State.Code.RETRYING)
                    && mTokenPath != null && mTokenPath.equals(mState.getImagePath())) {

                setImageBitmap(mTokenPath, mBitmap);
                mTokenPath = null;
                mBitmap = null;
            } else {
                mTokenPath = null;
                mBitmap = null;
            }
        }
    }

    /**
     * Keeps the failed request and its path so retry() can start the same Request object again
     * with the same callback and token; the state stays RETRYING, which the callback accepts.
     */
    private class RetryHandler implements IRetryHandler {
        private Request mRequest;
        private INetworkImagePath mTokenPath;

        public void setRequestAndPath(Request request, INetworkImagePath path) {
            mRequest = request;
            mTokenPath = path;
        }

        public void clear() {
            mRequest = null;
            mTokenPath = null;
        }

        @Override
        public void retry() {
            if (mRequest != null) {
                notifyLoadingStarted(mTokenPath);
                Tankers.mInstance.initiateRequest(mRequest, mCallback, true, mExecutor, null, mTokenPath);
            } else {
                Log.w(LOG_TAG, "%s Warning!!! The request path is null on retry", mLogTag);
            }
        }
    }

    private class ImageRequestCallback extends RequestCallback {

        private boolean mIsInLayoutPass;

        void setIsLayoutPass(boolean isLayoutPass) {
            mIsInLayoutPass = isLayoutPass;
        }

        @Override
        protected void onRequestComplete(Response info) {
            // Drops responses whose path no longer matches, and any that arrive after detach or a
            // new path has changed the state.
            INetworkImagePath path = (INetworkImagePath) info.getCallerToken();
            if ((mState.getCode() == State.Code.LOADING || mState.getCode() == State.Code.RETRYING)
                    && path.equals(mState.getImagePath())) {

                if (info.isOk()) {
                    Bitmap loaded = info.getFirst().getValue().getData(ImageRoot.ImageData.class).bitmap;
                    Log.v(LOG_TAG, "%s Image loading completed for " + info.getFirst().getRequestName() + " path: " + path +
                            " bitmap: " + loaded, mLogTag);
                    if (loaded != null) {
                        notifyLoadingComplete(path);
                        mImageDelegate.removeCallbacks(mSetBitmapRunnable);
                        // During a layout pass the bitmap is posted for later; otherwise it is set
                        // now and the runnable's pending data is cleared.
                        if (mIsInLayoutPass) {
                            mSetBitmapRunnable.setData(path, loaded);
                            mImageDelegate.post(mSetBitmapRunnable);
                        } else {
                            mSetBitmapRunnable.setData(null, null);
                            setImageBitmap(path, loaded);
                        }
                    } else {
                        Log.e(LOG_TAG, "%s Error loading image  bitmap is null", mLogTag);
                        // The error stub is shown only when an error image or color is configured;
                        // the listener is told of the error either way.
                        if (mConfiguration.getErrorResId() != 0 || mConfiguration.getErrorColorResId() != 0) {
                            loadStateImage(State.Code.DISPLAY_ERROR);
                        }
                        notifyLoadingError(path);
                    }
                } else {
                    // A cancelled request only notifies the listener; the state is left as it is.
                    if (info.getRequest().isCanceled()) {
                        Log.d(LOG_TAG, "%s Loading request got cancelled for "
                                + info.getRequest().getEntity(0).getUri(), mLogTag);
                        notifyLoadingCancel(path);
                    } else if (info.getError() != null) {
                        int errCode = info.getError().getErrorCode();
                        boolean isRetrying = false;
                        // With a manager the state becomes RETRYING with the failed request kept;
                        // retry returns whether a retry was scheduled, and only when none is does
                        // the error stub appear.
                        if (mRetryManager != null) {
                            mState.set(State.Code.RETRYING, path, info.getRequest());
                            mRetryHandler.setRequestAndPath(info.getRequest(), path);
                            isRetrying = mRetryManager.retry(mRetryHandler, errCode);
                        }
                        if (!isRetrying) {
                            Log.e(LOG_TAG, "%s Error loading image " + info.getError().toString(), mLogTag);
                            if (mConfiguration.getErrorResId() != 0 || mConfiguration.getErrorColorResId() != 0) {
                                loadStateImage(State.Code.DISPLAY_ERROR);
                            }
                        }

                        // The error listener is notified on every failure, including ones that
                        // will be retried.
                        notifyLoadingError(path);
                    } else {
                        Log.e(LOG_TAG, "%s Something went wrong with request", mLogTag);
                    }
                }
            }
        }

    }

    /**
     * Decodes a stub resource on a background thread; onPostExecute shows it only if the state
     * still equals the code that asked for it, but caches it in any case.
     */
    private class LoadBitmapFromRes extends AsyncTask<LoadBitmapFromRes.ImageParams, Void, Bitmap> {

        private ImageParams mImageParams;

        @Override
        protected Bitmap doInBackground(ImageParams... params) {
            mImageParams = params[0];
            Bitmap stub = BitmapUtils.decodeFromResource(
                    mImageDelegate.getContext(),
                    mImageParams.getResId(), mImageParams.getMaxWidth(),
                    mImageParams.getMaxHeight());
            return stub;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                if (mState.getCode() == mImageParams.getStateCode()) {
                    mImageDelegate.setImageBitmap(result);
                }
                sStubsBitmaps.put(mImageParams.getResId(), new SoftReference<>(result));
            }
        }

        /**
         * Immutable parameters for one decode: the requesting state code, the resource id and the
         * view size to decode to.
         */
        public class ImageParams {
            private final State.Code mStateCode;
            private final int mResId;
            private final int mMaxWidth;
            private final int mMaxHeight;

            public ImageParams(State.Code code, int resId, int maxWidth, int maxHeight) {
                mStateCode = code;
                mResId = resId;
                mMaxWidth = maxWidth;
                mMaxHeight = maxHeight;
            }

            State.Code getStateCode() {
                return mStateCode;
            }

            int getResId() {
                return mResId;
            }

            int getMaxWidth() {
                return mMaxWidth;
            }

            int getMaxHeight() {
                return mMaxHeight;
            }
        }

    }

}
