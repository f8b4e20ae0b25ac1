/*
 * Builds and drives the trigger groups for one playback model in one of three modes: free walking,
 * quest, or the remaining tour mode. The createTriggers overloads pick the mode, turn child
 * objects into zone, non-geo story, quiz or dummy triggers, and store them in mGroups, in the
 * non-geo global group or in the playlist group. Afterwards consume, find, poll, enable, disable
 * and reset calls check the non-geo global group first, then each entry of mGroups in order, and
 * for poll the playlist group last. The class owns the three condition sources, and it records the
 * last played playback UUID through a playback manager listener that is registered only between
 * enable and disable.
 */
package travel.opas.client.playback.trigger;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IPlayback;
import org.tellevik.core2.v1_2.IQuestSegment;
import org.tellevik.core2.v1_2.IQuestSegmentCondition;
import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.core2.v1_2.ITriggerZone;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;

import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.IPlaybackNotificationManager;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackManager;
import travel.opas.client.playback.condition.CompleteStoryConditionSource;
import travel.opas.client.playback.condition.ConditionGroup;
import travel.opas.client.playback.condition.ICondition;
import travel.opas.client.playback.condition.IConditionSource;
import travel.opas.client.playback.condition.QuizConditionSource;
import travel.opas.client.playback.condition.TriggerGroupCompleteCondition;
import travel.opas.client.playback.condition.TriggerZoneConditionSource;
import travel.opas.client.playback.tour.TourPriorities;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Implements the group state listener only for quest segment groups: initializeQuest passes this
 * to each QuestTriggerGroup, while the tour and non-geo global groups get null, so the callback
 * can safely cast its group to QuestTriggerGroup.
 */
public class TriggerManager implements SimpleTriggerGroup.OnTriggerGroupStateChangeListener {

    private static final String LOG_TAG = TriggerManager.class.getSimpleName();
    private Context mContext;
    /**
     * Optional receiver of quest segment state changes; null means onTriggerGroupStateChanged only
     * updates mLastNextGroup.
     */
    private IQuestNextStateListener mQuestNextStateListener;

    /**
     * Interface of the quest next state listener
     */
    public interface IQuestNextStateListener {
        void onNewQuestSegmentState(IQuestSegment questSegment, SimpleTriggerGroup.State newState, boolean isFinish);
    }

    /**
     * Every condition source the manager owns, in creation order; enableConditionSources and
     * disableConditionSources walk this list, so any new source must be added here as well as to
     * its own field.
     */
    private LinkedList<IConditionSource> mConditionSources = new LinkedList<IConditionSource>();

    // Zone trigger condition source
    private TriggerZoneConditionSource mTriggerZoneConditionSource;

    // Complete story condition source
    private CompleteStoryConditionSource mCompleteStoryConditionSource;

    // Quiz condition source
    private QuizConditionSource mQuizCompleteConditionSource;

    // Trigger groups
    private LinkedList<SimpleTriggerGroup> mGroups = new LinkedList<SimpleTriggerGroup>();

    // Non-geo global group for all quests
    private QuestTriggerGroup mNonGeoGlobalGroup;

    // The last open group
    private SimpleTriggerGroup mLastNextGroup;

    // Play list trigger group
    private PlayListTriggerGroup mPlaylistTriggerGroup = null;

    /**
     * Keeps mLastPlayedPlaybackUuid up to date while the manager is enabled; poll hands this UUID
     * to every group, so the groups can see which playback finished last.
     */
    private final PlaybackManager.IPlaybackManagerListener mPlaybackManagerListener = new PlaybackManager.IPlaybackManagerListener() {
        @Override
        public void onNewPlaybackError(PlaybackManager playbackManager, PlaybackDescriptor failedPlayback, PlaybackError error) {
            // A failed playback still counts as the last played one
            mLastPlayedPlaybackUuid = failedPlayback.mUuid;
        }

        // The UUID stored is that of the playback being replaced, not the new one, so while a
        // playback runs the field still names the one before it.
        @Override
        public void onNewCurrentPlayback(PlaybackManager playbackManager, APlayback oldPlayback,
                                         APlayback newPlayback) {
            // A null old playback keeps the previous last played UUID rather than clearing it.
            if (oldPlayback != null) {
                mLastPlayedPlaybackUuid = oldPlayback.getObjectUuid();
            }
        }

        @Override
        public void onNewPlaybackCreated(PlaybackManager playbackManager, APlayback newPlayback) {
            // nothing to do
        }
    };

    /**
     * Provides the listener registration used by enable and disable and the current playback UUID
     * read by setPlayInSequence.
     */
    private final PlaybackManager mPlaybackManager;

    // UUID of a playback that was last played
    private String mLastPlayedPlaybackUuid;

    /**
     * Creates the three condition sources once per manager; the same instances are reused by every
     * later createTriggers call, so conditions built for different groups share these sources.
     */
    public TriggerManager(Context context, PlaybackManager playbackManager) {
        mPlaybackManager = playbackManager;
        mContext = context;

        // Create all the condition sources
        mTriggerZoneConditionSource = new TriggerZoneConditionSource(context);
        // The order of adds sets the order in which the sources are enabled and disabled.
        mConditionSources.add(mTriggerZoneConditionSource);
        mCompleteStoryConditionSource = new CompleteStoryConditionSource(playbackManager);
        mConditionSources.add(mCompleteStoryConditionSource);
        mQuizCompleteConditionSource = new QuizConditionSource(context);
        mConditionSources.add(mQuizCompleteConditionSource);
    }

    /**
     * The followed UUID is null for the first trigger of a chain.
     */
    private static Trigger createAutoPlayTrigger(IMTGObject object, String language,
                                                 String followedUuid) {
        return new SequenceTrigger(object.getUuid(), language, followedUuid);
    }

    /**
     * Chains auto-play triggers so that each one waits on the previous qualifying child. Children
     * that are not visible tourist attractions with audio are skipped without breaking the chain.
     * For children A, B (no audio) and C, the followed UUIDs are null, then A, with B skipped.
     * Returns null when no child qualifies.
     */
    private static PlayListTriggerGroup createPlayListTriggerGroup(List<? extends IMTGObject> children) {
        // Only advanced for qualifying children, so each trigger follows the last qualifying child
        // before it, not simply the previous entry of the list.
        String previousObjectUuid = null;
        LinkedList<Trigger> triggerGroup = new LinkedList<>();

        for (IMTGObject child : children) {
            IContent content = child.getFirstContent();
            if (child.isTA() && !child.isHidden() && content != null && content.getFirstAudio() != null) {
                triggerGroup.add(createAutoPlayTrigger(child, child.getFirstContent().getLanguage(), previousObjectUuid));
                previousObjectUuid = child.getUuid();
            }
        }
        // A null result turns off all play-in-sequence support, because every playlist method
        // checks the field for null.
        return !triggerGroup.isEmpty() ? new PlayListTriggerGroup(triggerGroup) : null;
    }

    /**
     * Quest entry point; it needs the whole content because quiz triggers need its URI and
     * language. Any other playback type, or a missing playback, throws a RuntimeException before
     * any group is built.
     */
    public void createTriggers(IContent content, IPlaybackNotificationManager notificationManager) {
        Log.d(LOG_TAG, "Create triggers called...");

        // Check the model
        IPlayback playback = content.getPlayback();
        if (playback == null || !playback.isQuest()) {
            throw new RuntimeException("Wrong method");
        }

        // Initialize a quest
        initializeQuest(content, notificationManager);

        Log.d(LOG_TAG, "Create triggers complete");
    }

    /**
     * Entry point for non-quest playbacks; a quest playback throws here because quests must go
     * through the content-based overload.
     */
    public void createTriggers(IPlayback playback, List<? extends IMTGObject> children,
                               IPlaybackNotificationManager notificationManager) {
        // Initialize the playback manager according to the mode
        if (playback.isFreeWalk()) {
            initializeFreeWalking(playback, children, notificationManager);
        } else if (playback.isQuest()) {
            // Not a playback case
            throw new RuntimeException("Wrong method");
        } else {
            initializeRandomTour(playback, children, notificationManager);
        }
    }

    /**
     * Puts zone triggers for isTA() and story navigation children, plus non-geo story triggers
     * chained along the playback order, into one group, and also builds the playlist group from
     * the same children.
     */
    private void initializeRandomTour(IPlayback playback, List<? extends IMTGObject> children,
                                      IPlaybackNotificationManager notificationManager) {
        Log.d(LOG_TAG, "Initialize a random tour...");

        // Drops groups left by an earlier call so that repeated initialization does not pile up
        // groups.
        if (!mGroups.isEmpty()) {
            mGroups.clear();
        }

        // Group of triggers
        LinkedList<Trigger> triggerGroup = new LinkedList<>();

        // Traverse along the objects
        for (IMTGObject child : children) {
            // Create regular triggers
            if (child.isTA() || child.isStoryNavigation()) {
                // Children without trigger zones, or whose zones give no condition, return null
                // and get no zone trigger here.
                Trigger trigger = createZoneTrigger(child, playback, notificationManager);
                if (trigger != null) {
                    triggerGroup.add(trigger);
                }
            }
        }

        // Non-geo navigation stories are triggered by the previous item in the order
        if (playback != null) {
            // Only story navigation objects with no trigger zones get a trigger in this pass; each
            // waits for the story just before it in the order to complete.
            String[] segmentItemIds = playback.getOrder();
            if (segmentItemIds != null) {
                String previousObjectUuid = null;
                for (String segmentItemId : segmentItemIds) {
                    IMTGObject object = findObject(children, segmentItemId);
                    if (object != null) {
                        if (object.isStoryNavigation()) {
                            // Navigation stories that do have zones already received a zone
                            // trigger in the loop above.
                            if (object.getTriggerZones().isEmpty()) {
                                Log.d(LOG_TAG, "Non-geo navigation story identified, uuid=" + segmentItemId);
                                // For an order of A, N, where N is a zone-less navigation story, N
                                // gets a trigger that follows A; if N comes first,
                                // previousObjectUuid is null and createNonGeoStoryTrigger returns
                                // null, so N gets no trigger.
                                Trigger trigger = createNonGeoStoryTrigger(object, object.getFirstContent().getLanguage(), previousObjectUuid, true);
                                if (trigger != null) {
                                    triggerGroup.add(trigger);
                                }
                            }
                        }
                    } else {
                        Log.e(LOG_TAG, "Object with UUID %s cannot be found in the children list", segmentItemId);
                    }

                    // Advances even when the object was not found in the children, so the next
                    // non-geo story follows that unknown UUID.
                    previousObjectUuid = segmentItemId;
                }
            }
        }

        // Create a group
        if (!triggerGroup.isEmpty()) {
            // Try to create a tour group or create a simple group
            try {
                // The constructor may reject the list with IllegalArgumentException; the catch
                // then falls back to a plain group holding the same triggers, so the triggers are
                // kept either way.
                TourTriggerGroup tourGroup = new TourTriggerGroup(triggerGroup, SimpleTriggerGroup.State.ACTIVE, null);
                mGroups.add(tourGroup);
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "Tour trigger group cannot be created, create a simple group");
                SimpleTriggerGroup simpleGroup = new SimpleTriggerGroup(triggerGroup);
                mGroups.add(simpleGroup);
            }

        }

        // Built from the children whether or not any zone trigger group was made.
        mPlaylistTriggerGroup = createPlayListTriggerGroup(children);

        Log.d(LOG_TAG, "Initialization of the random tour complete");
    }

    /**
     * Makes one QuestTriggerGroup per segment that yields triggers, tags it with its segment, and
     * then wires each group's open and quest-complete conditions. Unlike the other two modes,
     * mGroups is appended to here without being cleared first.
     */
    private void initializeQuest(IContent content, IPlaybackNotificationManager notificationManager) {
        Log.d(LOG_TAG, "Initialize a quest...");

        IPlayback playback = content.getPlayback();

        // Get the list if the quest segments
        List<IQuestSegment> segments = playback.getSegments();

        // Non-geo story trigger are added to this global group
        List<Trigger> nonGeoStoryTriggers = new LinkedList<Trigger>();

        // A null or empty segment list builds no groups and only logs an error.
        if (segments != null && segments.size() > 0) {
            // Traverse along the quest segments and create a trigger group for every segment
            for (IQuestSegment segment : segments) {
                // Log
                Log.d(LOG_TAG, ">>> Segment number=%s", Integer.toString(segment.getNumber()));

                // A trigger group for this segment
                List<Trigger> triggerGroup = null;

                // Segment items
                String[] items = segment.getItems();
                // A segment with no items leaves triggerGroup null, which skips both the group
                // creation and the "no triggers" log below.
                if (items != null && items.length > 0) {
                    triggerGroup = new LinkedList<Trigger>();

                    // Traverse along items and create a weird mix of triggers
                    String previousObjectUuid = null;
                    for (String itemUuid : items) {
                        // Find an object
                        IMTGObject object = findObject(content.getChildren(), itemUuid);
                        if (object != null) {
                            if (object.isTA()) {
                                if (!object.isHidden()) {
                                    Log.d(LOG_TAG, "Tourist attraction identified, uuid=" + itemUuid);
                                } else {
                                    Log.d(LOG_TAG, "Hidden tourist attraction identified, uuid=" + itemUuid);
                                }

                                // Hidden and visible isTA() objects both get a zone trigger;
                                // createZoneTrigger picks the hidden variant itself.
                                Trigger trigger = createZoneTrigger(object, playback, notificationManager);
                                // When no zone trigger can be built, a DummyTrigger takes its
                                // place, so the item still has a trigger in the segment group.
                                if (trigger != null) {
                                    triggerGroup.add(trigger);
                                } else {
                                    // Quests allows empty tourist attraction data
                                    triggerGroup.add(new DummyTrigger(object.getUuid(), object.getFirstContent().getLanguage()));
                                }
                            } else if (object.isStoryNavigation()) {
                                // Navigation stories with zones stay in the segment group;
                                // zone-less ones go to the shared non-geo list and not into this
                                // segment's group.
                                if (!object.getTriggerZones().isEmpty()) {
                                    Log.d(LOG_TAG, "Navigation story identified, uuid=" + itemUuid);

                                    Trigger trigger = createZoneTrigger(object, playback, notificationManager);
                                    if (trigger != null) {
                                        triggerGroup.add(trigger);
                                    }
                                } else {
                                    Log.d(LOG_TAG, "Non-geo navigation story identified, uuid=" + itemUuid);
                                    // A zone-less story that is the first item of its segment has
                                    // no predecessor and so gets no trigger.
                                    Trigger trigger = createNonGeoStoryTrigger(object, object.getFirstContent().getLanguage(), previousObjectUuid, true);
                                    if (trigger != null) {
                                        nonGeoStoryTriggers.add(trigger);
                                    }
                                }
                            } else {
                                Log.e(LOG_TAG, "Unexpected object type " + object.getType());
                            }

                            // Only advanced for objects that were found, unlike the tour order
                            // loop, so a missing item is skipped when choosing what the next
                            // non-geo story follows.
                            previousObjectUuid = itemUuid;
                        } else {
                            Log.e(LOG_TAG, "Object with UUID %s cannot be found in the children list", itemUuid);
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "Segment doesn't contain items");
                }

                // Create a quest trigger group
                if (triggerGroup != null && !triggerGroup.isEmpty()) {
                    // Only segments with at least one trigger get a group; the first segment is
                    // identified by reference, and if it yields no triggers no segment group
                    // starts ACTIVE and mLastNextGroup is not set here.
                    Log.d(LOG_TAG, "Add a segment group");

                    // Create a segment group
                    SimpleTriggerGroup group;

                    // Is it the first one?..
                    if (segment == segments.get(0)) {
                        // Create an active group
                        group = new QuestTriggerGroup(triggerGroup, SimpleTriggerGroup.State.ACTIVE, this);
                        // The first segment's group is the starting point returned by
                        // getLastActiveQuestSegment.
                        mLastNextGroup = group;
                    } else {
                        // Create an initial group
                        group = new QuestTriggerGroup(triggerGroup, SimpleTriggerGroup.State.INITIAL, this);
                    }

                    // Bind segment to a group
                    group.setTag(segment);

                    // Add a group
                    mGroups.add(group);
                } else if (triggerGroup != null) {
                    Log.e(LOG_TAG, "Segment doesn't have triggers");
                }

                // Log
                Log.d(LOG_TAG, "<<<");
            }

            // Open and quest complete conditions
            for (SimpleTriggerGroup stGroup : mGroups) {
                // Get the segment
                IQuestSegment segment = (IQuestSegment) stGroup.getTag();

                // Get all the conditions
                IQuestSegmentCondition openCondition = segment.getOpenCondition();
                // Conditions are wired in a second pass because a condition may name an object
                // that belongs to a later segment, whose group must already exist.
                IQuestSegmentCondition questCompleteCondition = segment.getQuestCompleteCondition();

                // Open condition
                if (openCondition != null) {
                    // Each OR entry adds its own enable condition to this group and its own
                    // open-next-segment trigger to the source group.
                    List<IQuestSegmentCondition.ICondition> orConditions = openCondition.getOrConditions();
                    if (orConditions != null) {
                        // Traverse through the list creating all envolved conditions and link triggers and conditions
                        for (IQuestSegmentCondition.ICondition orCondition : orConditions) {
                            // Type 0 entries are read as quiz conditions and type 1 entries as
                            // zone conditions, by the casts below; any other value is only logged.
                            int type = orCondition.getType();
                            switch (type) {
                                // Opening needs both the source group to be complete and the quiz
                                // to be answered with the given correctness, combined by
                                // createOpenSegmentQuizCondition.
                                case 0: {
                                    // Create a quiz condition
                                    IQuestSegmentCondition.IQuizCondition qCondition = (IQuestSegmentCondition.IQuizCondition)orCondition;
                                    String sourceObjectUuid = qCondition.getUuid();
                                    boolean answer = qCondition.isCorrect();

                                    // Find a source group
                                    QuestTriggerGroup sourceGroup = (QuestTriggerGroup)findGroup(sourceObjectUuid);
                                    if (sourceGroup != null) {
                                        IMTGObject sourceObject = findObject(content.getChildren(), sourceObjectUuid);
                                        if (sourceObject != null) {
                                            // Parsed from the content URI so that the quiz URI
                                            // shares its scheme and authority.
                                            Uri contentUri = Uri.parse(content.getUri());
                                            Trigger sourceTrigger = createQuizTrigger(sourceObject, contentUri, content.getLanguage(), answer);
                                            if (sourceTrigger != null) {
                                                // The quiz trigger is registered on the source
                                                // group, which is the group that contains the quiz
                                                // object.
                                                sourceGroup.addOpenNextSegmentTrigger(sourceTrigger);
                                                Uri quizUri = UrisModel1_2.getQuizUri(contentUri.getScheme(), contentUri.getAuthority(), sourceObject.getUuid(), content.getLanguage());
                                                // Safe to call getQuizUri here because
                                                // createQuizTrigger has just returned non-null, so
                                                // it has already run ensureModelDefault and the quiz
                                                // exists; the URI string matches the one given to
                                                // that trigger's condition.
                                                stGroup.addEnableCondition(createOpenSegmentQuizCondition(new TriggerGroupCompleteCondition(sourceGroup), mQuizCompleteConditionSource.getCondition(sourceObject.getFirstContent().getQuiz(), quizUri.toString(), answer)));
                                            } else {
                                                Log.e(LOG_TAG, "A quiz trigger cannot be created");
                                            }
                                        } else {
                                            // This doesn't have to be an error
                                            Log.e(LOG_TAG, "Cannot create a quiz trigger, a source object with uuid=%s not found", sourceObjectUuid);
                                        }
                                    } else {
                                        // This doesn't have to be an error
                                        Log.e(LOG_TAG, "Cannot create a quiz trigger, a source group with uuid=%s not found", sourceObjectUuid);
                                    }
                                    break;
                                }
                                // For a zone condition no new trigger is made: the source group's
                                // existing SINGLE mode trigger for that object is reused as the
                                // open-next-segment trigger.
                                case 1: {
                                    // Create a zone trigger
                                    String sourceObjectUuid = ((IQuestSegmentCondition.IZoneCondition)orCondition).getUuid();

                                    // Find a source group
                                    QuestTriggerGroup sourceGroup = (QuestTriggerGroup)findGroup(sourceObjectUuid);
                                    if (sourceGroup != null) {
                                        // Finds only SINGLE mode triggers, the only mode
                                        // createZoneTrigger assigns.
                                        Trigger sourceTrigger = sourceGroup.findTrigger(sourceObjectUuid, PlaybackDescriptor.PlaybackMode.SINGLE);
                                        if (sourceTrigger != null) {
                                            sourceGroup.addOpenNextSegmentTrigger(sourceTrigger);
                                            // Unlike the quiz case, the enable condition is just
                                            // the source group being complete.
                                            stGroup.addEnableCondition(new TriggerGroupCompleteCondition(sourceGroup));
                                        } else {
                                            // This doesn't have to be an error
                                            Log.e(LOG_TAG, "Cannot create a trigger zone trigger, a source group with uuid=%s not found", sourceObjectUuid);
                                        }
                                    } else {
                                        // This doesn't have to be an error
                                        Log.e(LOG_TAG, "Cannot add a key trigger zone trigger, the source group with uuid=%s not found", sourceObjectUuid);
                                    }
                                    break;
                                }
                                default: {
                                    Log.e(LOG_TAG, "Unknown condition type %s", Integer.toString(type));
                                    break;
                                }
                            }
                        }
                    } else {
                        Log.w(LOG_TAG, "openCondition exists but orConditions is null");
                    }
                }

                // Quest complete
                if (questCompleteCondition != null) {
                    List<IQuestSegmentCondition.ICondition> orConditions = questCompleteCondition.getOrConditions();
                    if (orConditions != null) {
                        // Traverse through the list creating all envolved conditions and link triggers and conditions
                        for (IQuestSegmentCondition.ICondition orCondition : orConditions) {
                            int type = orCondition.getType();
                            switch (type) {
                                // Quest-complete conditions attach triggers to the group being
                                // processed, not to a source group, and add no enable conditions.
                                case 0: {
                                    // Create a quiz condition
                                    IQuestSegmentCondition.IQuizCondition qCondition = (IQuestSegmentCondition.IQuizCondition)orCondition;
                                    String sourceObjectUuid = qCondition.getUuid();
                                    boolean answer = qCondition.isCorrect();

                                    // The object may belong to any segment; the quiz trigger is
                                    // still added to this group's quest-complete list.
                                    IMTGObject sourceObject = findObject(content.getChildren(), sourceObjectUuid);
                                    if (sourceObject != null) {
                                        // Builds a new quiz trigger and condition, separate from
                                        // any made for an open condition on the same quiz.
                                        Trigger sourceTrigger = createQuizTrigger(sourceObject, Uri.parse(content.getUri()), content.getLanguage(), answer);
                                        if (sourceTrigger != null) {
                                            ((QuestTriggerGroup)stGroup).addQuestCompleteTrigger(sourceTrigger);
                                        } else {
                                            Log.e(LOG_TAG, "A quiz trigger cannot be created");
                                        }
                                    } else {
                                        // This doesn't have to be an error
                                        Log.e(LOG_TAG, "Cannot create a quest complete quiz trigger, a source object with uuid=%s not found", sourceObjectUuid);
                                    }
                                    break;
                                }
                                case 1: {
                                    // Create a zone trigger
                                    String sourceObjectUuid = ((IQuestSegmentCondition.IZoneCondition)orCondition).getUuid();
                                    // Only triggers that are already in this segment's own group
                                    // can mark the quest as complete.
                                    Trigger sourceTrigger = stGroup.findTrigger(sourceObjectUuid, PlaybackDescriptor.PlaybackMode.SINGLE);
                                    if (sourceTrigger != null) {
                                        ((QuestTriggerGroup) stGroup).addQuestCompleteTrigger(sourceTrigger);
                                    } else {
                                        // This doesn't have to be an error
                                        Log.e(LOG_TAG, "Cannot create a quest complete trigger zone trigger, a source group with uuid=%s not found", sourceObjectUuid);
                                    }
                                    break;
                                }
                                default: {
                                    Log.e(LOG_TAG, "Unknown condition type %s", Integer.toString(type));
                                    break;
                                }
                            }
                        }
                    } else {
                        Log.w(LOG_TAG, "questCompleteCondition exists but orConditions is null");
                    }
                }
            }

            // Create a non-geo group
            if (!nonGeoStoryTriggers.isEmpty()) {
                // Starts ACTIVE with a null listener, so its state changes never reach
                // onTriggerGroupStateChanged or mLastNextGroup; when no non-geo triggers were
                // found, the field keeps whatever it held before.
                mNonGeoGlobalGroup = new QuestTriggerGroup(nonGeoStoryTriggers, SimpleTriggerGroup.State.ACTIVE, null);
            }
        } else {
            // Error
            Log.e(LOG_TAG, "Quest cannot be initialized. There are no segments.");
        }

        Log.d(LOG_TAG, "Initialization of a quest completed");
    }

    /**
     * Puts zone triggers for isTA() and museum children into one group; no playlist group and no
     * non-geo triggers are built in this mode.
     */
    private void initializeFreeWalking(IPlayback playback, List<? extends IMTGObject> children,
                                       IPlaybackNotificationManager notificationManager) {
        Log.d(LOG_TAG, "Creating triggers for free-walking mode...");

        // Drops groups from an earlier initialization, as initializeRandomTour does.
        if (!mGroups.isEmpty()) {
            mGroups.clear();
        }
        // Create triggers for museums and tourist attractions and add them into a single trigger
        // group
        LinkedList<Trigger> triggerGroup = new LinkedList<Trigger>();

        // Traverse along the objects
        for (IMTGObject child : children) {
            // Create regular triggers
            if (child.isTA() || child.isMuseum()) {
                // createZoneTrigger returns FreeWalkingTrigger instances here because the playback
                // is free walking.
                Trigger trigger = createZoneTrigger(child, playback, notificationManager);
                if (trigger != null) {
                    triggerGroup.add(trigger);
                }
            }
        }

        // Create a group
        if (!triggerGroup.isEmpty()) {
            // Try to create a free-walking group or create a simple group
            try {
                // The group receives the zone condition source as well; if the constructor throws
                // IllegalArgumentException the same triggers go into a plain group.
                FreeWalkingTriggerGroup group = new FreeWalkingTriggerGroup(mContext, triggerGroup, SimpleTriggerGroup.State.ACTIVE, mTriggerZoneConditionSource);
                mGroups.add(group);
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "Free-walking trigger group cannot be created, create a simple group");
                SimpleTriggerGroup simpleGroup = new SimpleTriggerGroup(triggerGroup);
                mGroups.add(simpleGroup);
            }
        }

        Log.d(LOG_TAG, "Creating triggers for free-walking mode is complete");
    }

    /**
     * Find an object with a specified uuid
     */
    private IMTGObject findObject(List<? extends IMTGObject> children, String uuid) {
        // Linear search with an exact, case-sensitive match that returns the first hit;
        // findObjectOrderNumber instead ignores case.
        for (IMTGObject object : children) {
            if (object.getUuid().equals(uuid)) {
                return object;
            }
        }
        return null;
    }

    /**
     * Returns null when the object has no trigger zones or none of its zones yields a condition;
     * callers skip the object or, in quests, put a DummyTrigger in its place.
     */
    private Trigger createZoneTrigger(IMTGObject object, IPlayback playback,
                                      IPlaybackNotificationManager notificationManager) {
        // Get all conditions connected to a trigger zone
        List<ITriggerZone> zones = object.getTriggerZones();
        if (zones != null && !zones.isEmpty()) {
            LinkedList<ICondition> zoneConditions = new LinkedList<ICondition>();

            // User's languages
            List<String> userLanguages = Arrays.asList(PreferencesHelper.getInstance(mContext).getLanguages());

            // Create trigger zone conditions
            for (ITriggerZone zone : zones) {
                // One condition per zone; zones for which the source returns null are logged and
                // left out.
                TriggerZoneConditionSource.TriggerZoneCondition condition = mTriggerZoneConditionSource.getCondition(zone);
                if (condition != null) {
                    zoneConditions.add(condition);
                } else {
                    Log.e(LOG_TAG, "There is no condition for a zone trigger for %s", object.getUuid());
                }
            }

            // Create conditions
            if (!zoneConditions.isEmpty()) {
                // The 1-based position in the playback order, or -1 when the object is not in it.
                int sequentialNumber = findObjectOrderNumber(playback, object);
                TourPriorities.ObjectType objectType = TourPriorities.identifyObjectType(object);

                ICondition condition;
                // Several zones are combined so that entering any one of them raises the trigger;
                // a single zone's condition is used directly without a wrapper.
                if (zoneConditions.size() > 1) {
                    condition = new ConditionGroup(zoneConditions, ConditionGroup.Rule.RULE_OR);
                } else {
                    condition = zoneConditions.getFirst();
                }

                // Free walking gives a FreeWalkingTrigger with the user's languages; otherwise a
                // tourist attraction object gives a TouristAttractionTrigger whose flag is true
                // when the object is hidden, and the hidden one gets no notification manager;
                // every other object type gives a plain ZoneTrigger carrying that type.
                return playback.isFreeWalk() ? new FreeWalkingTrigger(
                        object,
                        condition,
                        notificationManager,
                        PlaybackDescriptor.PlaybackMode.SINGLE,
                        userLanguages
                 ) : objectType.equals(TourPriorities.ObjectType.TOURIST_ATTRACTION) ? !object.isHidden() ? new TouristAttractionTrigger(
                        object.getUuid(),
                        object.getFirstContent().getLanguage(),
                        sequentialNumber,
                        false,
                        condition,
                        notificationManager,
                        PlaybackDescriptor.PlaybackMode.SINGLE) : new TouristAttractionTrigger(
                        object.getUuid(),
                        object.getFirstContent().getLanguage(),
                        sequentialNumber,
                        true,
                        condition,
                        PlaybackDescriptor.PlaybackMode.SINGLE) : new ZoneTrigger(
                        object.getUuid(),
                        object.getFirstContent().getLanguage(),
                        sequentialNumber,
                        objectType,
                        condition,
                        PlaybackDescriptor.PlaybackMode.SINGLE) ;
            } else {
                Log.w(LOG_TAG, "No conditions created for an object " + object.getUuid());
            }
        }

        return null;
    }

    /**
     * Create an open segment condition: the source group is complete and the quiz is answered
     */
    private ICondition createOpenSegmentQuizCondition(TriggerGroupCompleteCondition groupCondition, QuizConditionSource.QuizCompleteCondition quizCondition) {
        // Both conditions have to be raised
        ConditionGroup andGroup = new ConditionGroup(ConditionGroup.Rule.RULE_AND);
        // Added in a RULE_AND group, so the combined condition is raised only when both the
        // group-complete condition and the quiz condition are raised.
        andGroup.addCondition(groupCondition);
        andGroup.addCondition(quizCondition);

        return andGroup;
    }

    /**
     * Find a 1-based position of an object in the playback order, or -1
     */
    private int findObjectOrderNumber(IPlayback playback, IMTGObject object) {
        // A null playback or a null order both give -1.
        if (playback != null) {
            String[] onlyItems = playback.getOrder();
            if (onlyItems != null) {
                int offset = 0;
                for (String selectedObjectUuid : onlyItems) {
                    // Compared ignoring case; for the order [a, b, c] and an object with UUID "B"
                    // the loop stops at offset 1 and returns 2.
                    if (selectedObjectUuid.compareToIgnoreCase(object.getUuid()) == 0) {
                        // Return human readable offset
                        return offset + 1;
                    }
                    offset++;
                }
            }
        }

        return -1;
    }



    /**
     * Create a trigger for the non-geo story navigation object
     */
    private Trigger createNonGeoStoryTrigger(IMTGObject object, String language, String followingUuid, boolean globalGroup) {
        // Trigger to be returned
        NonGeoStoryTrigger trigger = null;

        // Check the following UUID
        if (followingUuid != null) {
            // Create condition
            CompleteStoryConditionSource.CompleteStoryCondition condition = mCompleteStoryConditionSource.getCondition(followingUuid, true, false);
            // The trigger waits on the completion condition of the followed story; a null
            // condition from the source leaves the method returning null.
            if (condition != null) {
                trigger = new NonGeoStoryTrigger(object.getUuid(), language, followingUuid, TourPriorities.identifyObjectType(object), condition, PlaybackDescriptor.PlaybackMode.SINGLE, globalGroup);
            } else {
                Log.e(LOG_TAG, "There is no condition for a zone trigger");
            }
        } else {
            Log.w(LOG_TAG, "Non-geo navigation story is going first, ignored");
        }

        return trigger;
    }


    /**
     * Check if a trigger following a specified UUID exists in the global non-geo group
     */
    public boolean checkGlobalNonGeoFollowingUuid(String stateUuid) {
        // Every trigger in the global group comes from createNonGeoStoryTrigger, which only builds
        // a trigger with a non-null followed UUID, so the cast and the equals call below hold for
        // the groups built here.
        if (mNonGeoGlobalGroup != null) {
            for (Trigger trigger : mNonGeoGlobalGroup.mTriggers) {
                // Reads the group's trigger list directly, including consumed triggers if the
                // group keeps them there.
                NonGeoStoryTrigger nonGeoTrigger = (NonGeoStoryTrigger)trigger;
                if (nonGeoTrigger.getFollowedUuid().equals(stateUuid)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Create a trigger for the quiz playback mode
     */
    private Trigger createQuizTrigger(IMTGObject object, Uri contentUri, String language, boolean isTrue) {
        // Needs the object's first content to be present; a content without a quiz logs an error
        // and gives null.
        String uuid = object.getUuid();
        IQuiz quiz = object.getFirstContent().getQuiz();
        if (quiz != null) {
            // Runs before UrisModel1_2 is used, here and in the open condition wiring that follows
            // a successful call.
            Models.ensureModelDefault(Model1_2.class);
            Uri triggerUri = UrisModel1_2.getQuizUri(contentUri.getScheme(), contentUri.getAuthority(), uuid, language);
            QuizConditionSource.QuizCompleteCondition condition = mQuizCompleteConditionSource.getCondition(quiz, triggerUri.toString(), isTrue);
            if (condition != null) {
                return new QuizTrigger(uuid, language, condition, isTrue);
            } else {
                Log.e(LOG_TAG, "A quiz condition cannot be created");
            }
        } else {
            Log.e(LOG_TAG, "Cannot create a quiz condition, a source object with uuid=%s doens't have a quiz", uuid);
        }

        return null;
    }

    /**
     * "Consume" a trigger, the non-geo group first, then the first group that accepts it.
     *
     * @param triggerObjectUuid Trigger to be consumed
     */
    public void consumeTrigger(String triggerObjectUuid, PlaybackDescriptor.PlaybackMode mode) {
        // Consume a trigger in the non-geo group first
        boolean consumedInNonGeo = false;
        // The non-geo global group gets the first chance, so a UUID that has a trigger there is
        // not offered to the segment groups.
        if (mNonGeoGlobalGroup != null) {
            consumedInNonGeo = mNonGeoGlobalGroup.consumeTrigger(triggerObjectUuid, mode);
        }

        // Stops at the first group that reports it consumed the trigger, so at most one group
        // consumes per call.
        if (!consumedInNonGeo) {
            for (SimpleTriggerGroup group : mGroups) {
                if (group.consumeTrigger(triggerObjectUuid, mode)) {
                    break;
                }
            }
        }
    }

    /**
     * Raise a quiz complete condition
     */
    public void raiseQuizCondition(String quizUri, String answer) {
        // Forwards to the shared quiz source, so every quiz condition built for that URI, whether
        // for opening a segment or completing the quest, can be raised by one call.
        mQuizCompleteConditionSource.raiseCondition(quizUri, answer);
    }

    /**
     * Consume non-geo triggers created for an object specified by a uuid
     *
     * @param triggerObjectUuid UUID of an object to be consumed
     */
    public void consumeNonGeoTriggers(String triggerObjectUuid) {
        // Consume global triggers first
        if (mNonGeoGlobalGroup != null) {
            // Unlike consumeTrigger, every group is offered the UUID, with no stop after the first
            // match.
            mNonGeoGlobalGroup.consumeNonGeoTriggers(triggerObjectUuid);
        }
        // Consume group triggers
        for (SimpleTriggerGroup group : mGroups) {
            group.consumeNonGeoTriggers(triggerObjectUuid);
        }
    }

    /**
     * Enable all the triggers inside
     */
    public void enable() {
        // Enables the groups present at the time of the call; groups built by a later
        // createTriggers call are not enabled by it.
        Log.d(LOG_TAG, "Enable called");
        if (mNonGeoGlobalGroup != null) {
            mNonGeoGlobalGroup.enable();
        }
        for (SimpleTriggerGroup group : mGroups) {
            group.enable();
        }
        // Register a playback manager listener
        mPlaybackManager.registerListener(mPlaybackManagerListener);
        Log.d(LOG_TAG, "Enable complete");
    }

    /**
     * Disable all the triggers inside
     */
    public void disable() {
        Log.d(LOG_TAG, "Disable called");
        // The listener is removed first, so mLastPlayedPlaybackUuid is not changed while the
        // groups are being disabled.
        mPlaybackManager.unregisterListener(mPlaybackManagerListener);
        if (mNonGeoGlobalGroup != null) {
            mNonGeoGlobalGroup.disable();
        }
        for (SimpleTriggerGroup group : mGroups) {
            group.disable();
        }
        Log.d(LOG_TAG, "Disable complete");
    }

    /**
     * Enable all contition sources
     */
    public void enableConditionSources() {
        // Independent of enable and disable; the condition sources are switched on and off only
        // through these two methods.
        for (IConditionSource source : mConditionSources) {
            source.enable();
        }
    }

    /**
     * Disable all contition sources
     */
    public void disableConditionSources() {
        for (IConditionSource source : mConditionSources) {
            source.disable();
        }
    }

    /**
     * Reset all the triggers inside
     */
    public void reset() {
        // Clears the last played UUID and moves mLastNextGroup back to the first group; in a quest
        // that is the first segment's group, the one that started ACTIVE.
        Log.d(LOG_TAG, "Reset called");
        // Reset the last played UUID
        mLastPlayedPlaybackUuid = null;
        // Reset the open group flag
        mLastNextGroup = mGroups.size() > 0 ? mGroups.get(0) : null;
        // Reset all the groups
        for (SimpleTriggerGroup group : mGroups) {
            // The playlist group is not reset here.
            group.reset();
        }
        // Reset the non-geo global group
        if (mNonGeoGlobalGroup != null) {
            mNonGeoGlobalGroup.reset();
        }
        Log.d(LOG_TAG, "Reset complete");
    }

    /**
     * Poll the trigger.
     *
     * @param playingTriggers Triggers on the caller's stack of playbacks, which are skipped
     * @param raisedTriggers  Filled with the raised triggers the groups handled, or null
     * @return Triggers to be enqueued for (auto-)play or null if there is nothing
     */
    public Trigger poll(Stack<Trigger> playingTriggers, List<Trigger> raisedTriggers) {
        // A candidate is passed along from group to group: each receives the current candidate and
        // returns the one to keep, so a later group can replace what an earlier one chose.
        Trigger newAutoPlayback = null;
        Trigger currentTrigger = null;
        // The top of the caller's stack is the starting candidate; an empty stack starts from
        // null.
        Trigger oldAutoPlayback = !playingTriggers.isEmpty() ? playingTriggers.peek() : null;

        // Non-geo group should try first
        newAutoPlayback = oldAutoPlayback;
        // The non-geo global group is polled first so its stories are offered before any segment
        // or tour group sees the candidate.
        if (mNonGeoGlobalGroup != null) {
            newAutoPlayback = mNonGeoGlobalGroup.poll(playingTriggers, newAutoPlayback, mLastPlayedPlaybackUuid, raisedTriggers);
        }

        // Poll traverse through the trigger groups looking for the current trigger
        for (SimpleTriggerGroup group : mGroups) {
            // Every group is polled on each call, with no early exit, so each can handle its
            // raised triggers even when it keeps the candidate as it is.
            newAutoPlayback = group.poll(playingTriggers, newAutoPlayback, mLastPlayedPlaybackUuid, raisedTriggers);
        }

        // New auto-playback from the playlist group
        if (mPlaylistTriggerGroup != null) {
            // The playlist group is polled last and does not receive raisedTriggers or the stack.
            newAutoPlayback = mPlaylistTriggerGroup.poll(newAutoPlayback, mLastPlayedPlaybackUuid);
        }

        // Return a trigger only if it has changed
        if (newAutoPlayback != oldAutoPlayback) {
            // Compared by reference: if the stack top is T1 and no group replaces it, null is
            // returned; if a group returns T2, T2 is returned; with an empty stack and no group
            // choosing a trigger, null is returned.
            currentTrigger = newAutoPlayback;
        }

        return currentTrigger;
    }

    /**
     * Searches the non-geo global group first, then mGroups in order, and returns the first match
     * or null.
     */
    public Trigger findTrigger(String uuid, PlaybackDescriptor.PlaybackMode mode) {
        Trigger trigger = null;
        if (mNonGeoGlobalGroup != null) {
            trigger = mNonGeoGlobalGroup.findTrigger(uuid, mode);
        }
        if (trigger == null) {
            for (SimpleTriggerGroup group : mGroups) {
                trigger = group.findTrigger(uuid, mode);
                if (trigger != null) {
                    break;
                }
            }
        }
        return trigger;
    }

    /**
     * Same search order as findTrigger, but over the triggers each group counts as consumed.
     */
    public Trigger findConsumedTrigger(String uuid, PlaybackDescriptor.PlaybackMode mode) {
        Trigger trigger = null;
        if (mNonGeoGlobalGroup != null) {
            trigger = mNonGeoGlobalGroup.findConsumedTrigger(uuid, mode);
        }
        if (trigger == null) {
            for (SimpleTriggerGroup group : mGroups) {
                trigger = group.findConsumedTrigger(uuid, mode);
                if (trigger != null) {
                    break;
                }
            }
        }
        return trigger;
    }

    /**
     * True when every group in mGroups is complete, also when mGroups is empty. The non-geo global
     * group and the playlist group are not checked.
     */
    public boolean allGroupsAreComplete() {
        // Traverse through trigger groups and to find a non-complete
        for (SimpleTriggerGroup group : mGroups) {
            // Stops at the first incomplete group.
            boolean isComplete = group.isComplete();
            if (!isComplete) {
                return false;
            }
        }

        return true;
    }

    /**
     * Find a trigger group with a specified UUID
     *
     * @param uuid Uuid of a group
     * @return Trigger group or null
     */
    public SimpleTriggerGroup findGroup(String uuid) {
        // Check the non-geo
        SimpleTriggerGroup result = null;
        // Matches on a group's key UUIDs, checking the non-geo global group before mGroups;
        // initializeQuest casts the result to QuestTriggerGroup.
        if (mNonGeoGlobalGroup != null && mNonGeoGlobalGroup.getKeyUuids().contains(uuid)) {
            result = mNonGeoGlobalGroup;
        }

        // Traverse through trigger groups
        if (result == null) {
            for (SimpleTriggerGroup group : mGroups) {
                if (group.getKeyUuids().contains(uuid)) {
                    result = group;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Iterate through the group iterator
     */
    public Iterator<SimpleTriggerGroup> iterateGroups() {
        // Returns the iterator of the live list, so a createTriggers call that clears or adds
        // groups while it is being used breaks the iteration.
        return mGroups.iterator();
    }

    /**
     * Called only by groups created with this manager as listener, which are the quest segment
     * groups.
     */
    @Override
    public void onTriggerGroupStateChanged(SimpleTriggerGroup group, SimpleTriggerGroup.State oldState,
                                           SimpleTriggerGroup.State newState) {
        // Check the last NEXT group
        if (newState == SimpleTriggerGroup.State.ACTIVE) {
            // Any group entering ACTIVE becomes the last active one, even if another group is
            // still ACTIVE.
            mLastNextGroup = group;
        } else if (group == mLastNextGroup) {
            mLastNextGroup = null;
        }

        if (mQuestNextStateListener != null) {
            // The segment counts as finished when the group has a consumed quest-complete trigger;
            // the segment comes from the tag set in initializeQuest.
            boolean isFinish = ((QuestTriggerGroup)group).findQuestCompleteTriggerConsumed() != null;
            mQuestNextStateListener.onNewQuestSegmentState((IQuestSegment)group.getTag(), newState, isFinish);
        }
    }

    /**
     * Null when no quest segment group is currently tracked as the last active one.
     */
    public IQuestSegment getLastActiveQuestSegment() {
        return mLastNextGroup != null ? (IQuestSegment)mLastNextGroup.getTag() : null;
    }

    /**
     * May be set or replaced at any time; null turns off the notifications.
     */
    public void setQuestNextStateListener(IQuestNextStateListener questNextStateListener) {
        mQuestNextStateListener = questNextStateListener;
    }

    /**
     * Has no effect when there is no playlist group, that is outside the tour mode or when no
     * child qualified.
     */
    public void setPlayInSequence(boolean flag) {
        if (flag) {
            if (mPlaylistTriggerGroup != null) {
                // The argument is true only when the playback manager has no current playback.
                mPlaylistTriggerGroup.enable(mPlaybackManager.getCurrentPlaybackUuid() == null);
            }
        } else {
            if (mPlaylistTriggerGroup != null) {
                mPlaylistTriggerGroup.disable();
            }
        }
    }

    /**
     * False whenever no playlist group exists, whatever was passed to setPlayInSequence.
     */
    public boolean isPlayInSequence() {
        return mPlaylistTriggerGroup != null && mPlaylistTriggerGroup.getEnabled();
    }

    /**
     * False when there is no playlist group; otherwise the playlist group decides.
     */
    public boolean canPlayInSequence() {
        return mPlaylistTriggerGroup != null && mPlaylistTriggerGroup.canPlayInSequence();
    }

    /**
     * Zero when there is no playlist group.
     */
    public int getTotalPlayedInSequence() {
        return mPlaylistTriggerGroup != null ? mPlaylistTriggerGroup.getTotalPlayed() : 0;
    }

}
