/*
 * Starts playback of an object's video, either in an external viewer or in the in-app
 * VideoPlayerActivity. For YouTube media, a play event is recorded and then the URL is opened with
 * ACTION_VIEW. Other media are handed to VideoPlayerActivity along with the object, the content
 * language and the UI context.
 */
package travel.opas.client.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;

import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.VideoPlayerActivity;

public class VideoHelper {

    private static final String LOG_TAG = VideoHelper.class.getSimpleName();

    public static void launchVideo(Context context, IMTGObject object, IContent content, IMedia video, String uiContext) {
        if (video.isYoutube()) {
            String url = video.getUrl();
            // A null URL aborts before any statistic is recorded.
            if (url == null) {
                Log.w(LOG_TAG, "Video url can't be null");
                return;
            }
            Log.v(LOG_TAG, "StatisticHelper.onPlay youtube video");
            // The play is recorded before the viewer starts, and it stays recorded even when no
            // activity can open the URL.
            StatisticHelper.onPlay(context, object.getType(), content.getTitle(), object.getUuid(), uiContext, url, content.getLanguage(), "Video", "Manual", "Finished", 0, false, false, false, false);
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.e(LOG_TAG, e);
            }
        } else {
            // The launch intent is built from the object and its language, not from the chosen
            // IMedia.
            Intent intent = VideoPlayerActivity.getLaunchIntent(context, object, content.getLanguage(), uiContext);
            context.startActivity(intent);
        }
    }
}
