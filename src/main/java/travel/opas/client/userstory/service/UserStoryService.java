/*
 * Runs user-story work for the app as a started and bound service. Static helpers pack an integer
 * command code and extras into an Intent and call startService, and onStartCommand dispatches each
 * code to the publish manager, the sync controller, statistics, a sync request or a background
 * AsyncTask. Bound clients get a binder whose methods start story, image-order, import and remove
 * tasks. Each inner AsyncTask opens a DownloadContentProviderClient in onPreExecute and releases
 * it in onPostExecute or onCancelled(Result). Story and media tasks send their state changes to
 * registered listeners. The service also remembers the current audio import and the running image
 * imports, so that removing media or a story can cancel them.
 */
package travel.opas.client.userstory.service;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.model.userstory.IUserImage;
import org.tellevik.framework.model.userstory.UrisModelUserStory;
import org.tellevik.framework.model.userstory.json.JsonUserAudio;
import org.tellevik.framework.model.userstory.json.JsonUserImage;
import org.tellevik.framework.model.userstory.json.JsonUserStory;
import org.tellevik.framework.utils.FileUtils;

import travel.opas.client.R;
import travel.opas.client.account.Authenticator;
import travel.opas.client.account.aws.AWSUser;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.sync.ClientSyncService;
import travel.opas.client.sync.userstory.UserStorySyncTask;
import travel.opas.client.userstory.UserStoryFileHelper;
import travel.opas.client.userstory.media.AudioTaskError;
import travel.opas.client.userstory.media.AudioTaskRequest;
import travel.opas.client.userstory.media.IMediaTaskRequest;
import travel.opas.client.userstory.media.ImageHelper;
import travel.opas.client.userstory.media.ImageTaskError;
import travel.opas.client.userstory.media.ImageTaskRequest;
import travel.opas.client.util.Log;

public class UserStoryService extends Service {

    private static final String LOG_TAG = UserStoryService.class.getSimpleName();
    /**
     * Each extra key is the class's simple name plus a suffix, so the static helpers and
     * onStartCommand share one private set of keys.
     */
    private static final String  EXTRA_COMMAND       = UserStoryService.class.getSimpleName() + ".EXTRA_COMMAND";
    private static final String EXTRA_STORY_UUID = UserStoryService.class.getSimpleName() + ".EXTRA_STORY_UUID";
    private static final String EXTRA_STORY_LANGUAGE = UserStoryService.class.getSimpleName() + ".EXTRA_STORY_LANGUAGE";
    private static final String EXTRA_STORY_TITLE = UserStoryService.class.getSimpleName() + ".EXTRA_STORY_TITLE";
    private static final String EXTRA_STORY_PHOTO_COUNT = UserStoryService.class.getSimpleName() + ".EXTRA_STORY_PHOTO_COUNT";
    private static final String EXTRA_STORY_DESCRIPTION_LENGTH = UserStoryService.class.getSimpleName() + ".EXTRA_STORY_DESCRIPTION_LENGTH";
    private static final String EXTRA_SYNC_RESULT    = UserStoryService.class.getSimpleName() + ".EXTRA_SYNC_RESULT";
    private static final String EXTRA_PUBLISHER_NAME = UserStoryService.class.getSimpleName() + ".EXTRA_PUBLISHER_NAME";

    /**
     * Command codes carried in EXTRA_COMMAND. onStartCommand reads a missing code as -1, which
     * matches no case and is ignored.
     */
    private static final int CMD_DELETE_USER_STORY                = 1;
    private static final int CMD_PUBLISH_USER_STORY               = 2;
    private static final int CMD_PUBLISH_STATUS_SYNC_FINISHED     = 3;
    private static final int CMD_CANCEL_USER_STORY_PUBLISHING     = 4;
    private static final int CMD_REMOVE_ERROR_NOTIFICATION        = 5;
    private static final int CMD_CHECK_CONSISTENCY                = 6;
    private static final int CMD_SYNC_CONTENT_PROVIDER_PUBLISHER  = 7;
    private static final int CMD_DELETE_PUBLISHED_DRAFTS          = 8;
    private static final int CMD_ON_USER_STORY_PUBLISHED          = 9;

    /**
     * Tells listeners which story-level task an onUserStoryTaskStateChanged callback refers to.
     */
    public enum UserStoryTaskTag {
        CREATE_USER_STORY,
        UPDATE_USER_STORY,
        DELETE_USER_STORY,
        UPDATE_IMAGE_ORDER
    }

    /**
     * Task lifecycle reported to listeners: STARTED comes from onPreExecute, and the other states
     * come from the finishing callbacks.
     */
    public enum UserStoryServiceTaskState {
        STARTED,
        ERROR,
        CANCELLED,
        COMPLETED
    }

    /**
     * The one audio import the service treats as current. UserStoryImportAudioTask sets it in
     * onPreExecute and clears it only while it still points at that task.
     */
    private UserStoryImportAudioTask mAudioImportTask;
    /**
     * A copy-on-write set, so cancelImportTasks and findImageImportTask can iterate while image
     * tasks add themselves in onPreExecute and remove themselves when they finish.
     */
    private final CopyOnWriteArraySet<UserStoryImportImageTask> mImageImportTasks =
            new CopyOnWriteArraySet<>();
    /**
     * Built in onCreate because it needs the service as its context. It is used for publish,
     * cancel and notification commands.
     */
    private UserStoryPublishManager mPublishManager;
    /**
     * Unlike mPublishManager, this is built at field initialisation, so it exists before onCreate
     * runs.
     */
    private UserStorySyncController  mSyncController = new UserStorySyncController();

    /**
     * Listeners are kept in registration order, and a listener appears at most once.
     */
    private LinkedList<IUserStoryServiceListener> mListeners = new LinkedList<>();

    /**
     * Queues CMD_DELETE_USER_STORY. On the service side, the story's running media imports are
     * cancelled before the delete task starts.
     */
    public static void deleteUserStory(Context context, String uuid) {
        Log.d(LOG_TAG, "Start user story (UUID = '%1$s') delete command", uuid);
        Intent intent = new Intent(context, UserStoryService.class);
        intent.putExtra(EXTRA_COMMAND, CMD_DELETE_USER_STORY);
        intent.putExtra(EXTRA_STORY_UUID, uuid);

        context.startService(intent);
    }

    /**
     * Queues CMD_PUBLISH_USER_STORY. The uuid is passed to UserStoryPublishManager.publish without
     * checks.
     */
    public static void publishUserStory(Context context, String uuid) {
        Log.d(LOG_TAG, "Start user story (UUID = '%1$s') publish command", uuid);
        Intent intent = new Intent(context, UserStoryService.class);
        intent.putExtra(EXTRA_COMMAND, CMD_PUBLISH_USER_STORY);
        intent.putExtra(EXTRA_STORY_UUID, uuid);

        context.startService(intent);
    }

    /**
     * Hands the publishing-status sync result Bundle to the service, which forwards it to
     * UserStorySyncController.onFinishStatusSync.
     */
    public static void finishPublishingStatusSync(Context context,
            Bundle        syncResult) {
        Log.d(LOG_TAG, "Finish publish status sync");

        Intent intent = new Intent(context, UserStoryService.class);
        intent.putExtra(EXTRA_COMMAND, CMD_PUBLISH_STATUS_SYNC_FINISHED);
        intent.putExtra(EXTRA_SYNC_RESULT, syncResult);

        context.startService(intent);
    }

    /**
     * Cancels publishing of one story. Passing a null uuid has the same effect as the no-argument
     * overload.
     */
    public static void cancelPublishing(Context context, String uuid) {
        Log.d(LOG_TAG, "Cancel user story (UUID = '%1$s') publishing command", uuid);
        Intent intent = new Intent(context, UserStoryService.class);
        intent.putExtra(EXTRA_COMMAND, CMD_CANCEL_USER_STORY_PUBLISHING);
        intent.putExtra(EXTRA_STORY_UUID, uuid);

        context.startService(intent);
    }

    /**
     * Sends no uuid extra, so onStartCommand sees null and runs CancelAllActivePublicationsTask
     * for every story in an active publishing state.
     */
    public static void cancelPublishing(Context context) {
        Intent intent = new Intent(context, UserStoryService.class);
        intent.putExtra(EXTRA_COMMAND, CMD_CANCEL_USER_STORY_PUBLISHING);

        context.startService(intent);
    }

    /**
     * Asks the publish manager to drop the error notification for the given story.
     */
    public static void removeErrorNotification(Context context, String uuid) {
        Intent intent = new Intent(context, UserStoryService.class);
        intent.putExtra(EXTRA_COMMAND, CMD_REMOVE_ERROR_NOTIFICATION);
        intent.putExtra(EXTRA_STORY_UUID, uuid);

        context.startService(intent);
    }

    /**
     * Queues a CheckConsistencyTask, which clears transient publishing states and deletes stories
     * with no last_updated value.
     */
    public static void checkConsistency(Context context) {
        Intent intent = new Intent(context, UserStoryService.class);
        intent.putExtra(EXTRA_COMMAND, CMD_CHECK_CONSISTENCY);

        // Any Throwable from startService is swallowed, for example when the platform refuses to
        // start the service. In that case the check is simply not run and the caller carries on.
        try {
            context.startService(intent);
        } catch (Throwable e) {
            // ignore...
        }
    }

    /**
     * The publisher name is read when this helper is called, not when the command runs.
     */
    public static void syncContentProviderPublisher(Context context) {
        AWSUser  user   = AWSUser.getUser(context);
        Intent   intent = new Intent(context, UserStoryService.class);
        intent.putExtra(EXTRA_COMMAND, CMD_SYNC_CONTENT_PROVIDER_PUBLISHER);
        // With no signed-in AWSUser the extra is null, and that null is passed on to
        // UserStorySyncTask.setPublisherSyncMode.
        intent.putExtra(EXTRA_PUBLISHER_NAME, user != null ? user.getUserName() : null);

        context.startService(intent);
    }

    /**
     * Without a uuid, every story whose published_status is "created" is deleted.
     */
    public static void deletePublishedDrafts(Context context) {
        Intent intent = new Intent(context, UserStoryService.class);
        intent.putExtra(EXTRA_COMMAND, CMD_DELETE_PUBLISHED_DRAFTS);

        context.startService(intent);
    }

    /**
     * Uses the same command code as deletePublishedDrafts. The uuid extra limits the delete to
     * rows whose published_uuid matches it.
     */
    public static void deletePublishedDraft(Context context, String uuid) {
        Intent intent = new Intent(context, UserStoryService.class);
        intent.putExtra(EXTRA_COMMAND, CMD_DELETE_PUBLISHED_DRAFTS);
        intent.putExtra(EXTRA_STORY_UUID, uuid);

        context.startService(intent);
    }

    /**
     * Sends publication statistics through the service, which passes them unchanged to
     * StatisticHelper.onUserStoryPublished.
     */
    public static void onUserStoryPublished(Context context,
            String   uuid,
            String   language,
            String   title,
                      int 		photoCount,
                      int 		descriptionLength){

        Intent intent = new Intent(context, UserStoryService.class);
        intent.putExtra(EXTRA_COMMAND, CMD_ON_USER_STORY_PUBLISHED);
        intent.putExtra(EXTRA_STORY_UUID, uuid);
        intent.putExtra(EXTRA_STORY_LANGUAGE, language);
        intent.putExtra(EXTRA_STORY_TITLE, title);
        intent.putExtra(EXTRA_STORY_PHOTO_COUNT,photoCount);
        intent.putExtra(EXTRA_STORY_DESCRIPTION_LENGTH, descriptionLength);

        context.startService(intent);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Creating the manager here, rather than at field declaration, gives it a fully attached
        // Service context.
        mPublishManager = new UserStoryPublishManager(this);
    }

    /**
     * Runs each queued command on the main thread. Work that touches the content provider is
     * handed to AsyncTasks, so this method only dispatches.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system can redeliver a null intent when it restarts the service. That case does
        // nothing.
        if (intent != null) {
            // -1 marks a missing command. No case matches it, so the intent is ignored.
            int cmd = intent.getIntExtra(EXTRA_COMMAND, -1);

            switch (cmd) {
                case CMD_DELETE_USER_STORY: {
                    String uuid = intent.getStringExtra(EXTRA_STORY_UUID);
                    deleteUserStory(uuid);
                }
                break;

                case CMD_PUBLISH_USER_STORY: {
                    String uuid = intent.getStringExtra(EXTRA_STORY_UUID);
                    mPublishManager.publish(uuid);
                }
                break;

                case CMD_PUBLISH_STATUS_SYNC_FINISHED: {
                    // May be null if the sender put no bundle in the intent. It is passed on as
                    // is.
                    Bundle syncResult = intent.getBundleExtra(EXTRA_SYNC_RESULT);
                    mSyncController.onFinishStatusSync(syncResult);
                }
                break;

                case CMD_CANCEL_USER_STORY_PUBLISHING: {
                    String uuid = intent.getStringExtra(EXTRA_STORY_UUID);
                    // No uuid means the caller used the no-argument cancelPublishing, so all
                    // active publications are cancelled.
                    if (uuid != null) {
                        mPublishManager.cancel(uuid);
                    } else {
                        // The stories to cancel have to be queried from the provider first, so
                        // this runs off the main thread. The cancel calls themselves happen in
                        // onPostExecute.
                        new CancelAllActivePublicationsTask().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;

                case CMD_REMOVE_ERROR_NOTIFICATION: {
                    String uuid = intent.getStringExtra(EXTRA_STORY_UUID);
                    mPublishManager.removeErrorNotification(uuid);
                }
                break;

                case CMD_CHECK_CONSISTENCY: {
                    Log.w(LOG_TAG, "CheckConsistencyTask scheduled");
                    new CheckConsistencyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;

                case CMD_SYNC_CONTENT_PROVIDER_PUBLISHER: {
                    // May be null when syncContentProviderPublisher found no signed-in user.
                    String publisherName = intent.getStringExtra(EXTRA_PUBLISHER_NAME);
                    Account  account        = Authenticator.getAccount(this);
                    String   authority      = getString(R.string.sync_authority);
                    Bundle   syncExtras     = new Bundle();

                    // Manual and expedited flags ask the sync framework to run this sync now.
                    syncExtras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    syncExtras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    // Marks the sync as a publisher sync for the given name. ClientSyncService
                    // uses the tag to pick the user-story task.
                    UserStorySyncTask.setPublisherSyncMode(syncExtras, publisherName);
                    ClientSyncService.addTaskTag(syncExtras, "TAG_USER_STORY");

                    ContentResolver.requestSync(account, authority, syncExtras);
                }
                break;

                case CMD_DELETE_PUBLISHED_DRAFTS: {
                    String uuid = intent.getStringExtra(EXTRA_STORY_UUID);
                    // Uses execute(), not executeOnExecutor, so these deletes run on the AsyncTask
                    // serial executor, one after another.
                    new DeletePublishedDraftsTask(uuid).execute();
                }
                break;

                case CMD_ON_USER_STORY_PUBLISHED: {
                    // The counts default to 0 when missing, so a statistic is still recorded for
                    // an intent that has no counts.
                    StatisticHelper.onUserStoryPublished(intent.getStringExtra(EXTRA_STORY_UUID),
                            intent.getStringExtra(EXTRA_STORY_LANGUAGE),
                            intent.getStringExtra(EXTRA_STORY_TITLE),
                            intent.getIntExtra(EXTRA_STORY_PHOTO_COUNT,0),
                            intent.getIntExtra(EXTRA_STORY_DESCRIPTION_LENGTH, 0)
                    );
                }
                break;
            }
        }

        // Returns whatever start mode the base Service gives. The command has already been handled
        // synchronously above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each bind gets a new binder. Its methods call straight into this service instance, so it is
     * only usable by clients in the same process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // should return our API object
        return new UserStoryServiceBinder();
    }

    /**
     * Duplicates are detected with equals through contains. Registering the same listener twice
     * keeps one entry and it is notified once.
     */
    private void registerListener(IUserStoryServiceListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    private void unregisterListener(IUserStoryServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Iterates the plain LinkedList directly. A listener must not register or unregister from
     * inside this callback, or the iterator throws ConcurrentModificationException.
     */
    private void notifyUserStoryTaskStateChanged(UserStoryServiceTaskState state,
            UserStoryTaskTag          tag,
            String                    uuid) {
        Log.d(LOG_TAG, "User story (UUID = '%1$s') task '%2$s' state changed to '%3$s'", uuid, tag, state);

        // Listeners are called in registration order on whatever thread runs the task callback:
        // onPreExecute runs on the thread that started the task, and the finishing callbacks run
        // on the main thread.
        for (IUserStoryServiceListener listener : mListeners) {
            listener.onUserStoryTaskStateChanged(state, tag, uuid);
        }
    }

    /**
     * Reports import progress for one image or audio request. The request object carries its story
     * uid, media uid and any error set by the task.
     */
    private void notifyMediaImportStateChanged(UserStoryServiceTaskState state,
            IMediaTaskRequest         request) {
        Log.d(LOG_TAG, "User story media import (Story UUID = '%1$s', Media UUID = '%2$s') task state changed to '%3$s'",
                request.getStoryUid(), request.getUid(), state);

        for (IUserStoryServiceListener listener : mListeners) {
            listener.onMediaImportTaskStateChanged(state, request);
        }
    }

    /**
     * Same pattern as the import notification, but for media removal tasks.
     */
    private void notifyMediaRemoveStateChanged(UserStoryServiceTaskState state,
            IMediaTaskRequest         request) {
        Log.d(LOG_TAG, "User story media remove (Story UUID = '%1$s', Media UUID = '%2$s') task state changed to '%3$s'",
                request.getStoryUid(), request.getUid(), state);

        for (IUserStoryServiceListener listener : mListeners) {
            listener.onMediaRemoveTaskStateChanged(state, request);
        }
    }

    /**
     * Returns the first running or recently started image import that matches both the story uid
     * and the image uid. An empty id of either kind returns null without scanning.
     */
    private UserStoryImportImageTask findImageImportTask(String storyUuid, String imageUuid) {
        if (!TextUtils.isEmpty(storyUuid) && !TextUtils.isEmpty(imageUuid)) {
            for (UserStoryImportImageTask task : mImageImportTasks) {
                // Tasks whose request is null report null uids and never match.
                if (task != null && storyUuid.equals(task.getStoryUid()) && imageUuid.equals(task.getUid())) {
                    return task;
                }
            }
        }

        return null;
    }

    /**
     * An empty uuid is ignored, so no task is started and listeners hear nothing.
     */
    private void deleteUserStory(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return;
        }

        // cancel running user story import media tasks
        cancelImportTasks(uuid);
        // delete user story
        new UserStoryService.UserStoryDeleteTask(uuid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * cancel(false) does not interrupt the worker thread. The import tasks see the cancellation
     * through isCancelled checks between their steps.
     */
    private void cancelImportTasks(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return;
        }

        // Only the current audio import is checked. An older audio task that importAudio already
        // cancelled is no longer held in mAudioImportTask.
        if (mAudioImportTask != null && !mAudioImportTask.isCancelled()) {
            if (uuid.equals(mAudioImportTask.getStoryUid())) {
                mAudioImportTask.cancel(false);
            }
        }

        // Iterating the copy-on-write set is unaffected by tasks that remove themselves while this
        // loop runs.
        for (UserStoryImportImageTask task : mImageImportTasks) {
            if (task != null && !task.isCancelled()) {
                if (uuid.equals(task.getStoryUid())) {
                    task.cancel(false);
                }
            }
        }
    }

    /**
     * Base for story-level tasks. doInBackground returns TRUE or FALSE, and onPostExecute maps
     * TRUE to COMPLETED and both FALSE and null to ERROR, each tagged with mTag and mUid.
     */
    private abstract class AUserStoryTask extends AContentProviderClientAsyncTask<Void, Void, Boolean> {
        final String         mUid;
        final UserStoryTaskTag mTag;

        AUserStoryTask(UserStoryTaskTag tag, String uid) {
            mTag = tag;
            mUid = uid;
        }

        /**
         * Used in every state notification so listeners can tell create, update, delete and
         * image-order tasks apart.
         */
        public UserStoryTaskTag getTag() {
            return mTag;
        }

        /**
         * super must run first so that mClient exists before the task starts its background work.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            notifyUserStoryTaskStateChanged(UserStoryServiceTaskState.STARTED, getTag(), mUid);
        }

        /**
         * super releases the provider client before listeners are told the outcome.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result != null && result) {
                notifyUserStoryTaskStateChanged(UserStoryServiceTaskState.COMPLETED, getTag(), mUid);
            } else {
                notifyUserStoryTaskStateChanged(UserStoryServiceTaskState.ERROR, getTag(), mUid);
            }
        }

        /**
         * Reports CANCELLED with the same tag and uid as the STARTED notice.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            notifyUserStoryTaskStateChanged(UserStoryServiceTaskState.CANCELLED, getTag(), mUid);
        }
    }

    /**
     * Base for media imports. The typed request carries the story and media uids and receives the
     * target URI and any error set during the import.
     */
    private abstract class AUserStoryImportMediaTask <TRequest extends IMediaTaskRequest> extends AContentProviderClientAsyncTask<Void, Void, Boolean> {

        /**
         * Not final: the request is only set by the constructor, but subclasses read and change
         * its state through its setters.
         */
        protected TRequest mRequest;

        AUserStoryImportMediaTask(TRequest request) {
            mRequest = request;
        }

        /**
         * Returns the media uid, or null when the task has no request, so lookups never throw on a
         * null request.
         */
        public final String getUid() {
            return mRequest != null ? mRequest.getUid() : null;
        }

        final String getStoryUid() {
            return mRequest != null ? mRequest.getStoryUid() : null;
        }

        /**
         * Sends STARTED with the request after super has created the provider client.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notifyMediaImportStateChanged(UserStoryServiceTaskState.STARTED, mRequest);
        }

        /**
         * A null result produces no notification. TRUE maps to COMPLETED and FALSE to ERROR, and
         * the request's error field says why.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Only a null Boolean ends here. FALSE goes on to the ERROR notification below.
            if (result == null) {
                return;
            }

            if (result) {
                notifyMediaImportStateChanged(UserStoryServiceTaskState.COMPLETED, mRequest);
            } else {
                notifyMediaImportStateChanged(UserStoryServiceTaskState.ERROR, mRequest);
            }
        }

        /**
         * Overrides the Result form of onCancelled. AsyncTask calls it instead of onPostExecute
         * once cancel has been called, even if doInBackground finished.
         */
        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);

            notifyMediaImportStateChanged(UserStoryServiceTaskState.CANCELLED, mRequest);
        }
    }

    /**
     * Base for media removal. Subclasses first delete the provider row and then call this
     * doInBackground, which deletes the local file.
     */
    private abstract class AUserStoryRemoveMediaTask extends AContentProviderClientAsyncTask<Void, Void, UserStoryMediaRemoveTaskResult> {
        protected final IMediaTaskRequest mRequest;

        AUserStoryRemoveMediaTask(IMediaTaskRequest request) {
            mRequest = request;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notifyMediaRemoveStateChanged(UserStoryServiceTaskState.STARTED, mRequest);
        }

        /**
         * A request with no file URI still counts as SUCCESS, and so does a file that cannot be
         * found or deleted. Only a null request is an ERROR.
         */
        @Override
        protected UserStoryMediaRemoveTaskResult doInBackground(Void... params) {
            if (mRequest == null) {
                Log.w(LOG_TAG, "Request can't be null");
                return UserStoryMediaRemoveTaskResult.ERROR;
            }

            // The URI's path is used as a filesystem path, so this delete only has an effect for
            // file-style URIs.
            Uri file = mRequest.getSourceUri();
            if (file != null) {
                // Both a missing file and a failed delete are only logged, so the removal is still
                // reported as COMPLETED.
                File f = new File(file.getPath());
                if (f.exists() && f.delete()) {
                    Log.d(LOG_TAG, "Media file '%s' was successfully removed", file.getPath());
                } else {
                    Log.w(LOG_TAG, "Media file '%s' not found or can not be deleted", file.getPath());
                }
            }

            // Reached whether or not a file was actually deleted.
            return UserStoryMediaRemoveTaskResult.SUCCESS;
        }

        /**
         * Anything other than SUCCESS, including a null result, is reported as ERROR.
         */
        @Override
        protected void onPostExecute(UserStoryMediaRemoveTaskResult result) {
            super.onPostExecute(result);

            if (UserStoryMediaRemoveTaskResult.SUCCESS.equals(result)) {
                notifyMediaRemoveStateChanged(UserStoryServiceTaskState.COMPLETED, mRequest);
            } else {
                notifyMediaRemoveStateChanged(UserStoryServiceTaskState.ERROR, mRequest);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            notifyMediaRemoveStateChanged(UserStoryServiceTaskState.CANCELLED, mRequest);
        }
    }

    /**
     * Result of a removal task. A separate enum lets the removal tasks keep their own result type
     * apart from the Boolean of the import tasks.
     */
    private enum UserStoryMediaRemoveTaskResult {
        SUCCESS,
        ERROR
    }

    /**
     * Inserts a new story row with the given uid, language and title.
     */
    private class UserStoryCreateTask extends AUserStoryTask {

        private final String mTitle;
        private final String mLanguage;

        UserStoryCreateTask(String uid, String title, String language) {
            super(UserStoryTaskTag.CREATE_USER_STORY, uid);

            mTitle    = title;
            mLanguage = language;
        }

        /**
         * Any exception from building or inserting the story becomes FALSE, so listeners get ERROR
         * with the CREATE_USER_STORY tag.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // The uid and language are required by the builder. The title is set separately and
            // may be null.
            JsonUserStory story = new JsonUserStory.Builder(mUid, mLanguage).setTitle(mTitle).create();
            try {
                mClient.insert(UrisModelUserStory.getUserStoriesUri(), story);
                return Boolean.TRUE;
            } catch (Exception e) {
                Log.e(LOG_TAG, e);
            }

            return Boolean.FALSE;
        }
    }

    /**
     * Writes each image's current order into its own row, one provider update per image.
     */
    private final class UserStoryUpdateImageOrderTask extends AUserStoryTask {
        private final List<IUserImage> mImages;

        UserStoryUpdateImageOrderTask(String uid, List<IUserImage> images) {
            super(UserStoryTaskTag.UPDATE_IMAGE_ORDER, uid);
            mImages = images;
        }

        /**
         * For images with orders 2, 0, 1, three updates set image_order to 2, 0 and 1 on the rows
         * named by each image's UUID. An exception partway through leaves the rows already updated
         * as they are and returns FALSE.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // A null or empty list is treated as success with no writes, so listeners still get
            // COMPLETED.
            if (mImages == null || mImages.size() == 0) {
                return Boolean.TRUE;
            }

            try {
                for (int i = 0; i < mImages.size(); i++) {
                    IUserImage image = mImages.get(i);

                    ContentValues values = new ContentValues();
                    // Integer.valueOf boxes the order so ContentValues stores it as an integer
                    // column value.
                    values.put("image_order", Integer.valueOf(image.getOrder()));

                    mClient.update(UrisModelUserStory.getUserStoryImageUri(mUid, image.getUUID()), values);
                }

                return Boolean.TRUE;
            } catch (Exception e) {
                Log.e(LOG_TAG, e);
            }

            return Boolean.FALSE;
        }
    }

    /**
     * Applies a caller-built ContentValues to the story row. The column names in the values are
     * the caller's responsibility.
     */
    private final class UserStoryUpdateTask extends AUserStoryTask {
        private final ContentValues mValues;

        UserStoryUpdateTask(String uid, ContentValues values) {
            super(UserStoryTaskTag.UPDATE_USER_STORY, uid);

            mValues = values;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Any exception here becomes FALSE and an ERROR notification. The number of rows
                // changed is not checked.
                mClient.update(UrisModelUserStory.getUserStoryUri(mUid), mValues);
                return Boolean.TRUE;
            } catch (Exception e) {
                Log.e(LOG_TAG, e);
            }

            return Boolean.FALSE;
        }
    }

    /**
     * API for in-process bound clients. Each method returns at once, after starting the background
     * work on the shared thread pool.
     */
    public class UserStoryServiceBinder extends Binder implements IUserStorySyncBinder {
        /**
         * The uuid is chosen by the caller and becomes the new story row's id.
         */
        public void createUserStory(String uuid, String title, String language) {
            new UserStoryCreateTask(uuid, title, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void updateUserStory(String uuid, ContentValues values) {
            new UserStoryUpdateTask(uuid, values).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void updateUserStoryImageOrder(String uuid, List<IUserImage> images) {
            new UserStoryUpdateImageOrderTask(uuid, images).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * A null request is ignored, so no task is started and listeners hear nothing.
         */
        public void importImage(ImageTaskRequest request) {
            if (request != null) {
                new UserStoryImportImageTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Cancels a matching in-flight import first, then always starts the removal. The removal
         * deletes the row and the file at the request's source URI.
         */
        public void removeImage(ImageTaskRequest request) {
            if (request == null) {
                return;
            }

            // Matching uses both the story uid and the image uid, so images with the same uid in
            // other stories are left alone.
            final UserStoryImportImageTask importImageTask = findImageImportTask(request.getStoryUid(),
                    request.getUid());
            if (importImageTask != null && !importImageTask.isCancelled()) {
                importImageTask.cancel(false);
            }

            // Runs even when an import was just cancelled. The cancelled import's own cleanup and
            // this removal can both run.
            new UserStoryRemoveImageTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Only one audio import runs per story service: a running import is cancelled before the
         * new one starts.
         */
        public void importAudio(AudioTaskRequest request) {
            if (request == null) {
                return;
            }

            // The new task's onPreExecute runs during executeOnExecutor below and replaces
            // mAudioImportTask. The cancelled task's later callbacks therefore see that it is no
            // longer current.
            if (mAudioImportTask != null && !mAudioImportTask.isCancelled()) {
                mAudioImportTask.cancel(false);
            }

            new UserStoryImportAudioTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * A null request is ignored.
         */
        public void removeAudio(AudioTaskRequest request) {
            if (request == null) {
                return;
            }

            // if audio import task is running - cancel it but don't delete any files
            if (mAudioImportTask != null && !mAudioImportTask.isCancelled()) {
                mAudioImportTask.cancel(false);
            } else {
                new UserStoryRemoveAudioTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Declares IllegalStateException, but the service method only adds the listener if it is
         * not already present.
         */
        public void registerListener(IUserStoryServiceListener listener) throws IllegalStateException {

            UserStoryService.this.registerListener(listener);
        }

        public void unregisterListener(IUserStoryServiceListener listener) {
            UserStoryService.this.unregisterListener(listener);
        }

        public void registerUserStorySyncStatusListener(IUserStorySyncBinder.IUserStorySyncStatusListener listener) {
            mSyncController.registerUserStorySyncStatusListener(listener);
        }

        public void unregisterUserStorySyncStatusListener(IUserStorySyncBinder.IUserStorySyncStatusListener listener) {
            mSyncController.unregisterUserStorySyncStatusListener(listener);
        }

        /**
         * Forwards to the sync controller with this service as its context. The visible flag is
         * passed through unchanged.
         */
        public void requestUserStoryStatusSync(boolean visible) {
            mSyncController.requestSync(UserStoryService.this, visible);
        }

        /**
         * Lets a bound client stop the media imports of one story without deleting the story.
         */
        public void cancelImportTasks(String uuid) {
            UserStoryService.this.cancelImportTasks(uuid);
        }
    }

    /**
     * Deletes the audio row first. Only when that succeeds is the local file removed by the base
     * class.
     */
    private final class UserStoryRemoveAudioTask extends AUserStoryRemoveMediaTask {

        UserStoryRemoveAudioTask(AudioTaskRequest request) {
            super(request);
        }

        /**
         * A RemoteException returns ERROR at once and leaves the file in place.
         */
        @Override
        protected UserStoryMediaRemoveTaskResult doInBackground(Void... params) {
            try {
                // The row is addressed by story uid and audio uid. The delete count is not
                // checked.
                mClient.delete(UrisModelUserStory.getUserStoryAudioUri(mRequest.getStoryUid(), mRequest.getUid()),
                        null, null);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, e);
                return UserStoryMediaRemoveTaskResult.ERROR;
            }

            // The base class deletes the file at the request's source URI and returns SUCCESS
            // unless the request is null.
            return super.doInBackground(params);
        }
    }

    /**
     * Same sequence as audio removal but for an image row: row first, then the file.
     */
    private final class UserStoryRemoveImageTask extends AUserStoryRemoveMediaTask {
        UserStoryRemoveImageTask(ImageTaskRequest request) {
            super(request);
        }

        @Override
        protected UserStoryMediaRemoveTaskResult doInBackground(Void... params) {
            try {
                mClient.delete(UrisModelUserStory.getUserStoryImageUri(mRequest.getStoryUid(), mRequest.getUid()),
                        null, null);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, e);
                return UserStoryMediaRemoveTaskResult.ERROR;
            }

            return super.doInBackground(params);
        }
    }

    /**
     * Deletes the story row and then the story's whole media directory.
     */
    private class UserStoryDeleteTask extends UserStoryService.AUserStoryTask {

        UserStoryDeleteTask(String uuid) {
            super(UserStoryTaskTag.DELETE_USER_STORY, uuid);
        }

        /**
         * If the provider delete throws, FALSE is returned and the media directory is kept, so
         * files are not removed for a story whose row may still exist.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception type is caught here, not only RemoteException.
                mClient.delete(UrisModelUserStory.getUserStoryUri(mUid), null, null);
            } catch (Exception e) {
                Log.e(LOG_TAG, e);
                return Boolean.FALSE;
            }

            // A missing directory is only logged. The task still returns TRUE because the row is
            // gone.
            File storyDir = UserStoryFileHelper.getMediaDirectory(UserStoryService.this, mUid);
            if (storyDir != null && storyDir.exists()) {
                FileUtils.deleteDir(storyDir);
                Log.d(LOG_TAG, "Media files for user story '%s' were successfully removed", mUid);
            } else {
                Log.w(LOG_TAG, "Media directory for user story '%s' was not found", mUid);
            }

            return Boolean.TRUE;
        }
    }

    /**
     * Imports one image: inserts a row, decodes, rotates and scales the source, writes a JPEG into
     * the story's media directory, and then records its path. On failure or cancellation it
     * removes the partial file and the row.
     */
    private final class UserStoryImportImageTask extends AUserStoryImportMediaTask<ImageTaskRequest> {

        UserStoryImportImageTask(ImageTaskRequest request) {
            super(request);
        }

        /**
         * Joins mImageImportTasks only after super has sent STARTED, so removeImage and
         * cancelImportTasks can then find it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Added on the thread that started the task. It is removed again in onPostExecute or
            // onCancelled.
            mImageImportTasks.add(this);
        }

        /**
         * Each failure path sets an ImageTaskError on the request before returning FALSE, so
         * listeners can read the reason from the request they are given.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            if (mRequest == null) {
                Log.w(LOG_TAG, "Request can't be null");
                mRequest.setError(ImageTaskError.UNKNOWN);
                return Boolean.FALSE;
            }

            // With no source there is nothing to read, so nothing is inserted or written.
            if (mRequest.getSourceUri() == null) {
                Log.w(LOG_TAG, "Source uri can't be null");
                mRequest.setError(ImageTaskError.UNKNOWN);
                return Boolean.FALSE;
            }

            // Checked before the insert, so a task cancelled before it started creates no row.
            if (isCancelled()) {
                return Boolean.FALSE;
            }

            boolean     result = true;
            // The row gets only the image uid and its order at first. file_name is filled in after
            // the JPEG is written.
            JsonUserImage image  = new JsonUserImage.Builder(mRequest.getUid(), null, mRequest.getOrder()).createObject();

            try {
                // If this fails, result becomes false and the later cleanup branch still tries to
                // delete the row by uid.
                mClient.insert(UrisModelUserStory.getUserStoryImageUri(mRequest.getStoryUid()), image);

            } catch (RemoteException e) {
                Log.e(LOG_TAG, e);
                result = false;
                mRequest.setError(ImageTaskError.DATA_BASE);
            }

            // Decoding is skipped when the insert failed or the task was cancelled.
            if (result && !isCancelled()) {
                // The target is the story's media file for this image uid with a ".JPEG" suffix.
                // It is stored on the request so the cleanup branch can find and delete it.
                Uri   targetUri = UserStoryFileHelper.getMediaFileUri(UserStoryService.this,
                        mRequest.getStoryUid(),
                        mRequest.getUid(),
                        ".JPEG");
                mRequest.setTargetUri(targetUri);

                InputStream      input      = null;
                FileOutputStream outputFile = null;
                Bitmap           bitmap     = null;
                try {
                    // Opened through the content resolver, which accepts both content and file
                    // URIs.
                    AssetFileDescriptor asset = getContentResolver().openAssetFileDescriptor(mRequest.getSourceUri(), "r");

                    if (asset != null) {
                        input = asset.createInputStream();

                        outputFile = new FileOutputStream(mRequest.getTargetUri().getPath());

                        // The whole image is decoded at full size. If memory runs out here or in
                        // the transform, the OutOfMemoryError handler below sets
                        // UPLOAD_OUT_OF_MEMORY.
                        bitmap = BitmapFactory.decodeStream(input);

                        if (bitmap != null && !isCancelled()) {
                            // scale down so that the longest side is at most 1600 px
                            float scale = 1.0f;
                            // The longer side decides the scale. For example, 4000 x 3000 gives
                            // maxSize 4000 and scale 0.4, so the result is 1600 x 1200, while 1200
                            // x 800 keeps scale 1.0.
                            float maxSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
                            if (maxSize > 1600.0f){
                                scale = 1600.0f/maxSize;
                            }
                            // Rotation is read from the source URI so the saved JPEG is upright.
                            // The transformed bitmap replaces the reference recycled in the
                            // finally block.
                            bitmap = ImageHelper.transform(bitmap, ImageHelper.getRotation(UserStoryService.this, mRequest.getSourceUri()), scale, scale);

                            // write bitmap to file
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputFile);

                            // A cancellation during compression marks failure, and the cleanup
                            // branch then deletes the written file and the row.
                            if (isCancelled()) {
                                result = false;
                                mRequest.setError(ImageTaskError.UNKNOWN);

                            } else {
                                File file = new File(mRequest.getTargetUri().getPath());
                                long length = file.length();

                                // 52428800 bytes is 50 * 1024 * 1024, the same limit used for
                                // audio imports. A larger JPEG is deleted and reported as
                                // VALIDATION_LARGE_FILE.
                                if (length > 52428800L) {
                                    if (file.delete()) {
                                        Log.d(LOG_TAG, "Image file '%s' was successfully removed", file.getPath());
                                    } else {
                                        Log.w(LOG_TAG, "Image file '%s' not found or can not be deleted", file.getPath());
                                    }

                                    result = false;
                                    mRequest.setError(ImageTaskError.VALIDATION_LARGE_FILE);
                                }
                            }
                        } else {
                            Log.w(LOG_TAG, "User story (UUID = '%1$s') import image '%2$s' decode failed", mRequest
                                    .getStoryUid(), mRequest.getSourceUri());
                            result = false;
                            mRequest.setError(ImageTaskError.UPLOAD_DECODE_IMAGE);
                        }
                    }
                } catch (OutOfMemoryError error) {
                    // Reported as UPLOAD_OUT_OF_MEMORY. Catching the Error lets the row and
                    // partial file be cleaned up below.
                    Log.e(LOG_TAG, error);
                    result = false;
                    mRequest.setError(ImageTaskError.UPLOAD_OUT_OF_MEMORY);
                } catch (IOException e) {
                    Log.e(LOG_TAG, e);
                    result = false;
                    mRequest.setError(ImageTaskError.UPLOAD);
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (outputFile != null) {
                        try {
                            outputFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Recycles the last bitmap held. It is skipped if already recycled, which
                    // keeps the call from running twice.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }

            // A camera capture's source file is deleted whatever the outcome, including failure
            // and cancellation, so the temporary photo never outlives the import.
            if (mRequest.getIsCamera()) {
                File file = new File(mRequest.getSourceUri().getPath());
                if (file.exists() && file.delete()) {
                    Log.d(LOG_TAG, "Camera file '%s' was successfully removed", mRequest.getSourceUri().getPath());
                } else {
                    Log.w(LOG_TAG, "Camera file '%s' not found or can not be deleted", mRequest.getSourceUri().getPath());
                }
            }

            // Success stores the JPEG's URI in file_name. If this update fails, DATA_BASE is set
            // and FALSE returned without the cleanup below.
            if (result && !isCancelled()) {
                try {
                    ContentValues values = new ContentValues();
                    // The full URI string is stored, not just the path.
                    values.put("file_name", mRequest.getTargetUri()
                            .toString());

                    mClient.update(
                            UrisModelUserStory.getUserStoryImageUri(mRequest.getStoryUid(), mRequest.getUid()),
                            values);
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, e);
                    mRequest.setError(ImageTaskError.DATA_BASE);
                    return Boolean.FALSE;
                }
            } else {
                // The target may be null when the insert failed or cancellation came before the
                // target was set.
                if (mRequest.getTargetUri() != null) {
                    File file = new File(mRequest.getTargetUri().getPath());
                    if (file.exists() && file.delete()) {
                        Log.d(LOG_TAG, "Target file '%s' was successfully removed", mRequest.getTargetUri().getPath());
                    } else {
                        Log.w(LOG_TAG, "Target file '%s' not found or can not be deleted", mRequest.getTargetUri()
                                .getPath());
                    }
                }

                // Removes the row inserted at the start, so a failed or cancelled import leaves no
                // image row. A RemoteException here is only logged.
                try {
                    mClient.delete(
                            UrisModelUserStory.getUserStoryImageUri(mRequest.getStoryUid(), mRequest.getUid()),
                            null, null);
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, e);
                }
            }

            // When the task was cancelled, AsyncTask routes this value to onCancelled, not
            // onPostExecute.
            return result;
        }

        /**
         * Leaves the tracking set after super has released the client and notified listeners.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mImageImportTasks.remove(this);
        }

        /**
         * Runs instead of onPostExecute after cancel, so the task always leaves the tracking set.
         */
        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            mImageImportTasks.remove(this);
        }
    }

    /**
     * Imports one audio file. Validation runs on the starting thread in onPreExecute, and copying
     * and row creation run in doInBackground.
     */
    private class UserStoryImportAudioTask extends AUserStoryImportMediaTask<AudioTaskRequest> {

        /**
         * Files of exactly 50 MB (52428800 bytes) or more are rejected, because the check is
         * fileSize >= mSizeLimit.
         */
        private final long       mSizeLimit         = 50 * 1024 * 1024; // 50 MB
        /**
         * Accepted extensions, compared against the lower-case extension that getExtension
         * returns.
         */
        private final ArrayList<String>                 mExtensions      = new ArrayList<>();
        /**
         * Fallback MIME-to-extension table, used only when MimeTypeMap gives no extension for a
         * content URI's type.
         */
        private final HashMap<String, String> mMimeTypeToExtensionMap = new HashMap<>();
        /**
         * Set by validate() in onPreExecute and read in doInBackground. NONE means the copy may go
         * ahead.
         */
        private       AudioTaskError     mValidationError   = AudioTaskError.NONE;
        private final String             LOG_TAG            = UserStoryImportAudioTask.class.getSimpleName();

        UserStoryImportAudioTask(AudioTaskRequest request) {
            super(request);

            // fill extensions list
            mExtensions.add("mp3");
            mExtensions.add("ogg");
            mExtensions.add("aac");
            mExtensions.add("wav");
            mExtensions.add("m4a");
            mExtensions.add("mp4");
            mExtensions.add("3ga");
            mExtensions.add("amr");
            mExtensions.add("flac");

            // fill mime type to extension map
            mMimeTypeToExtensionMap.put("audio/mpeg", "mp3");
            mMimeTypeToExtensionMap.put("audio/ogg", "ogg");
            mMimeTypeToExtensionMap.put("audio/aac", "aac");
            mMimeTypeToExtensionMap.put("audio/wav", "wav");
            mMimeTypeToExtensionMap.put("audio/x-wav", "wav");
            mMimeTypeToExtensionMap.put("audio/mp4", "m4a");
            mMimeTypeToExtensionMap.put("audio/3gpp", "3ga");
            mMimeTypeToExtensionMap.put("audio/amr", "amr");
            mMimeTypeToExtensionMap.put("audio/flac", "flac");
        }

        /**
         * Becomes the current audio import before validation and before super sends STARTED.
         * Validation may query the content resolver on the thread that started the task.
         */
        @Override
        protected void onPreExecute() {
            mAudioImportTask = this;

            // validate request
            mValidationError = validate();
            // The error is only logged here. doInBackground copies it to the request and fails
            // with it.
            Log.d(LOG_TAG, "Validation error %s", mValidationError);

            super.onPreExecute();
        }

        /**
         * Works out the display name, extension and size from the source URI, then sets the
         * display name and target URI before checking type and size. A rejected request therefore
         * still carries both.
         */
        private AudioTaskError validate() {
            if (mRequest == null) {
                Log.w(LOG_TAG, "Request can't be null");
                return AudioTaskError.UNKNOWN;
            }

            Uri source = mRequest.getSourceUri();
            if (source == null) {
                Log.w(LOG_TAG, "Source uri can't be null");
                return AudioTaskError.UNKNOWN;
            }

            Log.d(LOG_TAG, "Uri %s", source);

            // Only "file" and "content" schemes are handled. Any other scheme, or none, gives
            // UNKNOWN.
            String uriScheme = source.getScheme();
            if (TextUtils.isEmpty(uriScheme)) {
                Log.w(LOG_TAG, "Uri scheme can't be empty");
                return AudioTaskError.UNKNOWN;
            }

            String fileName  = null;
            String extension = null;
            String mimeType  = null;
            long   fileSize  = 0;

            switch (uriScheme) {
                // For file URIs the name comes from the last path segment and the size from
                // File.length, which is 0 when the file does not exist.
                case "file": {
                    Log.d(LOG_TAG, "File scheme");

                    // The extension must come from the file name itself. No MIME fallback is tried
                    // for file URIs.
                    fileName = source.getLastPathSegment();
                    if (fileName.isEmpty()) {
                        Log.w(LOG_TAG, "Display name can't be empty");
                        return AudioTaskError.UNKNOWN;
                    }
                    Log.d(LOG_TAG, "Display name %s", fileName);

                    extension = getExtension(fileName);
                    if (TextUtils.isEmpty(extension)) {
                        Log.w(LOG_TAG, "Extension can't be empty");
                        return AudioTaskError.UNKNOWN;
                    }

                    Log.d(LOG_TAG, "Extension %s", extension);

                    // A missing file gives a size of 0, which passes the size check. The copy
                    // later fails with IMPORTING_FAILED.
                    fileSize = new File(source.getPath()).length();
                    Log.d(LOG_TAG, "Size %s", Long.toString(fileSize));
                }
                break;

                // For content URIs the name and size come from the provider's first row. The
                // extension comes from the name, or failing that from the MIME type.
                case "content": {
                    Log.d(LOG_TAG, "Content scheme");

                    ContentResolver contentResolver = getContentResolver();
                    // A full projection is requested, and only DISPLAY_NAME and SIZE are read from
                    // it.
                    Cursor          cursor          = contentResolver.query(source, null, null, null, null);
                    if (cursor == null) {
                        Log.w(LOG_TAG, "Cursor can't be null");
                        return AudioTaskError.UNKNOWN;
                    }

                    try {
                        // The cursor is closed in the finally block on every path, including the
                        // early return for missing columns.
                        cursor.moveToFirst();

                        int nameIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                        // A provider that lacks either column fails validation with UNKNOWN.
                        if (nameIndex < 0 || sizeIndex < 0) {
                            Log.w(LOG_TAG, "Cursor doesn't have mandatory columns");
                            return AudioTaskError.UNKNOWN;
                        }

                        fileName = cursor.getString(nameIndex);
                        // Cast to int before widening back to long, so the stored size is the
                        // value after int conversion.
                        fileSize = (int) cursor.getLong(sizeIndex);
                        Log.d(LOG_TAG, "Display name %s, Size %s", fileName, Long.toString(fileSize));
                    } finally {
                        cursor.close();
                    }

                    // A nameless item is called "audio-record", so an extension from the MIME type
                    // can still be appended.
                    if (fileName == null || fileName.isEmpty()) {
                        Log.w(LOG_TAG, "Display name is null or empty");
                        fileName = "audio-record";
                    }

                    // May be null. In that case only the name's own extension can be used.
                    mimeType = contentResolver.getType(source);
                    Log.d(LOG_TAG, "Mime type %s", mimeType);

                    // The name's own extension wins. For example, "Song.MP3" gives "mp3" whatever
                    // MIME type the provider reports.
                    String nameExtension = getExtension(fileName);
                    if (!TextUtils.isEmpty(nameExtension)) {
                        extension = nameExtension;
                    } else {
                        // Reached only when the name has no extension. The platform's MimeTypeMap
                        // is tried first.
                        if (!TextUtils.isEmpty(mimeType)) {
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            extension = mime.getExtensionFromMimeType(mimeType);

                            // Falls back to the local table. For example, if MimeTypeMap gives
                            // nothing for "audio/x-wav", the table supplies "wav".
                            if (TextUtils.isEmpty(extension)) {
                                if (mMimeTypeToExtensionMap.containsKey(mimeType)) {
                                    extension = mMimeTypeToExtensionMap.get(mimeType);
                                }
                            }

                            // When an extension was found, it is appended, so "memo" with type
                            // "audio/amr" resolving to "amr" becomes "memo.amr". A stored file
                            // name therefore always has an extension.
                            if (!TextUtils.equals(nameExtension, extension)) {
                                fileName = String.format("%1$s.%2$s", fileName, extension);
                            }
                        }
                    }

                    // Both the name and MIME routes can fail. Without an extension no target path
                    // can be built, so the result is UNKNOWN.
                    if (TextUtils.isEmpty(extension)) {
                        Log.w(LOG_TAG, "Extension can't be empty");
                        return AudioTaskError.UNKNOWN;
                    }

                    Log.d(LOG_TAG, "Extension %s", extension);
                }
                break;

                default: {
                    // unsupported scheme ignore request
                    Log.w(LOG_TAG, "Unknown scheme");
                    return AudioTaskError.UNKNOWN;
                }
            }

            // validate extension and size and create request target
            mRequest.setDisplayName(fileName);

            // The target file name is the audio uid plus the resolved extension, placed in the
            // story's media directory.
            Uri target = UserStoryFileHelper.getMediaFileUri(UserStoryService.this, mRequest.getStoryUid(), mRequest
                    .getUid(),
                    '.' + extension);
            mRequest.setTargetUri(target);

            // Type is checked before size, so a file with a bad extension that is also too large
            // reports only TYPE_VALIDATION_FAILED.
            if (!mExtensions.contains(extension)) {
                mRequest.setError(AudioTaskError.TYPE_VALIDATION_FAILED);
                return AudioTaskError.TYPE_VALIDATION_FAILED;
            } else if (fileSize >= mSizeLimit) {
                mRequest.setError(AudioTaskError.SIZE_VALIDATION_FAILED);
                mRequest.setErrorData(mSizeLimit);
                return AudioTaskError.SIZE_VALIDATION_FAILED;
            }

            return AudioTaskError.NONE;
        }

        /**
         * Returns the lower-cased text after the last dot: "Clip.M4A" gives "m4a", "a.tar.flac"
         * gives "flac", "noext" gives null, and a trailing dot gives an empty string.
         */
        private String getExtension(String fileName) {
            String extension = null;

            if (TextUtils.isEmpty(fileName)) {
                return extension;
            }

            // lastIndexOf makes only the final suffix count.
            int index = fileName.lastIndexOf('.');
            if (index >= 0) {
                extension = fileName.substring(index + 1).toLowerCase();
            }
            return extension;
        }

        /**
         * Copies the source into the target file, checking for cancellation between chunks, and
         * only then creates and fills the audio row.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;

            if (isCancelled()) {
                return Boolean.FALSE;
            }

            // Copies the error from onPreExecute onto the request so listeners see it in the ERROR
            // notification.
            if (mValidationError != AudioTaskError.NONE) {
                mRequest.setError(mValidationError);
                return Boolean.FALSE;
            }

            // Safe only because validation returned NONE, and NONE is reached only after the
            // target URI has been set.
            String    target = mRequest.getTargetUri().getPath();
            InputStream  input  = null;
            OutputStream output = null;

            try {
                // openInputStream handles both file and content URIs. A null stream is reported as
                // IMPORTING_FAILED.
                input = getContentResolver().openInputStream(mRequest.getSourceUri());
                if (input != null) {
                    output = new FileOutputStream(target);

                    // Copies in 64 KiB chunks. A 150 KiB file takes three reads of 64, 64 and 22
                    // KiB, then one read that returns -1.
                    final int    size   = 64 * 1024;
                    final byte[] buffer = new byte[size];

                    // A cancellation stops the loop between chunks and leaves a partial file,
                    // which is deleted below.
                    while (!isCancelled()) {
                        int count = input.read(buffer);
                        // read returns -1 at end of stream. The loop stops on 0 as well.
                        if (count <= 0) {
                            break;
                        }
                        output.write(buffer, 0, count);
                    }
                } else {
                    Log.w(LOG_TAG, "Input stream is null");
                    mRequest.setError(AudioTaskError.IMPORTING_FAILED);
                    return Boolean.FALSE;
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, e);
                mRequest.setError(AudioTaskError.IMPORTING_FAILED);
                return Boolean.FALSE;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, e);
                    }
                }

                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, e);
                    }
                }
            }

            // A cancellation at any point during the copy deletes the target file, and no audio
            // row is ever inserted.
            if (isCancelled()) {
                boolean wasDeleted = new File(target).delete();
                if (!wasDeleted) {
                    Log.w(LOG_TAG, "Can't delete output file");
                } else {
                    Log.d(LOG_TAG, "Task canceled, file deleted");
                }

                return Boolean.FALSE;
            }

            // The row is created only once the complete file is on disk. Its file_name and
            // display_name are then filled in with a second update.
            try {
                // The row is built with just the audio uid. The two null fields are filled by the
                // update below.
                JsonUserAudio audio = new JsonUserAudio.Builder(mRequest.getUid(), null, null).create();

                mClient.insert(UrisModelUserStory.getUserStoryAudioUri(mRequest.getStoryUid()), audio);

                ContentValues values = new ContentValues();
                values.put("file_name", mRequest.getTargetUri()
                        .toString());
                values.put("display_name", mRequest.getDisplayName());

                mClient.update(UrisModelUserStory.getUserStoryAudioUri(mRequest.getStoryUid(), mRequest.getUid()),
                        values);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, e);
                return Boolean.FALSE;
            }

            return result;
        }

        /**
         * Clears the current-task reference only if it still points here. A newer import started
         * by importAudio must stay current.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Runs after super has released the client and sent COMPLETED or ERROR.
            if (mAudioImportTask == this) {
                mAudioImportTask = null;
            }
        }

        /**
         * Cancelled tasks clear the reference the same way, unless a newer import has already
         * replaced it.
         */
        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);

            if (mAudioImportTask == this) {
                mAudioImportTask = null;
            }
        }
    }

    /**
     * Meant to run at startup. It resets stories left in the transient states checking, uploading,
     * publishing or pending, and deletes story rows with no last_updated value.
     */
    private class CheckConsistencyTask extends AContentProviderClientAsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            // Start time for the duration written to the log at the end.
            long time = System.currentTimeMillis();

            ContentValues values = new ContentValues();
            // The null status becomes the new value for every matching row.
            values.putNull("published_status");

            try {
                // "processing" is not in this list, so stories in that state keep their status.
                mClient.update(UrisModelUserStory.getUserStoriesUri(),
                        values,
                        "published_status=? OR " +
                        "published_status=? OR " +
                        "published_status=? OR " +
                        "published_status=?", new String[]{
                                "checking",
                                "uploading",
                                "publishing",
                                "pending"
                        });

                // Runs after the status reset in the same try, so a failure in the update skips
                // this delete.
                mClient.delete(UrisModelUserStory.getUserStoriesUri(),
                        "last_updated IS NULL", null);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, e);
            } catch (SQLiteException e) {
                Log.e(LOG_TAG, e);
            } finally {
                // Released here and again in onPostExecute. releaseClient nulls the field, so the
                // second call does nothing.
                releaseClient();
            }

            Log.w(LOG_TAG, "CheckConsistencyTask took: " + (System.currentTimeMillis() - time) + "ms");

            return null;
        }
    }

    /**
     * Finds every story in an active publishing state in the background, then cancels each through
     * the publish manager on the main thread.
     */
    private class CancelAllActivePublicationsTask extends AContentProviderClientAsyncTask<Void, Void, IDataRoot> {
        @Override
        protected IDataRoot doInBackground(Void... params) {
            IDataRoot root = null;

            try {
                // Unlike CheckConsistencyTask, this includes "processing" among the active states.
                // Any exception leaves root null, and then nothing is cancelled.
                root = mClient.query(UrisModelUserStory.getUserStoriesUri(),
                        "published_status=? OR " +
                        "published_status=? OR " +
                        "published_status=? OR " +
                        "published_status=? OR " +
                        "published_status=?",
                        new String[]{
                                "checking",
                                "uploading",
                                "publishing",
                                "processing",
                                "pending"
                        });
            } catch (Exception e) {
                Log.e(LOG_TAG, e);
            }

            return root;
        }

        @Override
        protected void onPostExecute(IDataRoot dataRoot) {
            super.onPostExecute(dataRoot);

            // A null or empty result cancels nothing.
            if (dataRoot != null && dataRoot.getListSize() > 0) {
                Iterator iterator = dataRoot.getIterator(JsonElement.class);
                while (iterator.hasNext()) {
                    JsonUserStory story = new JsonUserStory((JsonElement) iterator.next());
                    // Each row is wrapped as a JsonUserStory only to read its UUID for the cancel
                    // call.
                    mPublishManager.cancel(story.getUUID());
                }
            }
        }
    }

    /**
     * Deletes stories whose published_status is "created". With a uuid, it deletes only those
     * whose published_uuid also matches.
     */
    private class DeletePublishedDraftsTask extends AContentProviderClientAsyncTask<Void, Void, Void> {

        private final String mUUID;

        DeletePublishedDraftsTask(String publishedUUID) {
            mUUID = publishedUUID;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // For uuid "abc" the selection becomes "published_status = ? AND published_uuid = ?"
            // with arguments {"created", "abc"}. For null it is "published_status = ?" with
            // {"created"}.
            try {
                // A RemoteException is only logged, and the task ends without notifying anyone.
                mClient.delete(UrisModelUserStory.getUserStoriesUri(),
                        "published_status = ?" +
                        (mUUID == null ? "" : " AND published_uuid = ?"),
                        mUUID == null
                                ? new String[]{"created"}
                                : new String[]{"created", mUUID});
            } catch (RemoteException e) {
                Log.e(LOG_TAG, e);
            }

            return null;
        }
    }

    /**
     * Base for every task in this service. Each task gets a fresh provider client that lives from
     * onPreExecute until it finishes or is cancelled.
     */
    private abstract class AContentProviderClientAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        /**
         * Null before onPreExecute and after release. Subclasses that override onPreExecute must
         * call super before doInBackground uses it.
         */
        DownloadContentProviderClient mClient;

        /**
         * Created on the thread that starts the task, before doInBackground runs.
         */
        @Override
        protected void onPreExecute() {
            mClient = new DownloadContentProviderClient(UserStoryService.this);
        }

        /**
         * Overrides that call super release the client before doing their own work.
         */
        @Override
        protected void onPostExecute(Result result) {
            releaseClient();
        }

        @Override
        protected void onCancelled(Result result) {
            releaseClient();
        }

        /**
         * Can be called more than once: the null check and the reset make later calls do nothing.
         */
        void releaseClient() {
            if (mClient != null) {
                mClient.release();
                mClient = null;
            }
        }
    }

    /**
     * Callbacks for bound clients. Each carries the task state and either the media request or the
     * story tag and uid, and they are called from the tasks' onPreExecute, onPostExecute and
     * onCancelled.
     */
    public interface IUserStoryServiceListener {
        void onMediaImportTaskStateChanged(UserStoryServiceTaskState state,
                IMediaTaskRequest         request);

        void onMediaRemoveTaskStateChanged(UserStoryServiceTaskState state,
                IMediaTaskRequest         request);

        void onUserStoryTaskStateChanged(UserStoryServiceTaskState state,
                UserStoryTaskTag          tag,
                String                    uuid);
    }
}
