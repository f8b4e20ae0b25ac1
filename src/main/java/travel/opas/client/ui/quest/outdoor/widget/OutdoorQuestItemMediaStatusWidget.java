/*
 * Shows or hides audio, video and quiz icons for one quest item, based on what the item's first
 * content holds, and shows a no-media label when none of them applies. The child views are looked
 * up once after inflation, so onBind must only run after onFinishInflate has set them.
 */
package travel.opas.client.ui.quest.outdoor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;

import travel.opas.client.R;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;

/**
 * Status container containing icons of media provided by quest item
 */
public class OutdoorQuestItemMediaStatusWidget extends LinearLayout {
    private View mIconAudio;
    private View mIconVideo;
    private View mIconQuiz;
    private View mNoMedia;

    public OutdoorQuestItemMediaStatusWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each id must exist in the inflated layout; findViewById returns null for a missing one,
        // and onBind would then fail on that field.
        mIconAudio = findViewById(R.id.outdoor_quest_item_status_icon_play);
        mIconVideo = findViewById(R.id.outdoor_quest_item_status_icon_watch);
        mIconQuiz = findViewById(R.id.outdoor_quest_item_status_icon_quiz);
        mNoMedia = findViewById(R.id.no_media_textView);
    }

    public void onBind(IOutdoorQuestBinder binder, IMTGObject questItem) {
        String questObjectUuid = questItem.getUuid();
        IContent itemContent = questItem.getFirstContent();

        // An item is masked only while it is both hidden and not yet visited; visiting it reveals
        // its media icons.
        if (questItem.isHidden() && !binder.hasVisited(questObjectUuid)) {
            // hide all on hidden zone that was not yet visited
            mIconAudio.setVisibility(View.GONE);
            mIconVideo.setVisibility(View.GONE);
            mIconQuiz.setVisibility(View.GONE);
            mNoMedia.setVisibility(View.GONE);
        } else {
            // process state of contained media and tasks
            boolean hasMedia = false;

            // hasMedia is set by any of the three checks. A quiz counts as media here, so an item
            // with only a quiz still hides the no-media label.
            IMedia firstAudio = itemContent.getFirstAudio();
            if (firstAudio != null) {
                mIconAudio.setVisibility(View.VISIBLE);
                hasMedia = true;
            } else {
                mIconAudio.setVisibility(View.GONE);
            }

            if (itemContent.getFirstVideo() != null) {
                mIconVideo.setVisibility(View.VISIBLE);
                hasMedia = true;
            } else {
                mIconVideo.setVisibility(View.GONE);
            }

            if (itemContent.getQuiz() != null) {
                mIconQuiz.setVisibility(View.VISIBLE);
                hasMedia = true;
            } else {
                mIconQuiz.setVisibility(View.GONE);
            }

            // Every view's visibility is set on each path, so a view reused for another item keeps
            // no state from the earlier item.
            if (!hasMedia) {
                mNoMedia.setVisibility(View.VISIBLE);
            } else {
                mNoMedia.setVisibility(View.GONE);
            }
        }
    }
}
