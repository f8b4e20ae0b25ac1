/*
 * Shows which media an outdoor tour item carries: an icon each for audio, video and quiz. Each
 * icon switches to its "passed" drawable once the playback binder reports it played or answered,
 * and a no-media marker appears when the item has none of the three. Child views are looked up
 * once in onFinishInflate, so onBind relies on inflation having finished. A hidden item that has
 * not been visited shows nothing at all.
 */
package travel.opas.client.ui.tour.playback.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;

import travel.opas.client.R;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.ui.outdoor.widget.IOutdoorItemMediaStatusWidget;

public class OutdoorTourItemMediaStatusWidget extends LinearLayout implements IOutdoorItemMediaStatusWidget {

    private ImageView mIconAudio;
    private ImageView mIconVideo;
    private ImageView mIconQuiz;
    private View mNoMedia;

    public OutdoorTourItemMediaStatusWidget(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIconAudio = findViewById(R.id.icon_audio);
        mIconVideo = findViewById(R.id.icon_video);
        mIconQuiz = findViewById(R.id.icon_quiz);
        mNoMedia = findViewById(R.id.no_media);
    }

    @Override
    public void onBind(IPlaybackGroupBinder binder, IMTGObject outdoorObject) {
        String outdoorObjectUuid = outdoorObject.getUuid();
        IContent content = outdoorObject.getFirstContent();
        // A null binder counts as not visited, so hidden items stay blank when no playback session
        // is bound.
        if (outdoorObject.isHidden() && (binder == null || !binder.hasVisited(outdoorObjectUuid))) {
            mIconAudio.setVisibility(GONE);
            mIconVideo.setVisibility(GONE);
            mIconQuiz.setVisibility(GONE);
            mNoMedia.setVisibility(GONE);
        } else {
            // Any of the three checks below sets this, and it decides whether the no-media marker
            // shows.
            boolean hasMedia = false;
            // Check for audio
            IMedia audio = content.getFirstAudio();
            // Visibility and drawable are set in every branch, so each bind overwrites whatever an
            // earlier bind left.
            if (audio != null) {
                hasMedia = true;
                mIconAudio.setVisibility(VISIBLE);
                if (binder != null && binder.hasAudioPlayed(outdoorObjectUuid)) {
                    mIconAudio.setImageResource(R.drawable.ic_quests_list_audio_passed);
                } else {
                    mIconAudio.setImageResource(R.drawable.ic_quests_list_audio);
                }
            } else {
                mIconAudio.setVisibility(GONE);
            }
            // Check for video
            IMedia video = content.getFirstVideo();
            if (video != null) {
                hasMedia = true;
                mIconVideo.setVisibility(VISIBLE);
                if (binder != null && binder.hasVideoPlayed(outdoorObjectUuid)) {
                    mIconVideo.setImageResource(R.drawable.ic_quests_list_video_passed);
                } else {
                    mIconVideo.setImageResource(R.drawable.ic_quests_list_video);
                }
            } else {
                mIconVideo.setVisibility(GONE);
            }
            // Check for quiz
            if (content.getQuiz() != null) {
                hasMedia = true;
                mIconQuiz.setVisibility(VISIBLE);
                // The quiz counts as passed when hasQuizAnswered, called with false as its second
                // argument, returns true.
                if (binder != null && binder.hasQuizAnswered(outdoorObjectUuid, false)) {
                    mIconQuiz.setImageResource(R.drawable.ic_quests_list_quiz_passed);
                } else {
                    mIconQuiz.setImageResource(R.drawable.ic_quests_list_quiz);
                }
            } else {
                mIconQuiz.setVisibility(GONE);
            }
            // The marker shows only when none of audio, video or quiz exists. For example, an item
            // with only a quiz shows the quiz icon and hides the marker.
            if (!hasMedia) {
                mNoMedia.setVisibility(VISIBLE);
            } else {
                mNoMedia.setVisibility(GONE);
            }
        }
    }
}
