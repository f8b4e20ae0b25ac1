package travel.opas.client.playback;

/**
 * Notifications are addressed by a tag and id pair. notify also receives two event arguments,
 * such as a title or a score.
 */
public interface IPlaybackNotificationManager
{
    void cancel(String tag, String id);

    void notify(String tag, String id, Object arg1, Object arg2);
}
