/*
 * Publishes one stored user story. It loads the story from the download content provider, checks
 * on S3 which of its images and optional audio are missing, and uploads those one at a time with
 * TransferUtility. It writes each media's public URL back to the provider, then creates a tourist
 * attraction through the request helper and stores the returned UUID. Each step runs on a private
 * HandlerThread and posts the next step there, while listener callbacks are posted to the
 * constructing thread. Shared state (cancel flag, current state, current transfer, byte counters)
 * is read and written on that worker thread, except the cancel flag, which cancel() sets from the
 * calling thread.
 */
package travel.opas.client.userstory.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.google.gson.JsonElement;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.model.izi_private.IAppContentProvider;
import org.tellevik.framework.model.izi_private.json.JsonAppContentProvider;
import org.tellevik.framework.model.userstory.IUserAudio;
import org.tellevik.framework.model.userstory.IUserImage;
import org.tellevik.framework.model.userstory.IUserMedia;
import org.tellevik.framework.model.userstory.IUserStory;
import org.tellevik.framework.model.userstory.UrisModelUserStory;
import org.tellevik.framework.model.userstory.json.JsonUserStory;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;

import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.account.Authenticator;
import travel.opas.client.account.aws.AWSUser;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.userstory.UserStoryRequestHelper;
import travel.opas.client.util.Log;

class UserStoryPublisher {
    private static final String LOG_TAG = UserStoryPublisher.class.getSimpleName();
    private final Context mContext;
    private final String mUserStoryID;
    private final String mBucket;
    private final TransferUtility mTransferUtility;
    private final String mIdentityId;
    private final AWSUser mAWSUser;
    private final AmazonS3Client mS3Client;
    private final HandlerThread mMediaUploaderThread;
    private final Handler mMediaUploaderHandler;
    private final Handler mUIHandler;
    private final IUserStoryPublisherListener mListener;
    /**
     * Set when uploading starts and advanced by uploadNextMedia after each completed transfer, so
     * only one media uploads at a time.
     */
    private Iterator<IUserMedia> mMediaToUploadIterator;
    /**
     * Sum of the local file sizes of media queued for upload during checking; it is the
     * denominator of every progress report.
     */
    private long mTotalBytes = 0;
    /**
     * Bytes of fully uploaded files. Progress is this plus the current transfer's bytes, e.g.
     * files of 300 and 200 bytes give a total of 500, and 50 bytes into the second file reports
     * 350 of 500.
     */
    private long mCurrentBytes = 0;
    /**
     * Written from the thread that calls cancel() and read on the worker; each step and retry loop
     * returns early or breaks once it is set.
     */
    private AtomicBoolean mCancelled = new AtomicBoolean(false);
    /**
     * Non-null only while a transfer is running; cleared on COMPLETED. cancelPublishing uses it to
     * choose between cancelling a transfer and quitting at once.
     */
    private TransferObserver mCurrentTransferObserver;
    /**
     * The last state passed to notifyStateChange, set before the listener is notified so that
     * cancelPublishing sees it.
     */
    private State mState = State.INIT;

    /**
     * A full run goes INIT, CHECKING_MEDIA, UPLOADING_MEDIA, PUBLISHING_STORY, COMPLETED;
     * UPLOADING_MEDIA is skipped when every media already exists on S3.
     */
    public enum State {
        INIT, CHECKING_MEDIA, UPLOADING_MEDIA, PUBLISHING_STORY, CANCELED, COMPLETED
    }

    /**
     * Reads the identity, S3 client and bucket from the AWS user once and starts the worker
     * thread. new Handler() binds to the calling thread's Looper, so the constructor must run on a
     * Looper thread, and every listener callback arrives there.
     */
    UserStoryPublisher(Context c, AWSUser aws, String userStoryId, IUserStoryPublisherListener listener) {
        mContext = c;
        mUserStoryID = userStoryId;
        mAWSUser = aws;
        mIdentityId = aws.getId();
        mS3Client = aws.getAmazonS3Client();
        mBucket = aws.getS3Bucket();
        // Uploads check the network through this handler; nothing else here starts the SDK's TransferService,
        // which would create it.
        TransferNetworkLossHandler.getInstance(c.getApplicationContext());
        mTransferUtility = new TransferUtility(mS3Client, c.getApplicationContext());
        mListener = listener;
        mUIHandler = new Handler();
        mMediaUploaderThread = new HandlerThread(LOG_TAG);
        mMediaUploaderThread.start();
        mMediaUploaderHandler = new Handler(mMediaUploaderThread.getLooper());
    }

    /**
     * Carries the TankerError of a failed response up through the upload and publish calls;
     * catchers use its code for handleTankerException and pass it to the listener.
     */
    private static class TankerException extends Exception {
        private TankerError mTankerError;

        private TankerException(TankerError tankerError) {
            mTankerError = tankerError;
        }
    }

    /**
     * Wraps any failure of a content provider query or update; the cause is the original exception
     * and is handed to the listener.
     */
    private static class DownloadContentProviderException extends Exception {
        DownloadContentProviderException(Throwable e) {
            super(e);
        }
    }

    /**
     * Wraps an S3 or transfer failure; handleAmazonException decides from its cause which error
     * code to record and whether to retry.
     */
    private static class AmazonException extends Exception {
        AmazonException(Throwable e) {
            super(e);
        }
    }

    /**
     * Checks a single media per run, then posts a new runnable with the same iterator. Each S3
     * check is therefore its own message, so a queued cancelPublishing can run between two checks.
     */
    private class MediaCheckerRunnable implements Runnable {
        private final ListIterator<IUserMedia> mMediaToCheckIterator;
        private final List<IUserMedia> mMediaToUpload;
        private final IUserStory mUserStory;

        MediaCheckerRunnable(ListIterator<IUserMedia> mediaToCheckIterator, List<IUserMedia> mediaToUpload, IUserStory userStory) {
            mMediaToCheckIterator = mediaToCheckIterator;
            mMediaToUpload = mediaToUpload;
            mUserStory = userStory;
        }

        @Override
        public void run() {
            try {
                // Once cancelled, no runnable is posted again and the chain ends.
                if (mCancelled.get()) return;

                if (mMediaToCheckIterator.hasNext()) {
                    IUserMedia media = mMediaToCheckIterator.next();
                    // Blocking network call on the worker thread; the key is identity id plus
                    // media UUID, the same key the upload uses.
                    boolean isExist = mS3Client.doesObjectExist(mBucket, getMediaKey(media));
                    // A media already on S3 with no recorded URL gets its URL written now, since
                    // it never reaches onMediaUploadingCompleted.
                    if (!isExist) {
                        // The total only counts files that exist locally. A missing file is still
                        // queued, and its upload then ends publishing with an error.
                        File file = new File(Uri.parse(media.getFileName()).getPath());
                        if (file.exists()) {
                            mTotalBytes += file.length();
                        }
                        mMediaToUpload.add(media);
                    } else if (media.getUrl() == null) {
                        updateUserMediaUrl(media);
                    }
                    if (!mCancelled.get()) {
                        mMediaUploaderHandler.post(new MediaCheckerRunnable(mMediaToCheckIterator, mMediaToUpload, mUserStory));
                    }
                } else if (!mCancelled.get()) {
                    if (!mMediaToUpload.isEmpty()) {
                        uploadMedia(mUserStory, mMediaToUpload);
                    } else {
                        createTouristAttraction(mUserStoryID);
                    }
                }
            } catch (com.amazonaws.AmazonClientException ace) {
                // handleAmazonException returns true only for an authorization failure after a
                // fresh token was obtained; any other failure is recorded, reported and ends the
                // run.
                boolean retry = handleAmazonException(new AmazonException(ace));
                if (!retry) {
                    notifyAmazonClientException(mUserStory, ace);
                    // When cancelled, the cancelPublishing queued on this thread quits it instead.
                    if (!mCancelled.get()) quit();
                } else {
                    // check the same media again
                    mMediaToCheckIterator.previous();
                    mMediaUploaderHandler.post(new MediaCheckerRunnable(mMediaToCheckIterator, mMediaToUpload, mUserStory));
                }
            } catch (DownloadContentProviderException dcpe) {
                handleDownloadContentProviderException(dcpe);
                notifyOnDownloadContentProviderError(mUserStory, (Exception) dcpe.getCause());
                if (!mCancelled.get()) quit();
            } catch (AmazonException amae) {
                handleAmazonException(amae);
                notifyAmazonClientException(mUserStory, (Exception) amae.getCause());
                if (!mCancelled.get()) quit();
            } catch (TankerException te) {
                handleTankerException(te);
                notifyOnTankerError(mUserStory, te.mTankerError);
                if (!mCancelled.get()) quit();
            }
        }
    }

    /**
     * Re-posts each TransferUtility callback to the given handler. The inner listener therefore
     * runs on the worker thread, next to the other steps that read and change the byte counters,
     * the current observer and the upload iterator.
     */
    private static class MediaTransferListener implements TransferListener {
        private final Handler mHandler;
        private final TransferListener mListener;

        MediaTransferListener(Handler handler, TransferListener listener) {
            mHandler = handler;
            mListener = listener;
        }

        @Override
        public void onError(final int id, final Exception ex) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onError(id, ex);
                }
            });
        }

        @Override
        public void onStateChanged(final int id, final TransferState state) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onStateChanged(id, state);
                }
            });
        }

        @Override
        public void onProgressChanged(final int id, final long bytesCurrent, final long bytesTotal) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onProgressChanged(id, bytesCurrent, bytesTotal);
                }
            });
        }
    }

    /**
     * Returns at once; the work runs on the worker thread.
     */
    void publishStory() {
        publishStoryAsync();
    }

    /**
     * Returns at once; the status write and the cancel work happen on other threads.
     */
    void cancel() {
        cancelAsync();
    }

    private void publishStoryAsync() {
        // Cleared before posting, because every step of the chain stops while it is set.
        mCancelled.set(false);
        mMediaUploaderHandler.post(new Runnable() {
            @Override
            public void run() {
                publishStory(mUserStoryID);
            }
        });
    }

    private void cancelAsync() {
        // A second cancel while the flag is set does nothing.
        if (mCancelled.get()) return;
        mCancelled.set(true);
        // The "canceling" status write runs on a pool thread, so the caller does not wait on the
        // content provider. cancelPublishing is posted only after that write, so it queues behind
        // whatever the worker is running.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                updateUserStoryPublishedStatusSafely(mContext, mUserStoryID, "canceling");
                mMediaUploaderHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelPublishing();
                    }
                });
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * While a transfer runs, cancelling it leads to a CANCELED transfer state. That listener
     * sends State.CANCELED and quits, so nothing is sent here. Between two uploads, and in any
     * other state, this method sends it and quits.
     */
    private void cancelPublishing() {
        IUserStory userStory = null;
        try {
            userStory = getUserStory(mUserStoryID);
            // The story is loaded first because the cleanup below depends on whether it already
            // has a published UUID.
            switch (mState) {
                case UPLOADING_MEDIA:
                    if (mCurrentTransferObserver != null) {
                        cancelUploadMedia(userStory);
                    } else {
                        notifyStateChange(userStory, State.CANCELED);
                        quit();
                    }
                    break;
                default:
                    // When the story was already created on the server, no CANCELED state is sent
                    // here; the attraction is deleted below instead.
                    if (userStory.getPublishedUUID() == null) {
                        notifyStateChange(userStory, State.CANCELED);
                    }
                    // quit only posts a message, so the rest of this method still runs before the
                    // thread stops.
                    quit();
                    break;
            }
            // The local status and published UUID are cleared only after a successful server
            // delete, so a failed delete keeps the UUID recorded.
            if (userStory.getPublishedUUID() != null) {
                if (deleteTouristAttractionSafely(userStory.getUUID(), userStory.getPublishedUUID())) {
                    updateUserStoryPublishedStatus(mContext, mUserStoryID, null);
                }
            } else {
                updateUserStoryPublishedStatus(mContext, mUserStoryID, null);
            }
        } catch (DownloadContentProviderException dcpe) {
            Log.e(LOG_TAG, dcpe);
        }
    }

    /**
     * Runs on the worker: loads the story, marks it "checking" and starts the media-checking
     * chain.
     */
    private void publishStory(String userStoryId) {
        IUserStory userStory = null;
        try {
            userStory = getUserStory(userStoryId);
            updateUserStoryPublishedStatus(mContext, userStoryId, "checking");
            notifyStateChange(userStory, State.CHECKING_MEDIA);
            checkMedia(userStory);
        } catch (DownloadContentProviderException dcpe) {
            handleDownloadContentProviderException(dcpe);
            // If loading the story itself failed, the listener receives a null story.
            notifyOnDownloadContentProviderError(userStory, (Exception) dcpe.getCause());
            if (!mCancelled.get()) quit();
        }
    }

    /**
     * Cancelling makes the SDK report a CANCELED transfer state, and the transfer listener then
     * finishes the run; the transfer record is removed from the SDK as well.
     */
    private void cancelUploadMedia(IUserStory userStory) {
        if (mCurrentTransferObserver != null) {
            mTransferUtility.cancel(mCurrentTransferObserver.getId());
            mTransferUtility.deleteTransferRecord(mCurrentTransferObserver.getId());
        } else {
            notifyStateChange(userStory, State.CANCELED);
            quit();
        }
    }

    /**
     * Images come first and the audio, if any, last, e.g. two images and an audio give three
     * checks in that order.
     */
    private void checkMedia(IUserStory userStory) {
        List<IUserMedia> medias = new LinkedList<>();
        List<IUserMedia> mediaToUpload = new LinkedList<>();
        medias.addAll(userStory.getImages());
        IUserAudio audio = userStory.getAudio();
        if (audio != null) {
            medias.add(audio);
        }
        mMediaUploaderHandler.post(new MediaCheckerRunnable(medias.listIterator(), mediaToUpload, userStory));
    }

    /**
     * The status is written as "uploading" before the first transfer starts.
     */
    private void uploadMedia(IUserStory userStory, List<IUserMedia> mediaToUpload) throws TankerException, DownloadContentProviderException, AmazonException {
        mMediaToUploadIterator = mediaToUpload.iterator();
        updateUserStoryPublishedStatus(mContext, mUserStoryID, "uploading");
        notifyStateChange(userStory, State.UPLOADING_MEDIA);
        uploadNextMedia(userStory);
    }

    /**
     * Called once at the start and again after each completed transfer; when the iterator is
     * exhausted, publishing follows.
     */
    private void uploadNextMedia(IUserStory userStory) throws TankerException, DownloadContentProviderException, AmazonException {
        if (mCancelled.get()) return;

        if (mMediaToUploadIterator.hasNext()) {
            uploadMedia(userStory, mMediaToUploadIterator.next());
        } else {
            createTouristAttraction(mUserStoryID);
        }
    }

    /**
     * Uploads with public-read access, which matches the plain https URL that updateUserMediaUrl
     * stores for the same key.
     */
    private void uploadMedia(final IUserStory userStory, final IUserMedia media) {
        try {
            mCurrentTransferObserver = mTransferUtility.upload(
                    mBucket,
                    getMediaKey(media),
                    new File(Uri.parse(media.getFileName()).getPath()),
                    CannedAccessControlList.PublicRead
            );
        } catch (IllegalArgumentException e) {
            // TransferUtility refuses a file that is missing, e.g. deleted from the device.
            setUserStoryPublishingErrorCodeSafely(mUserStoryID, "unknown_error");
            notifyAmazonClientException(userStory, e);
            if (!mCancelled.get()) quit();
            return;
        }
        // Wrapped so that these callbacks run on the worker thread instead of the caller's thread.
        mCurrentTransferObserver.setTransferListener(new MediaTransferListener(mMediaUploaderHandler, new TransferListener() {
            // mIsError marks a transfer this listener cancelled after an error, so its later
            // CANCELED event sends no CANCELED state. mRetry marks that a new transfer was
            // started, so that event does not quit the thread either.
            private boolean mIsError = false;
            private boolean mRetry = false;

            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.v(LOG_TAG, "on observer state changed " + state);
                switch (state) {
                    case COMPLETED:
                        // The finished file's size is added before the observer is cleared, since
                        // the next progress reports build on it.
                        mCurrentBytes += mCurrentTransferObserver.getBytesTotal();
                        mCurrentTransferObserver = null;
                        UserStoryPublisher.this.onMediaUploadingCompleted(userStory, media);
                        break;
                    case CANCELED:
                        if (!mIsError) UserStoryPublisher.this.notifyStateChange(userStory, State.CANCELED);
                        if (!mRetry) UserStoryPublisher.this.quit();
                        break;
                    // Handled as a timeout: records "no_internet_connection_error", reports the
                    // error and cancels. The resulting CANCELED event then quits without sending a
                    // CANCELED state.
                    case WAITING_FOR_NETWORK:
                        mIsError = true;
                        handleAmazonException(new AmazonException(new SocketTimeoutException()));
                        notifyAmazonClientException(userStory, new SocketTimeoutException());
                        cancelUploadMedia(userStory);
                        break;
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                notifyOnProgress(userStory, mCurrentBytes + bytesCurrent, mTotalBytes);
            }

            @Override
            public void onError(int id, Exception ex) {
                mIsError = true;
                mRetry = UserStoryPublisher.this.handleAmazonException(new AmazonException(ex));
                // The failed transfer is cancelled and its record deleted before any retry. A
                // retry starts a new observer and listener for the same media, while this
                // listener's later CANCELED event stays silent.
                mTransferUtility.cancel(mCurrentTransferObserver.getId());
                mTransferUtility.deleteTransferRecord(mCurrentTransferObserver.getId());
                if (!mRetry) {
                    notifyAmazonClientException(userStory, ex);
                } else {
                    uploadMedia(userStory, media);
                }
            }
        }));
    }

    /**
     * Records the uploaded media's URL before moving on, so the story read for publishing includes
     * it.
     */
    private void onMediaUploadingCompleted(IUserStory userStory, IUserMedia media) {
        try {
            updateUserMediaUrl(media);
            uploadNextMedia(userStory);
        } catch (TankerException te) {
            handleTankerException(te);
            notifyOnTankerError(userStory, te.mTankerError);
            if (!mCancelled.get()) quit();
        } catch (DownloadContentProviderException dcpe) {
            handleDownloadContentProviderException(dcpe);
            notifyOnDownloadContentProviderError(userStory, (Exception) dcpe.getCause());
            if (!mCancelled.get()) quit();
        } catch (AmazonException amae) {
            handleAmazonException(amae);
            notifyAmazonClientException(userStory, (Exception) amae.getCause());
            if (!mCancelled.get()) quit();
        }
    }

    /**
     * Builds an https URL from the bucket, identity id and media UUID, the same parts as
     * getMediaKey. Audio and images differ only in the provider URI updated; any other media type
     * writes nothing and still returns true.
     */
    private boolean updateUserMediaUrl(IUserMedia media) throws DownloadContentProviderException {
        DownloadContentProviderClient dcpc = new DownloadContentProviderClient(mContext);
        try {
            String url;
            Uri.Builder builder = new Uri.Builder().scheme("https").authority("s3-eu-west-1.amazonaws.com").appendPath(mBucket).appendPath(mIdentityId);
            if (media instanceof IUserAudio) {
                url = builder.appendPath(media.getUUID()).build().toString();
                ContentValues values = new ContentValues();
                values.put("url", url);
                dcpc.update(UrisModelUserStory.getUserStoryAudioUri(mUserStoryID, media.getUUID()), values);
            } else if (media instanceof IUserImage) {
                url = builder.appendPath(media.getUUID()).build().toString();
                ContentValues values = new ContentValues();
                values.put("url", url);
                dcpc.update(UrisModelUserStory.getUserStoryImageUri(mUserStoryID, media.getUUID()), values);
            }
        } catch (Exception e) {
            throw new DownloadContentProviderException(e);
        } finally {
            dcpc.release();
        }
        return true;
    }

    /**
     * Both columns are written in one update. The caller passes the status of a story read after
     * "publishing" was set, so the status stays "publishing".
     */
    private boolean updateUserStoryPublishedUUID(String userStoryId, String publishedUUID, String publishedStatus) throws DownloadContentProviderException {
        DownloadContentProviderClient dcpc = new DownloadContentProviderClient(mContext);
        try {
            ContentValues values = new ContentValues();
            values.put("published_uuid", publishedUUID);
            values.put("published_status", publishedStatus);
            dcpc.update(UrisModelUserStory.getUserStoryUri(userStoryId), values);
        } catch (Exception e) {
            throw new DownloadContentProviderException(e);
        } finally {
            dcpc.release();
        }
        return true;
    }

    /**
     * A null status also clears published_uuid, which is how cancelling resets a story. It is
     * static, so it works without a publisher instance.
     */
    public static void updateUserStoryPublishedStatus(Context c, String userStoryId, String publishedStatus) throws DownloadContentProviderException {
        DownloadContentProviderClient dcpc = new DownloadContentProviderClient(c);
        try {
            ContentValues values = new ContentValues();
            values.put("published_status", publishedStatus);
            if (publishedStatus == null) {
                values.putNull("published_uuid");
            }
            dcpc.update(UrisModelUserStory.getUserStoryUri(userStoryId), values);
        } catch (Exception e) {
            throw new DownloadContentProviderException(e);
        } finally {
            dcpc.release();
        }
    }

    /**
     * Failures are only logged; the pool thread in cancelAsync has no caller to report them to.
     */
    public static void updateUserStoryPublishedStatusSafely(Context c, String userStoryId, String publishedStatus) {
        try {
            updateUserStoryPublishedStatus(c, userStoryId, publishedStatus);
        } catch (DownloadContentProviderException dcpe) {
            Log.e(LOG_TAG, "ignore content provider exception", dcpe);
        }
    }

    /**
     * Always pairs the error code with status "failed"; provider failures are only logged.
     */
    private void setUserStoryPublishingErrorCodeSafely(String userStoryId, String errorCode) {
        DownloadContentProviderClient dcpc = new DownloadContentProviderClient(mContext);
        try {
            ContentValues values = new ContentValues();
            values.put("publishing_error_code", errorCode);
            values.put("published_status", "failed");
            dcpc.update(UrisModelUserStory.getUserStoryUri(userStoryId), values);
        } catch (Exception e) {
            Log.e(LOG_TAG, "ignore content provider exception", e);
        } finally {
            dcpc.release();
        }
    }

    /**
     * Reloads the story after marking it "publishing", so the JSON sent includes the media URLs
     * written during upload. A null UUID (cancelled, or no content provider) leaves the status at
     * "publishing" and does not quit here.
     */
    private void createTouristAttraction(String userStoryId) throws TankerException, DownloadContentProviderException, AmazonException {
        updateUserStoryPublishedStatus(mContext, userStoryId, "publishing");
        IUserStory userStory = getUserStory(userStoryId);
        notifyStateChange(userStory, State.PUBLISHING_STORY);
        String uuid = createTouristAttraction(userStory);
        if (uuid != null) {
            updateUserStoryPublishedStatus(mContext, userStoryId, "processing");
            notifyStateChange(userStory, State.COMPLETED);
            quit();
        }
    }

    /**
     * Up to two requests with one token refresh between them. A cancel before a successful
     * response returns null.
     */
    private String createTouristAttraction(IUserStory userStory) throws TankerException, DownloadContentProviderException, AmazonException {
        IAppContentProvider appContentProvider = getAppContentProvider();
        String uuid = null;
        if (appContentProvider != null) {
            Response response;
            String touristAttractionJson = userStory.convertToTouristAttraction(mContext).getData(JsonElement.class).toString();
            String accessToken = ensureUser(mContext);
            // on "not authorized" retry once with a refreshed token
            for (int i = 0; i < 2; i++) {
                if (mCancelled.get()) break;
                response = UserStoryRequestHelper.createTouristAttraction(mContext, appContentProvider.getUUID(), touristAttractionJson, accessToken);
                if (response.isOk()) {
                    // The new attraction's UUID is read from the "uuid" field of the first
                    // response value.
                    uuid = response.getFirst().getValue().getData(JsonElement.class).getAsJsonObject()
                            .getAsJsonPrimitive("uuid").getAsString();
                    if (uuid != null) {
                        updateUserStoryPublishedUUID(userStory.getUUID(), uuid, userStory.getPublishedStatus());
                    }
                    break;
                } else if (response.getError().getErrorCode() == 9 && i == 0) {
                    accessToken = ensureUser(mContext, accessToken);
                } else {
                    throw new TankerException(response.getError());
                }
            }
        }
        return uuid;
    }

    /**
     * Returns null when the query returns nothing; otherwise it returns only the first element.
     */
    private IUserStory getUserStory(String userStoryId) throws DownloadContentProviderException {
        DownloadContentProviderClient dcpc = new DownloadContentProviderClient(mContext);
        try {
            IDataRoot dataRoot = dcpc.query(UrisModelUserStory.getUserStoryUri(userStoryId), null, null);
            return dataRoot != null ? new JsonUserStory(dataRoot.getIterator(JsonElement.class).next()) : null;
        } catch (Exception e) {
            throw new DownloadContentProviderException(e);
        } finally {
            dcpc.release();
        }
    }

    /**
     * An empty result makes a new content provider for the user. It returns null when cancelled
     * before a successful response.
     */
    private IAppContentProvider getAppContentProvider() throws TankerException, AmazonException {
        String accessToken = ensureUser(mContext);
        for (int i = 0; i < 2; i++) {
            if (mCancelled.get()) break;
            Response response = UserStoryRequestHelper.getAppContentProvider(mContext, accessToken);
            if (response.isOk()) {
                Iterator it = response.getFirst().getValue().getIterator(JsonElement.class);
                return it.hasNext() ? new JsonAppContentProvider((JsonElement) it.next()) : createAppContentProvider();
            } else if (response.getError().getErrorCode() == 9 && i == 0) {
                accessToken = ensureUser(mContext, accessToken);
            } else {
                throw new TankerException(response.getError());
            }
        }
        return null;
    }

    /**
     * For identity "id1" and media UUID "m1" the key is "id1/m1".
     */
    private String getMediaKey(IUserMedia media) {
        return mIdentityId + "/" + media.getUUID();
    }

    /**
     * The new content provider is built from the AWS user's name and profile URLs.
     */
    private IAppContentProvider createAppContentProvider() throws TankerException, AmazonException {
        String accessToken = ensureUser(mContext);
        String json = JsonAppContentProvider.createAppContentProvider(mAWSUser.getUserName(), mAWSUser.getFacebookProfileUrl(), mAWSUser.getTwitterProfileUrl()).getData(JsonElement.class).toString();
        for (int i = 0; i < 2; i++) {
            if (mCancelled.get()) break;
            Response response = UserStoryRequestHelper.createAppContentProvider(mContext, json, accessToken);
            if (response.isOk()) {
                return new JsonAppContentProvider(response.getFirst().getValue().getData(JsonElement.class));
            } else if (response.getError().getErrorCode() == 9 && i == 0) {
                accessToken = ensureUser(mContext, accessToken);
            } else {
                throw new TankerException(response.getError());
            }
        }
        return null;
    }

    /**
     * Starts true once a token is fetched. An ok response or error code 4 ends the loop. Any other
     * failing response, except a first-try code 9, sets the result false, and a later success in
     * the loop does not set it back. It does not check the cancel flag, since it runs during
     * cancelling.
     */
    private boolean deleteTouristAttractionSafely(String userStoryUuid, String publishedUuid) {
        boolean result = false;
        try {
            String accessToken = ensureUser(mContext);
            result = true;
            for (int i = 0; i < 2; i++) {
                Response response = UserStoryRequestHelper.deleteTouristAttraction(mContext, publishedUuid, accessToken);
                if (!response.isOk() && response.getError().getErrorCode() != 4) {
                    if (response.getError().getErrorCode() == 9 && i == 0) {
                        accessToken = ensureUser(mContext, accessToken);
                    } else {
                        result = false;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e);
            result = false;
        }
        return result;
    }

    /**
     * Blocks until the token provider returns; every caller runs on the worker or a pool thread.
     */
    private String ensureUser(Context c) {
        String accessToken = AuthTokenProvider.blockingGetAuthTokenForAccount(c, Authenticator.getAccount(mContext), 1, false);
        return accessToken;
    }

    /**
     * The old token is invalidated first, so the following fetch cannot return it again.
     */
    private String ensureUser(Context c, String accessToken) {
        AuthTokenProvider.invalidateAuthToken(c, accessToken);
        accessToken = AuthTokenProvider.blockingGetAuthTokenForAccount(c, Authenticator.getAccount(mContext), 1, false);
        return accessToken;
    }

    /**
     * For example, code 6 records "no_internet_connection_error" and code 9 records
     * "not_authorized"; codes not listed record "unknown_error".
     */
    private void handleTankerException(TankerException te) {
        switch (te.mTankerError.getErrorCode()) {
            case 1:
            case 2:
            case 6:
                setUserStoryPublishingErrorCodeSafely(mUserStoryID, "no_internet_connection_error");
                break;
            case 9:
                setUserStoryPublishingErrorCodeSafely(mUserStoryID, "not_authorized");
                break;
            default:
                setUserStoryPublishingErrorCodeSafely(mUserStoryID, "unknown_error");
        }
    }

    /**
     * Returns true only for NotAuthorizedException when both the token fetch and the refresh give
     * a non-null token. In that case no error code is written; every other path records one and
     * returns false.
     */
    private boolean handleAmazonException(AmazonException amae) {
        Throwable cause = amae.getCause();
        boolean retry = false;
        if (cause != null) {
            if (cause instanceof NotAuthorizedException) {
                String accessToken = ensureUser(mContext);
                if (accessToken != null) accessToken = ensureUser(mContext, accessToken);
                if (accessToken != null) {
                    retry = true;
                }
                if (!retry) {
                    setUserStoryPublishingErrorCodeSafely(mUserStoryID, "not_authorized");
                }
            } else if (cause instanceof SocketTimeoutException) {
                setUserStoryPublishingErrorCodeSafely(mUserStoryID, "no_internet_connection_error");
            } else if (cause instanceof AmazonClientException) {
                Throwable ct = cause.getCause();
                if (ct instanceof UnknownHostException || ct instanceof SocketTimeoutException) {
                    setUserStoryPublishingErrorCodeSafely(mUserStoryID, "no_internet_connection_error");
                } else setUserStoryPublishingErrorCodeSafely(mUserStoryID, "unknown_error");
            } else {
                setUserStoryPublishingErrorCodeSafely(mUserStoryID, "unknown_error");
            }
        } else {
            setUserStoryPublishingErrorCodeSafely(mUserStoryID, "unknown_error");
        }
        return retry;
    }

    private void handleDownloadContentProviderException(DownloadContentProviderException dcpe) {
        setUserStoryPublishingErrorCodeSafely(mUserStoryID, "unknown_error");
    }

    /**
     * Posted rather than called directly, so anything queued before it runs first, and the Looper
     * drops messages still queued when it runs.
     */
    private void quit() {
        mMediaUploaderHandler.post(new Runnable() {
            @Override
            public void run() {
                mMediaUploaderThread.quit();
            }
        });
    }

    private void notifyOnTankerError(final IUserStory userStory, final TankerError error) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onTankerError(userStory, error);
            }
        });
    }

    private void notifyAmazonClientException(final IUserStory userStory, final Exception exception) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAmazonClientException(userStory, exception);
            }
        });
    }

    private void notifyOnDownloadContentProviderError(final IUserStory userStory, final Exception exception) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onDownloadContentProviderError(userStory, exception);
            }
        });
    }

    /**
     * mState is set on the calling thread before posting, so a cancel handled later on the worker
     * sees the new state even if the UI has not been told yet.
     */
    private void notifyStateChange(final IUserStory userStory, final State state) {
        mState = state;
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPublisherStateChange(userStory, state);
            }
        });
    }

    /**
     * The values are copied into the runnable when posted, so later changes to the counters don't
     * alter a report already queued.
     */
    private void notifyOnProgress(final IUserStory userStory, final long currentBytes, final long totalBytes) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onMediaUploaderProgress(userStory, currentBytes, totalBytes);
            }
        });
    }
}
