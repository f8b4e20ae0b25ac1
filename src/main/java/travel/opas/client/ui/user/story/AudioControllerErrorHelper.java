/*
 * Fallback for when audio playback fails. It takes the first audio media of the object's first
 * content, reads its fileUri from the media JSON and offers an external player through a chooser.
 * It returns silently on a null context or object, no content, no audio or no fileUri. It shows a
 * toast when no installed app handles the URI.
 */
package travel.opas.client.ui.user.story;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.json.JsonMedia;

import java.util.List;

import travel.opas.client.R;

public class AudioControllerErrorHelper {
    public static void onError(Context context, IMTGObject data) {
        if (context == null || data == null) return;

        IContent item = data.getFirstContent();
        if (item == null) return;

        IMedia firstAudioMedia = item.getFirstAudio();
        if (firstAudioMedia == null) return;

        String fileUri = getFileUri(firstAudioMedia);
        if (!TextUtils.isEmpty(fileUri)) {
            Intent intent = new Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(fileUri), "audio/*");

            // Checking for matching activities first avoids the ActivityNotFoundException that
            // startActivity would throw.
            List<ResolveInfo> activities = context.getPackageManager()
                    .queryIntentActivities(intent, 0);
            if (activities.size() > 0) {
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.user_story_play_audio_chooser_title)));
            } else {
                Toast.makeText(context, R.string.user_story_audio_error_toast, Toast.LENGTH_SHORT).show();
            }
        }

    }

    private static String getFileUri(IMedia media) {
        String result = null;
        // Only JsonMedia exposes the raw JSON. Other media types yield null, and onError then does
        // nothing.
        if (media instanceof JsonMedia) {
            JsonMedia jsonMedia = (JsonMedia) media;
            JsonElement jsonMediaData = jsonMedia.getData(JsonElement.class);
            JsonObject jsonMediaDataObject = jsonMediaData.getAsJsonObject();

            JsonElement fileUriElement = jsonMediaDataObject.get("fileUri");
            // A missing key and a JSON null both leave the result null.
            if (fileUriElement != null && fileUriElement != JsonNull.INSTANCE) {
                result = fileUriElement.getAsString();
            }
        }

        return result;
    }
}
