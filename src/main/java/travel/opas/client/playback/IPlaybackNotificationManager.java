package travel.opas.client.playback;

/**
 * Notifications are addressed by a tag and id pair. notify also receives the notification it
 * replaces.
 */
public interface IPlaybackNotificationManager
{
    void cancel(String tag, String id);

    void notify(String tag, String id, Object oldNotification, Object newNotification);
}
