/*
 * Extends the item widget with a title, a scores text, a media status row and a description line
 * for one quest location. It relies on the parent's onBind having filled mStateBitmask first. It
 * then reads the hidden, visited and active bits to choose between a masked view and the full
 * details. Scores and the quiz answer come from the binder.
 */
package travel.opas.client.ui.quest.outdoor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.R;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;

/**
 * Custom layout handles states to provide display of current progress of locations and their tasks status
 */
public class OutdoorQuestProgressItemWidget extends OutdoorQuestItemWidget {
    private TextView mDescription;
    private TextView mItemTitle;
    private TextView mScores;
    private OutdoorQuestItemMediaStatusWidget mItemStatusWidget;

    public OutdoorQuestProgressItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDescription = (TextView) findViewById(R.id.outdoor_quest_progress_item_summary);
        mItemTitle = (TextView) findViewById(android.R.id.title);
        mScores = (TextView) findViewById(R.id.outdoor_quest_progress_item_scores);
        mItemStatusWidget = (OutdoorQuestItemMediaStatusWidget) findViewById(R.id.outdoor_quest_item_status_container);
    }

    @Override
    public void onBind(IOutdoorQuestBinder binder, IMTGObject questItem) {
        super.onBind(binder, questItem);
        mItemStatusWidget.onBind(binder, questItem);

        // Bit 256 is hidden and bit 1 is visited. Only a hidden location that is not yet visited
        // shows the placeholder description and nothing else.
        if ((mStateBitmask & 0x100) != 0 && (mStateBitmask & 1) == 0) {
            // not yet visited hidden segment - hide all detail
            mItemTitle.setVisibility(View.GONE);
            mScores.setVisibility(View.GONE);
            mItemStatusWidget.setVisibility(View.GONE);

            mDescription.setVisibility(View.VISIBLE);
            mDescription.setText(R.string.outdoor_quest_progress_item_description_hidden);
        } else {
            IContent itemContent = questItem.getFirstContent();

            mItemTitle.setVisibility(View.VISIBLE);
            mScores.setVisibility(View.VISIBLE);
            mItemStatusWidget.setVisibility(View.VISIBLE);

            mItemTitle.setVisibility(VISIBLE);
            mItemTitle.setText(itemContent.getTitle());

            String scoresStr = null;
            // Scores are summed for this single item, passed as a one-element uuid array.
            int itemScores = binder.getChildrenScores(new String[]{questItem.getUuid()}, true, true);

            // Bit 16 marks an active segment. Its text shows both the earned and the maximum
            // scores; otherwise only the earned scores are shown.
            if ((mStateBitmask & 0x10) != 0) {
                // active other than complete scores
                scoresStr = getContext().getResources().getString(
                        R.string.outdoor_quest_progress_item_scores_active,
                        itemScores,
                        binder.getChildMaxScores(questItem.getUuid()));
            } else {
                scoresStr = getContext().getResources().getString(
                        R.string.outdoor_quest_progress_item_scores_complete,
                        itemScores);
            }

            String uuid = questItem.getUuid();
            // The answer line appears only when the item's child has a segment-open or quest-close
            // quiz and the binder reports that quiz answered. The boolean arguments differ from
            // those the parent uses for its state bits.
            boolean hasDescription = (binder.childHasSegmentOpenQuiz(uuid, true, false) || binder.childHasQuestCloseQuiz(uuid))
                    && binder.hasQuizAnswered(uuid, true);

            if (hasDescription) {
                String answer = binder.getQuizCorrectAnswer(uuid);
                if (answer != null) {
                    mDescription.setText(getContext().getResources().getString(R.string.outdoor_quest_progress_quiz_answer, answer));
                } else {
                    // With no known correct answer, the description is hidden rather than showing
                    // an empty answer.
                    hasDescription = false;
                }
            }

            if (hasDescription) {
                mDescription.setVisibility(VISIBLE);
            } else {
                mDescription.setVisibility(GONE);
            }

            mScores.setText(scoresStr);
        }
    }
}
