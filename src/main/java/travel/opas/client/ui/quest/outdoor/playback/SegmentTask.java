/*
 * Maps each quest task type to the string and drawable resource ids for its objective, with a
 * second set for the visited state, and keeps the uuid of the object the task belongs to. All ids
 * are fixed in the constructor. The getters only pick between the visited and unvisited id from
 * their boolean argument, so callers decide visited status themselves.
 */
package travel.opas.client.ui.quest.outdoor.playback;

import travel.opas.client.R;

public class SegmentTask {

    /**
     * Types come in pairs: a quiz or a zone that either opens the next segment or closes the
     * quest, each with a HIDDEN variant. Open and close types of the same kind get identical
     * resources here, and isQuizType groups them as well.
     */
    public enum Type {
        QUIZ_OPEN_SEGMENT,
        QUIZ_OPEN_SEGMENT_HIDDEN,
        ZONE_OPEN_SEGMENT,
        ZONE_OPEN_SEGMENT_HIDDEN,
        QUIZ_CLOSE_QUEST,
        QUIZ_CLOSE_QUEST_HIDDEN,
        ZONE_CLOSE_QUEST,
        ZONE_CLOSE_QUEST_HIDDEN
    }

    private final int mIconResId;
    private final int mIconVisitedResId;
    private final int mObjectiveTitleResId;
    private final int mObjectiveSummaryResId;

    private final int mObjectiveTitleVisitedResId;
    private final int mObjectiveSummaryVisitedResId;

    private final String mObjectUuid;
    private final Type mType;

    /**
     * Fills the six resource fields from the type; the fall-through cases give the open-segment
     * and close-quest types the same resources.
     */
    public SegmentTask(Type type, String objectUuid) {
        switch (type) {
            case QUIZ_OPEN_SEGMENT:
            case QUIZ_CLOSE_QUEST:
                mObjectiveTitleResId = R.string.outdoor_quest_objective_quiz_title;
                mObjectiveTitleVisitedResId = R.string.outdoor_quest_objective_quiz_title_visited;
                mObjectiveSummaryResId = R.string.outdoor_quest_objective_quiz_summary;
                mObjectiveSummaryVisitedResId = R.string.outdoor_quest_objective_quiz_summary_visited;
                mIconResId = R.drawable.ic_quests_goal_panel_quiz;
                mIconVisitedResId = R.drawable.ic_quests_goal_panel_quiz;
                break;
            // A hidden quiz shows the hidden-zone title, the hidden location summary and the
            // hidden icon until visited. After a visit it switches to the ordinary quiz title,
            // summary and icon, so the quiz is revealed only then.
            case QUIZ_OPEN_SEGMENT_HIDDEN:
            case QUIZ_CLOSE_QUEST_HIDDEN:
                mObjectiveTitleResId = R.string.outdoor_quest_objective_zone_hidden_title;
                mObjectiveTitleVisitedResId = R.string.outdoor_quest_objective_quiz_title_visited;
                mObjectiveSummaryResId = R.string.outdoor_quest_objective_location_summary_hidden;
                mObjectiveSummaryVisitedResId = R.string.outdoor_quest_objective_quiz_summary_visited;
                mIconResId = R.drawable.ic_quests_goal_panel_hidden;
                mIconVisitedResId = R.drawable.ic_quests_goal_panel_quiz;
                break;
            // A plain zone looks the same whether visited or not, so both ids of each pair are
            // equal.
            case ZONE_OPEN_SEGMENT:
            case ZONE_CLOSE_QUEST:
                mObjectiveTitleVisitedResId = R.string.outdoor_quest_objective_zone_title;
                mObjectiveTitleResId = R.string.outdoor_quest_objective_zone_title;
                mObjectiveSummaryVisitedResId = R.string.outdoor_quest_objective_zone_summary;
                mObjectiveSummaryResId = R.string.outdoor_quest_objective_zone_summary;
                mIconResId = R.drawable.ic_quests_goal_panel_key;
                mIconVisitedResId = R.drawable.ic_quests_goal_panel_key;
                break;
            // A hidden zone keeps the hidden title and summary even after it is visited; only the
            // icon changes, to the key icon.
            case ZONE_OPEN_SEGMENT_HIDDEN:
            case ZONE_CLOSE_QUEST_HIDDEN:
                mObjectiveTitleVisitedResId = R.string.outdoor_quest_objective_zone_hidden_title;
                mObjectiveTitleResId = R.string.outdoor_quest_objective_zone_hidden_title;
                mObjectiveSummaryVisitedResId = R.string.outdoor_quest_objective_location_summary_hidden;
                mObjectiveSummaryResId = R.string.outdoor_quest_objective_location_summary_hidden;
                mIconResId = R.drawable.ic_quests_goal_panel_hidden;
                mIconVisitedResId = R.drawable.ic_quests_goal_panel_key;
                break;
            default:
                throw new IllegalArgumentException("Unknown task type");
        }

        mObjectUuid = objectUuid;
        mType = type;
    }

    /**
     * Example: for QUIZ_OPEN_SEGMENT_HIDDEN, false returns the hidden-zone title and true returns
     * the visited quiz title.
     */
    public int getObjectiveTitleResId(boolean visited) {
        return visited ? mObjectiveTitleVisitedResId : mObjectiveTitleResId;
    }

    public int getObjectiveSummaryResId(boolean visited) {
        return visited ? mObjectiveSummaryVisitedResId : mObjectiveSummaryResId;
    }

    public int getIconResource(boolean visited) {
        return visited ? mIconVisitedResId : mIconResId;
    }

    public String getObjectUuid() {
        return mObjectUuid;
    }

    /**
     * True for the four QUIZ_ types, hidden or not; every ZONE_ type falls through to false.
     */
    public boolean isQuizType() {
        switch (mType) {
            case QUIZ_CLOSE_QUEST:
            case QUIZ_CLOSE_QUEST_HIDDEN:
            case QUIZ_OPEN_SEGMENT:
            case QUIZ_OPEN_SEGMENT_HIDDEN:
                return true;
        }

        return false;
    }
}
