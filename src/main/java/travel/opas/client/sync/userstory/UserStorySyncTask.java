/*
 * Synchronizes locally stored user stories with the server and keeps the local publisher record up
 * to date, as a sync task driven by the extras bundle. performSync reads a mode from the extras
 * and runs one of three paths. Status sync polls the server for every story marked "processing" or
 * "canceling" and writes the outcome back through the content provider. Logout mode removes
 * server-bound state, and publisher mode rebuilds the publisher row. Status sync gathers outcomes
 * as bit flags, refreshes the publisher after any publication, and reports the flags to
 * UserStoryService when asked. cancel() sets a shared AtomicBoolean that stops the story loop
 * between stories.
 */
package travel.opas.client.sync.userstory;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.izi_private.IAppContentProvider;
import org.tellevik.framework.model.izi_private.IStoryCreationStatus;
import org.tellevik.framework.model.izi_private.json.JsonAppContentProvider;
import org.tellevik.framework.model.izi_private.json.JsonStoryCreationStatus;
import org.tellevik.framework.model.userstory.IUserStory;
import org.tellevik.framework.model.userstory.UrisModelUserStory;
import org.tellevik.framework.model.userstory.json.JsonUserPublisher;
import org.tellevik.framework.model.userstory.json.JsonUserStory;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.R;
import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.account.Authenticator;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.sync.ISyncTask;
import travel.opas.client.ui.OutdoorTouristAttractionActivity;
import travel.opas.client.ui.user.story.UserStoryEditorActivity;
import travel.opas.client.userstory.UserStoryRequestHelper;
import travel.opas.client.userstory.service.UserStoryService;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class UserStorySyncTask implements ISyncTask {

    private static final String LOG_TAG = "UserStorySyncTask";

    /**
     * Returned by getTag.
     */
    public static final String SYNC_TAG = "TAG_USER_STORY";

    /**
     * Key for the mode integer; missing extras or a missing key select SYNC_MODE_STATUS, and any
     * value other than the three modes makes performSync return without doing anything.
     */
    public static final String SYNC_MODE_EXTRA = "sync_mode_extra";
    public static final int SYNC_MODE_STATUS = 1;
    public static final int SYNC_MODE_ON_LOGOUT = 2;
    public static final int SYNC_MODE_PUBLISHER = 3;

    /**
     * When this boolean is true, status sync sends its result bundle to
     * UserStoryService.finishPublishingStatusSync; otherwise the result is only applied locally.
     */
    public static final String NOTIFY_USER_STORY_STATUS_SERVICE_EXTRA = "notify_user_story_service_extra";

    /**
     * Read only in the publisher fallback branch, when the server returns no publisher UUID; it
     * then becomes the title of a locally generated publisher.
     */
    private static final String EXTRA_PUBLISHER_NAME = UserStorySyncTask.class.getSimpleName() + '#' + ".EXTRA_PUBLISHER_NAME";

    /**
     * Each helper puts its values into the given bundle and returns that same bundle, so calls
     * chain, for example setLogoutSyncMode(addNotificationFlag(new Bundle())).
     */
    public static Bundle addNotificationFlag(Bundle extras) {
        extras.putBoolean(NOTIFY_USER_STORY_STATUS_SERVICE_EXTRA, true);
        return extras;
    }

    public static Bundle setLogoutSyncMode(Bundle extras) {
        extras.putInt(SYNC_MODE_EXTRA, SYNC_MODE_ON_LOGOUT);
        return extras;
    }

    /**
     * The name is used only if the app content provider has no publisher UUID; otherwise the
     * publisher is fetched from the server by UUID.
     */
    public static Bundle setPublisherSyncMode(Bundle extras, String publisherName) {
        extras.putInt(SYNC_MODE_EXTRA, SYNC_MODE_PUBLISHER);
        extras.putString(EXTRA_PUBLISHER_NAME, publisherName);
        return extras;
    }

    /**
     * Each flag is a separate bit that performSync ORs into its result, so one run over several
     * stories can report several outcomes: 1 | 256 = 257 means one story was published and another
     * canceled.
     */
    private static final int SYNC_STATUS_PUBLISHED = /* 0b000001 */ 1;
    private static final int SYNC_STATUS_CANCELED = /* 0b100000000 */ 256;
    private static final int SYNC_STATUS_PROCESSING_ERROR = /* 0b010000 */ 16;

    /**
     * Checked before each story in performSync, so a cancel lets the story in progress finish
     * before the loop stops.
     */
    private AtomicBoolean mCanceled = new AtomicBoolean();

    /**
     * Syncable only when a token can be obtained for the account; the token call blocks.
     */
    @Override
    public boolean isSyncable(Context context, @NonNull Account account) {
        return ensureUser(context, account) != null;
    }

    @Override
    public void performSync(Context context, @NonNull Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        // Extras decide the mode, so a plain sync request with null extras falls through to status
        // sync.
        int mode = extras != null ? extras.getInt(SYNC_MODE_EXTRA, SYNC_MODE_STATUS) : SYNC_MODE_STATUS;
        switch (mode) {
            case SYNC_MODE_STATUS:
                performSyncStatus(context, account, extras);
                return;
            case SYNC_MODE_ON_LOGOUT:
                performLogout(context);
                return;
            case SYNC_MODE_PUBLISHER:
                performSyncPublisher(context, extras);
                return;
        }
    }

    /**
     * Runs the story loop, retries once with a new token on the expired-authorization code, then
     * refreshes the publisher and reports to the service as the flags require.
     */
    private void performSyncStatus(Context context, Account account, Bundle extras) {
        final boolean fromService = extras != null && extras.getBoolean(NOTIFY_USER_STORY_STATUS_SERVICE_EXTRA);
        int status = 0;
        TankerError error = null;

        // A null token skips the loop entirely, leaving status 0 and error null, so the service is
        // told nothing was published, canceled or failed.
        final String accessToken = ensureUser(context, account);
        if (accessToken != null) {
            DownloadContentProviderClient contentProvider = null;
            try {
                contentProvider = new DownloadContentProviderClient(context);
                try {
                    status = performSync(context, contentProvider, accessToken);
                } catch (UserStoryRequestHelper.UserStoryException e) {
                    switch (e.getErrorCode()) {
                        case 9: // authorization expired, retry with a fresh token
                            try {
                                // The three-argument ensureUser invalidates the old token before
                                // fetching, so this call cannot return the token that just
                                // expired. The second pass queries pending stories again, so
                                // stories whose rows were already updated are not sent twice.
                                String newAccessToken = ensureUser(context, account, accessToken);
                                if (newAccessToken != null)
                                    status = performSync(context, contentProvider, newAccessToken);
                                else error = e.getTankerError();
                            } catch (UserStoryRequestHelper.UserStoryException retryException) {
                                error = retryException.getTankerError();
                            }
                            break;
                        default:
                            error = e.getTankerError();
                            break;
                    }
                }
            } catch (Exception e) {
                // Any other exception, including RemoteException and IOException from the
                // provider, is only logged; status and error keep their values.
                Log.e(LOG_TAG, e);
            } finally {
                // The provider client is released on every path, including after an exception.
                if (contentProvider != null)
                    contentProvider.release();
            }
        } else Log.e(LOG_TAG, "user is not authenticated");

        // For example, status 17 (published 1 plus processing error 16) gives true here, so the
        // publisher is refreshed even though another story failed.
        final boolean isPublished = (status & SYNC_STATUS_PUBLISHED) > 0;
        if (isPublished) {
            // The same extras are passed on; in status mode they carry a publisher name only if
            // the caller added one.
            performSyncPublisher(context, extras);
        }

        if (fromService) {
            final Bundle extrasResult = new Bundle();
            extrasResult.putBoolean("user_story_published", isPublished);
            extrasResult.putBoolean("user_story_canceled", (status & SYNC_STATUS_CANCELED) > 0);
            extrasResult.putBoolean("user_story_failed", (status & SYNC_STATUS_PROCESSING_ERROR) > 0);
            // The error bundle is null when no request error was recorded.
            extrasResult.putBundle("sync_error", error != null ? error.toBundle() : null);
            UserStoryService.finishPublishingStatusSync(context, extrasResult);
        }
    }

    /**
     * Removes published stories, detaches the remaining ones from the server and empties the
     * publisher table. Each step is a separate provider call, so an exception stops the later
     * steps.
     */
    private void performLogout(Context context) {
        Log.d(LOG_TAG, "Perform logout");
        final String where = "published_status" + " = ?";
        DownloadContentProviderClient contentProvider = null;
        try {
            contentProvider = new DownloadContentProviderClient(context);
            // Stories the server has accepted ("created") are deleted locally.
            contentProvider.delete(UrisModelUserStory.getUserStoriesUri(), where, new String[]{"created"});

            ContentValues values = new ContentValues();
            values.putNull("published_status");
            // Every non-"failed" story has its published_status cleared, so no "processing" or
            // "canceling" row is polled after logout. "failed" rows keep their error state. Unlike
            // updateUserStoryPublishedStatus, this does not clear published_uuid.
            contentProvider.update(UrisModelUserStory.getUserStoriesUri(), values, "published_status" + "<>?", new String[]{"failed"});
            // удалить все данные авторов
            contentProvider.delete(UrisModelUserStory.getUserPublishersUri(), null, null);
        } catch (Exception e) {
            Log.e(LOG_TAG, e);
        } finally {
            if (contentProvider != null)
                contentProvider.release();
        }
    }

    /**
     * Empties the publisher table and then inserts one publisher, either fetched from the server
     * by the app content provider's UUID or generated locally from the name in the extras.
     */
    private void performSyncPublisher(Context context, Bundle extras) {
        DownloadContentProviderClient contentProvider = null;
        try {
            contentProvider = new DownloadContentProviderClient(context);
            // удалить все данные авторов
            contentProvider.delete(UrisModelUserStory.getUserPublishersUri(), null, null);
            // getAppContentProvider obtains its own token for the account from Authenticator, not
            // for the account passed to the sync.
            IAppContentProvider internalContentProvider = getAppContentProvider(context);
            if (internalContentProvider != null && !TextUtils.isEmpty(internalContentProvider.getPublisherUUID())) {

                JsonUserPublisher publisher = new JsonUserPublisher.Builder(internalContentProvider.getPublisherUUID()).create();
                // The row is inserted with only the UUID before the fetch, so if the request fails
                // the row stays without content.
                contentProvider.insert(UrisModelUserStory.getUserPublishersUri(), publisher);

                PreferencesHelper preferences = PreferencesHelper.getInstance(context);
                // The publisher object is requested in the languages stored in preferences; the
                // remaining flags and nulls are passed to appendGetMtgObject as they are.
                final String[] langs = preferences.getLanguages();
                final RequestBuilderModel1_2 requestBuilder = new RequestBuilderModel1_2(context);
                requestBuilder.tankerDomain("server.izi.travel");
                requestBuilder.appendGetMtgObject(Action.GET, publisher.getUUID(),
                        langs, true, false,
                        false, false,
                        false, false,
                        null, null, false,null, null);

                Tankers tankers = Tankers.mInstance;
                // Tankers must be initialized before initiateRequest.
                tankers.ensureInitialized(context);

                PublisherRequestCallback requestCallback = new PublisherRequestCallback();
                tankers.initiateRequest(requestBuilder.build(context), requestCallback, false, null);

                // The callback must have stored the response before this line, because getResponse
                // returns whatever onRequestComplete last set.
                final Response response = requestCallback.getResponse();
                if (response.isOk()) {
                    IDataRoot root = response.getFirst().getValue();
                    ContentValues values = new ContentValues();
                    // The whole JSON of the first returned object is stored as the publisher's
                    // content.
                    values.put("content", root.getData(JsonElement.class).toString());
                    contentProvider.update(UrisModelUserStory.getUserPublisherUri(publisher.getUUID()), values);
                }
            } else {

                // The fallback builds {"type":"publisher","content":[{"title":name}]} with a
                // random UUID, so each run through this branch creates a new id. A missing name
                // leaves the title null.
                final String publisherName = extras != null ? extras.getString(EXTRA_PUBLISHER_NAME, null) : null;
                JsonObject jsonPublisher = new JsonObject();
                jsonPublisher.addProperty("type", "publisher");
                JsonObject jContent = new JsonObject();
                jContent.addProperty("title", publisherName);
                JsonArray jContentArray = new JsonArray();
                jContentArray.add(jContent);
                jsonPublisher.add("content", jContentArray);
                JsonUserPublisher publisher = new JsonUserPublisher.Builder(UUID.randomUUID().toString()).setContent(jsonPublisher.toString()).create();
                contentProvider.insert(UrisModelUserStory.getUserPublishersUri(), publisher);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e);
        } finally {
            if (contentProvider != null)
                contentProvider.release();
        }
    }

    @Override
    public void cancel() {
        // Only sets the flag: a request already in flight is not interrupted.
        mCanceled.set(true);
    }

    /**
     * Returns the OR of the SYNC_STATUS flags for the stories handled so far. A UserStoryException
     * with a code other than 4 is rethrown and abandons the remaining stories, but rows updated
     * before it keep their changes.
     */
    private int performSync(Context context, DownloadContentProviderClient contentProvider, String accessToken) throws RemoteException, UserStoryRequestHelper.UserStoryException, IOException {
        int status = 0;
        List<IUserStory> pendingUserStories = getPendingUserStories(contentProvider);
        if (!pendingUserStories.isEmpty()) {
            for (IUserStory userStory : pendingUserStories) {
                // Returning here keeps the flags already gathered, so the caller still acts on
                // stories handled before the cancel.
                if (mCanceled.get())
                    return status;

                Response response = null;
                // getPendingUserStories selects only "processing" and "canceling", so stories in
                // any other state never reach this switch.
                switch (userStory.getPublishedStatus()) {

                    case "processing":

                        try {
                            // On code 4 the story is reset to unpublished and counted as canceled.
                            // response stays null, so no creation status is read below.
                            response = UserStoryRequestHelper.checkTouristAttractionStatusOrThrow(context, userStory.getPublishedUUID(), accessToken);
                        } catch (UserStoryRequestHelper.UserStoryException e) {
                            switch (e.getErrorCode()) {
                                case 4: // user story уже не доступен
                                    updateUserStoryPublishedStatus(contentProvider, userStory.getUUID(), null);
                                    status |= SYNC_STATUS_CANCELED;
                                    break;
                                default:
                                    throw e;
                            }
                        }
                        IStoryCreationStatus creationStatus = null;
                        if (response != null) {
                            creationStatus = getCreationStatusFromResponse(response);
                        }

                        if (creationStatus != null) {
                            switch (creationStatus.getStatus()) {
                                // The row is marked "created" before the notification and the
                                // service callback, so a later failure in those steps does not
                                // leave the story to be polled again.
                                case "created":

                                    updateUserStoryPublishedStatus(contentProvider, userStory.getUUID(), "created");
                                    showSuccessNotification(context, userStory);
                                    // Sends the image count and the description length, or 0 when
                                    // the description is null or empty; a description "Hi" sends
                                    // 2.
                                    UserStoryService.onUserStoryPublished(context, userStory.getUUID(), userStory.getLanguage(),
                                            userStory.getTitle(), userStory.getImages().size(),
                                            !TextUtils.isEmpty(userStory.getDescription()) ? userStory.getDescription().length() : 0);
                                    status |= SYNC_STATUS_PUBLISHED;
                                    break;
                                case "failed":

                                    // The "errors" value of the status data is stored as raw JSON
                                    // text; if it is absent, null is stored.
                                    JsonElement jErrors = creationStatus.getData(JsonElement.class).getAsJsonObject().get("errors");
                                    setUserStoryProcessingErrors(contentProvider, userStory.getUUID(), jErrors != null ? jErrors.toString() : null);
                                    showErrorNotification(context, userStory);
                                    status |= SYNC_STATUS_PROCESSING_ERROR;
                                    break;

                                case "processing": // still being processed on the server

                                    break;
                            }
                        }
                        break;
                    // A successful delete and error code 4 both reset the story locally and set
                    // CANCELED. A response that is not OK and throws nothing leaves the story
                    // "canceling", so the next sync tries again.
                    case "canceling":

                        try {
                            response = UserStoryRequestHelper.deleteTouristAttractionOrThrow(context, userStory.getPublishedUUID(), accessToken);
                        } catch (UserStoryRequestHelper.UserStoryException e) {
                            switch (e.getErrorCode()) {
                                case 4: // user story уже не доступен
                                    status |= SYNC_STATUS_CANCELED;
                                    updateUserStoryPublishedStatus(contentProvider, userStory.getUUID(), null);
                                    break;
                                default:
                                    throw e;
                            }
                        }
                        if (response != null && response.isOk()) {
                            status |= SYNC_STATUS_CANCELED;
                            updateUserStoryPublishedStatus(contentProvider, userStory.getUUID(), null);
                        }
                        break;
                }
            }
        }
        return status;
    }

    @Override
    public String getTag() {
        return SYNC_TAG;
    }

    @Override
    public void init(Context context, Handler handler) {

    }

    @Override
    public void destroy() {

    }

    @Nullable
    private String ensureUser(Context context, Account account) {
        return AuthTokenProvider.blockingGetAuthTokenForAccount(context, account, 1, false);
    }

    @Nullable
    private String ensureUser(Context context, Account account, String accessToken) {
        AuthTokenProvider.invalidateAuthToken(context, accessToken);
        return AuthTokenProvider.blockingGetAuthTokenForAccount(context, account, 1, false);
    }

    @Nullable
    private IAppContentProvider getAppContentProvider(Context context) {
        Account account = Authenticator.getAccount(context);
        final String accessToken = ensureUser(context, account);
        Response response = null;
        if (accessToken != null) {
            response = UserStoryRequestHelper.getAppContentProvider(context, accessToken);
            if (!response.isOk()) {
                TankerError tankerError = response.getError();
                switch (tankerError.getErrorCode()) {
                    case 9: // authorization expired, retry with a fresh token
                        response = UserStoryRequestHelper.getAppContentProvider(context, ensureUser(context, account, accessToken));
                        if (!response.isOk()) {
                            Log.w(LOG_TAG, response.getError().getErrorMessage());
                        }
                        break;
                    default:
                        Log.w(LOG_TAG, tankerError.getErrorMessage());
                        break;
                }
            }
        }
        if (response != null && response.isOk()) {
            IDataRoot root = response.getFirst().getValue();
            Iterator<JsonElement> iterator = root.getIterator(JsonElement.class);
            if (iterator.hasNext()) {
                return new JsonAppContentProvider(iterator.next());
            }
        }
        return null;
    }

    /**
     * Loads every story in "processing" or "canceling" state into a new list; it returns an empty
     * list when the query returns null or no rows.
     */
    private List<IUserStory> getPendingUserStories(DownloadContentProviderClient contentProvider) throws RemoteException, IOException {
        List<IUserStory> stories = new LinkedList<>();
        // The two placeholders are filled in order, giving published_status = 'processing' OR
        // published_status = 'canceling'.
        IDataRoot root = contentProvider.query(UrisModelUserStory.getUserStoriesUri(), "published_status" + "= ? OR " + "published_status" + "= ?", new String[]{"processing", "canceling"});
        if (root != null && root.getListSize() > 0) {
            Iterator<JsonElement> iterator = root.getIterator(JsonElement.class);
            while (iterator.hasNext()) {
                stories.add(new JsonUserStory(iterator.next()));
            }
        }
        return stories;
    }

    /**
     * Returns null when the response has no first entity or that entity has no data.
     */
    private IStoryCreationStatus getCreationStatusFromResponse(Response response) {
        Response.Entity entity = response.getFirst();
        if (entity != null) {
            IDataRoot root = entity.getValue();
            if (root != null)
                return new JsonStoryCreationStatus(root.getData(JsonElement.class));
        }
        return null;
    }

    /**
     * A null status also clears published_uuid, so the story goes back to a never-published state.
     * A non-null status such as "created" keeps the UUID the success notification links to.
     */
    private void updateUserStoryPublishedStatus(DownloadContentProviderClient contentProvider, String uuid, String publishedStatus) throws RemoteException {
        ContentValues values = new ContentValues();
        values.put("published_status", publishedStatus);
        if (publishedStatus == null)
            values.putNull("published_uuid");
        contentProvider.update(UrisModelUserStory.getUserStoryUri(uuid), values);
    }

    /**
     * Marks the story "failed" with the error code "processing_error" and the server's error JSON,
     * and keeps published_uuid.
     */
    private void setUserStoryProcessingErrors(DownloadContentProviderClient contentProvider, String uuid, String jsonErrors) throws RemoteException {
        ContentValues values = new ContentValues();
        values.put("publishing_error_code", "processing_error");
        values.put("published_status", "failed");
        values.put("processing_errors", jsonErrors);
        contentProvider.update(UrisModelUserStory.getUserStoryUri(uuid), values);
    }

    /**
     * Показывает уведомление об успешной загрузки
     * <p/>
     *
     * @param userStory published user story
     */
    private void showSuccessNotification(Context context, IUserStory userStory) {

        // The content URI is built from the current request authority, the Model1_2 scheme, the
        // published UUID and the story language. Tapping the notification opens the attraction
        // screen at that URI.
        RequestBuilderModel1_2 requestBuilder = new RequestBuilderModel1_2(context);
        final String host = requestBuilder.getCurrentAuthority();
        final Uri touristAttractionUri = UrisModel1_2.getContentUri(Models.mInstance.getModel(Model1_2.class).getScheme(), host, userStory.getPublishedUUID(), userStory.getLanguage());

        // Posted on the "general_id" channel, with the story UUID as the notification tag.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general_id");
        builder.setSmallIcon(R.drawable.ic_stat_upload)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(
                        context, 0, OutdoorTouristAttractionActivity
                                .getLaunchIntent(context, touristAttractionUri.toString(), true)
                                .setAction(Intent.ACTION_VIEW).setData(touristAttractionUri), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                )
                .setContentTitle(context.getText(R.string.user_story_notification_success_title))
                .setContentText(userStory.getTitle());

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(userStory.getUUID(), 3, builder.build());
    }

    /**
     * Показывает уведомление с ошибкой об загрузке
     * <p/>
     *
     * @param userStory published user story
     */
    private void showErrorNotification(Context context, IUserStory userStory) {
        // Tapping this notification opens the editor with ACTION_EDIT on the local story URI. It
        // uses the same tag and id as the success notification, so a newer notification for the
        // same story replaces the older one.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general_id");
        builder.setSmallIcon(R.drawable.ic_stat_warning)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(
                        context, 0, UserStoryEditorActivity
                                .getLaunchIntent(context, userStory.getUUID())
                                .setAction(Intent.ACTION_EDIT).setData(UrisModelUserStory.getUserStoryUri(userStory.getUUID())), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                )
                .setContentTitle(context.getText(R.string.user_story_notification_error_title))
                .setContentText(userStory.getTitle());

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(userStory.getUUID(), 3, builder.build());
    }

    /**
     * Keeps the response delivered to onRequestComplete; getResponse returns null until that
     * callback has run.
     */
    private static class PublisherRequestCallback extends RequestCallback {

        private Response mCallbackResponse;

        @Override
        protected void onRequestComplete(Response response) {
            mCallbackResponse = response;
        }

        public Response getResponse() {
            return mCallbackResponse;
        }
    }
}
