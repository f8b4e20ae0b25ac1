/*
 * Turns a quest item's progress, as reported by the binder, into custom drawable states on this
 * layout, so that selectors can style the item. onBind builds a ten-bit mask and calls
 * refreshDrawableState only when the mask differs from the stored one. The framework then calls
 * onCreateDrawableState, which turns the set bits into state attributes and merges them onto the
 * standard states. Subclasses read mStateBitmask after calling super.onBind.
 */
package travel.opas.client.ui.quest.outdoor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.R;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;

/**
 * Custom layout handles state handling when quest is in progress
 */
public class OutdoorQuestItemWidget extends RelativeLayout {
    /**
     * Bit values: 1 visited, 2 quiz answered, 4 audio played, 8 video played, 16 active segment,
     * 32 open quiz, 64 open zone, 128 playing, 256 hidden, 512 quest complete. Zero means no
     * custom state.
     */
    protected int mStateBitmask;

    public OutdoorQuestItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // With no bits set, the default states are returned unchanged. Otherwise extra space is
        // reserved so the custom states fit before merging.
        if (mStateBitmask != 0) {
            int[] states = stateBitmaskToArray();
            final int[] drawableState = super.onCreateDrawableState(extraSpace + states.length);
            mergeDrawableStates(drawableState, states);
            return drawableState;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    public void onBind(IOutdoorQuestBinder binder, IMTGObject questItem) {
        updateState(binder, questItem);
    }

    private void updateState(IOutdoorQuestBinder binder, IMTGObject questItem) {
        String itemUuid = questItem.getUuid();
        boolean visited = binder.hasVisited(itemUuid);
        boolean quizAnswered = binder.hasQuizAnswered(itemUuid, false);
        boolean audioPlayed = binder.hasAudioPlayed(itemUuid);
        boolean videoPlayed = binder.hasVideoPlayed(itemUuid);

        // The item counts as active only when the binder reports its child segment state as
        // ACTIVE.
        boolean hasActiveSegment = binder.getChildSegmentState(itemUuid) == IOutdoorQuestBinder.SegmentState.ACTIVE;

        boolean hasOpenQuiz = binder.childHasSegmentOpenQuiz(itemUuid, true, true)
                || binder.childHasQuestCloseQuiz(itemUuid);
        boolean hasOpenZone = binder.childHasSegmentOpenZones(itemUuid)
                || binder.childHasQuestCloseZones(itemUuid);

        boolean isPlaying = binder.isChildPlaying(itemUuid);

        // Example: a visited item with an answered quiz in a completed quest gives 1 | 2 | 512 =
        // 515.
        int newState = (visited ? 1 : 0)
                | (quizAnswered ? 2 : 0)
                | (audioPlayed ? 4 : 0)
                | (videoPlayed ? 8 : 0)
                | (hasActiveSegment ? 16 : 0)
                | (hasOpenQuiz ? 32 : 0)
                | (hasOpenZone ? 64 : 0)
                | (isPlaying ? 128 : 0)
                | (questItem.isHidden() ? 256 : 0)
                | (binder.isComplete() ? 512 : 0);

        // Skipping the refresh when nothing changed avoids rebuilding the drawable state on every
        // rebind.
        if (newState != mStateBitmask) {
            mStateBitmask = newState;
            refreshDrawableState();
        }
    }

    /**
     * Bits are checked from lowest to highest, so the attributes appear in bit order.
     */
    private int[] stateBitmaskToArray() {
        int[] state = new int[((mStateBitmask & 0x01) + (mStateBitmask & 0x02) + (mStateBitmask & 0x04) + (mStateBitmask & 0x08) +
                (mStateBitmask & 0x10) + (mStateBitmask & 0x20) + (mStateBitmask & 0x40) + (mStateBitmask & 0x80) + (mStateBitmask & 0x100) +
                (mStateBitmask & 0x200))];

        int index = 0;
        if ((mStateBitmask & 0x01) != 0) {
            state[index++] = R.attr.state_visited;
        }
        if ((mStateBitmask & 0x02) != 0) {
            state[index++] = R.attr.state_quiz_answered;
        }
        if ((mStateBitmask & 0x04) != 0) {
            state[index++] = R.attr.state_audio_played;
        }
        if ((mStateBitmask & 0x08) != 0) {
            state[index++] = R.attr.state_video_played;
        }
        if ((mStateBitmask & 0x10) != 0) {
            state[index++] = R.attr.state_segment_active;
        }
        if ((mStateBitmask & 0x20) != 0) {
            state[index++] = R.attr.state_has_key_quiz;
        }
        if ((mStateBitmask & 0x40) != 0) {
            state[index++] = R.attr.state_has_key_zone;
        }
        if ((mStateBitmask & 0x80) != 0) {
            state[index++] = R.attr.state_now_playing;
        }
        if ((mStateBitmask & 0x100) != 0) {
            state[index++] = R.attr.state_is_hidden;
        }
        if ((mStateBitmask & 0x200) != 0) {
            // The last possible attribute needs no index increment.
            state[index] = R.attr.state_quest_completed;
        }

        return state;
    }
}
