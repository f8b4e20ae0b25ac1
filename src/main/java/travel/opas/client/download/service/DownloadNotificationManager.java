/*
 * Mirrors each download request's state as one system notification. onNewRequest subscribes this
 * object to a request, which at once reports its current state. Every later state or progress
 * change rebuilds the notification under the same tag and id 0, replacing the previous one.
 * CANCELED removes the notification, DESTROYED unsubscribes, and onDelete removes notifications
 * for the given URIs. User-response prompts are always declined, so other listeners handle them.
 */
package travel.opas.client.download.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import travel.opas.client.R;
import travel.opas.client.ui.MTGObjectDetailsActivity;

public class DownloadNotificationManager implements IDownloadRequest.IDownloadRequestListener  {
    private final NotificationManager mNotificationManager;
    private final Context mContext;

    public DownloadNotificationManager(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void onNewRequest(IDownloadRequest request) {
        // The request calls back with its current state right away, so a notification for a
        // request already in progress appears without waiting for the next change.
        request.addListener(this);
    }

    public void onDelete(Uri[] uris) {
        // Each URI is turned into the same path-based tag used when its notification was posted,
        // so the matching notification is removed.
        for (Uri uri : uris) {
            cancelNotification(uri);
        }
    }

    private void showEstimatingNotification(IDownloadRequest request) {
        // Indeterminate bar while the size is still being estimated; ongoing with no auto-cancel,
        // so the user cannot swipe it away.
        NotificationCompat.Builder builder = getBuilder(request)
                .setTicker(mContext.getString(R.string.notify_download))
                .setContentText(mContext.getString(R.string.notify_download))
                .setAutoCancel(false)
                .setOngoing(true)
                .setProgress(100, 0, true)
                .setSmallIcon(R.drawable.ic_stat_download)
                .setOngoing(true)
                .setContentIntent(getPendingIntent(request));

        mNotificationManager.notify(getTag(request.getUri()), 0, builder.build());
    }

    private void showDownloadingNotification(IDownloadRequest request, long totalSize, long downloadedSize, int progress) {
        // Determinate bar on a 0 to 100 scale; DownloadRequest caps progress at 100, so for
        // example 25 shows a quarter-filled bar.
        NotificationCompat.Builder builder = getBuilder(request)
                .setContentText(mContext.getString(R.string.notify_download))
                .setAutoCancel(false)
                .setOngoing(true)
                .setProgress(100, progress, false)
                .setSmallIcon(R.drawable.ic_stat_download)
                .setOngoing(true)
                .setContentIntent(getPendingIntent(request));

        mNotificationManager.notify(getTag(request.getUri()), 0, builder.build());
    }

    private void showImportingNotification(IDownloadRequest request) {
        // The bar turns indeterminate again while the downloaded data is imported.
        NotificationCompat.Builder builder = getBuilder(request)
                .setContentText(mContext.getString(R.string.notify_import))
                .setAutoCancel(false)
                .setOngoing(true)
                .setProgress(100, 100, true)
                .setSmallIcon(R.drawable.ic_stat_download)
                .setOngoing(true)
                .setContentIntent(getPendingIntent(request));

        mNotificationManager.notify(getTag(request.getUri()), 0, builder.build());
    }

    private void showFinishedNotification(IDownloadRequest request) {
        // No progress is set, so the bar disappears; auto-cancel and not ongoing let a tap or a
        // swipe dismiss it.
        NotificationCompat.Builder builder = getBuilder(request)
                .setTicker(mContext.getString(R.string.notify_download_complete))
                .setContentText(mContext.getString(R.string.notify_download_complete))
                .setAutoCancel(true)
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_stat_download)
                .setContentIntent(getPendingIntent(request));

        mNotificationManager.notify(getTag(request.getUri()), 0, builder.build());
    }

    private void showErrorNotification(IDownloadRequest request, boolean importError) {
        // Import failure is decided by the caller from the previous state; otherwise error code 3
        // picks the no-space text and any other code the generic download error text.
        int textId;
        if (importError) {
            textId = R.string.notify_import_error;
        } else if (request.getErrorCode() == 3) {
            textId = R.string.notify_download_error_no_space;
        } else {
            textId = R.string.notify_download_error;
        }

        // The error text replaces the request title and a warning icon replaces the download icon.
        NotificationCompat.Builder builder = getBuilder(request)
                .setTicker(mContext.getString(textId))
                .setContentTitle(mContext.getString(textId))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_warning)
                .setOngoing(false)
                .setContentIntent(getPendingIntent(request));

        mNotificationManager.notify(getTag(request.getUri()), 0, builder.build());

    }

    private PendingIntent getPendingIntent(IDownloadRequest request) {
        Intent intent = MTGObjectDetailsActivity.getIntent(mContext, request.getUri());
        // Request code 0 is shared by all notifications, so two requests whose intents compare
        // equal (extras are not compared) share one PendingIntent, and FLAG_UPDATE_CURRENT
        // overwrites its extras with the latest ones.
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void cancelNotification(IDownloadRequest request) {
        cancelNotification(request.getUri());
    }

    private void cancelNotification(Uri uri) {
        mNotificationManager.cancel(getTag(uri), 0);
    }

    private String getTag(Uri uri) {
        // Only the URI path forms the tag, so two URIs with the same path but a different scheme,
        // authority or query share one notification slot.
        return uri.getPath();
    }

    private NotificationCompat.Builder getBuilder(IDownloadRequest request) {
        Intent intent = new Intent();
        intent.setPackage(mContext.getPackageName());
        intent.setData(request.getUri());

        PendingIntent pendingIntent =
                PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Posts on the channel with this id; the request title is the default title, which the
        // error notification overrides.
        return new NotificationCompat.Builder(mContext, "general_id")
                .setContentTitle(request.getTitle())
                .setContentIntent(pendingIntent);
    }

    public void clearAll() {
        // Removes every notification this app has posted, not only download notifications.
        mNotificationManager.cancelAll();
    }

    @Override
    public void onNewDownloadRequestState(IDownloadRequest request, IDownloadRequest.State oldState,  IDownloadRequest.State newState) {
        // States without a branch, such as INIT or WAITING_USER_RESPONSE, leave the current
        // notification as it is.
        switch (newState) {
            case ESTIMATING: {
                showEstimatingNotification(request);
                break;
            }
            case DOWNLOADING: {
                // Shows an empty bar until the first progress callback arrives.
                showDownloadingNotification(request, 0, 0, 0);
                break;
            }
            case IMPORTING: {
                showImportingNotification(request);
                break;
            }
            case FINISHED: {
                showFinishedNotification(request);
                break;
            }
            case ERROR : {
                // An error right after IMPORTING counts as an import failure; any other previous
                // state uses the download error texts.
                showErrorNotification(request, oldState == IDownloadRequest.State.IMPORTING);
                break;
            }
            case CANCELED: {
                cancelNotification(request);
                break;
            }
            case DESTROYED: {
                // Removing itself inside the callback does not disturb the request's loop, which
                // iterates a copy-on-write set.
                request.removeListener(this);
                break;
            }
        }
    }

    @Override
    public void onDownloadProgress(IDownloadRequest request, long totalSize, long downloadedSize, int progress) {
        showDownloadingNotification(request, totalSize, downloadedSize, progress);
    }

    @Override
    public boolean onUserResponse(IDownloadRequest request, IDownloadRequest.UserResponseCode userResponseCode, IDownloadRequest.IDownloadRequestUserResponseCallback callback) {
        // Returning false declines the prompt, so DownloadRequest offers it to the next listener
        // or to the back stage listener.
        return false;
    }

    /**
     * Nothing to undo, since this object never accepts a prompt.
     */
    @Override
    public void onUserResponseCancel(IDownloadRequest request, IDownloadRequest.UserResponseCode userResponseCode) {
    }
}
