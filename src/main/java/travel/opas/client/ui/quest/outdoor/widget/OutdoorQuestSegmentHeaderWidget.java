/*
 * Draws the header above a quest segment. Its title shows the segment's scores, and its drawable
 * state marks whether this segment is active, the next one is active, or the quest is complete.
 * The state is kept as a small bitmask that onBind recomputes and onCreateDrawableState turns into
 * state attributes, as in the item widgets.
 */
package travel.opas.client.ui.quest.outdoor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import travel.opas.client.R;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;

/**
 * Custom layout provides header of quest segment
 */
public class OutdoorQuestSegmentHeaderWidget extends RelativeLayout {

    private int mStateBitmask;

    private TextView mTitle;

    public OutdoorQuestSegmentHeaderWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = (TextView) findViewById(android.R.id.title);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        if (mStateBitmask != 0) {
            int[] states = stateBitmaskToArray();
            final int[] drawableState = super.onCreateDrawableState(extraSpace + states.length);
            mergeDrawableStates(drawableState, states);
            return drawableState;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    /**
     * A negative segmentIndex skips the scores title and the own-active check. A negative
     * nextSegmentIndex skips the next-segment check.
     */
    public void onBind(IOutdoorQuestBinder binder, int segmentIndex, int nextSegmentIndex) {
        // The assignments below replace the value rather than add bits, so the result is exactly
        // one of 0, 1, 2 or 4. Next-active wins over active, which wins over complete.
        int newState = binder.isComplete() ? 4 : 0;

        if (segmentIndex >= 0) {
            int segmentScores = binder.getSegmentScores(segmentIndex);
            mTitle.setText(getContext().getString(R.string.outdoor_quest_segment_header_scores, segmentScores));

            if (binder.getSegmentState(segmentIndex) == IOutdoorQuestBinder.SegmentState.ACTIVE) {
                // segment of this header is active
                newState = 1;
            }
        }

        if (nextSegmentIndex >= 0 && binder.getSegmentState(nextSegmentIndex) == IOutdoorQuestBinder.SegmentState.ACTIVE) {
            // next segment is active
            newState = 2;
        }

        // The drawable state is rebuilt only when the computed value changes.
        if (mStateBitmask != newState) {
            mStateBitmask = newState;
            refreshDrawableState();
        }
    }

    private int[] stateBitmaskToArray() {
        int[] state = new int[((mStateBitmask & 0x01) + (mStateBitmask & 0x02) + (mStateBitmask & 0x04))];
        int index = 0;
        // The next-segment state is checked first, though with a single bit set only one attribute
        // is ever produced.
        if ((mStateBitmask & 0x02) != 0) {
            // next segment
            state[index++] = R.attr.state_next_segment_active;
        }
        if ((mStateBitmask & 0x01) != 0) {
            // active segment
            state[index++] = R.attr.state_segment_active;
        }
        if ((mStateBitmask & 0x04) != 0) {
            // completed quest
            state[index] = R.attr.state_quest_completed;
        }

        return state;
    }
}
