/*
 * Holds named sets of dotted field paths, such as "mtgobject.content.language", each listing the
 * parts of a content model that one screen or request uses. Every set is filled once, by static
 * initializers that run top to bottom when the class loads. A set built from another set with
 * addAll only gets that set's paths because the other set was filled earlier in the text. validate
 * walks a fixed list of these sets and asks the model for each path through findNodeByPath. It
 * throws a RuntimeException at the first path it cannot find.
 */
package org.tellevik.core2.v1_2;

import java.util.HashSet;
import java.util.Set;

/**
 * This class contains various sets of predefined paths.
 * This paths used in the code.
 */
public class PredefinedPaths1_2 {

    /**
     * The set of paths that return MtgObject["uuid"].
     */
    public static final HashSet<String> SET_MTGOBJECT_UUID = new HashSet<>();
    static {
        // Both the root path and its uuid child are listed. validate looks up each entry on its
        // own, so the root must resolve as well as the child.
        SET_MTGOBJECT_UUID.add("mtgobject");
        SET_MTGOBJECT_UUID.add("mtgobject.uuid");
    }

    /**
     * These four sets are created here but stay empty until the end of the large static block
     * below, where they are filled from SET_MTGOBJECT_UUID, SET_MTGOBJECT_UUID_CONTENT_LANGUAGE
     * and each other. They are typed as Set rather than HashSet, so the HashSet overload of
     * validateOrThrow cannot take them as they are, and validate does not check them.
     */
    public static final Set<String> SET_FREE_WALKING_MAP = new HashSet<>();
    public static final Set<String> SET_FREE_WALKING_UI = new HashSet<>();
    public static final Set<String> SET_FREE_WALKING_PLAYBACK_SHORT = new HashSet<>();
    public static final Set<String> SET_FREE_WALKING_PLAYBACK_FULL = new HashSet<>();

    /**
     * The set of paths that return CompactMtgObject["uuid"].
     */
    public static final HashSet<String> SET_COMPACT_MTGOBJECT_UUID = new HashSet<>();
    static {
        // Same shape as SET_MTGOBJECT_UUID but rooted at compact_mtgobject; validate checks both
        // paths.
        SET_COMPACT_MTGOBJECT_UUID.add("compact_mtgobject");
        SET_COMPACT_MTGOBJECT_UUID.add("compact_mtgobject.uuid");
    }

    /**
     * The set of paths that return MtgObject["uuid"] and MtgObject.content["language"].
     */
    public static final HashSet<String> SET_MTGOBJECT_UUID_CONTENT_LANGUAGE = new HashSet<>();
    static {
        // Adds mtgobject.content and its language child to the uuid pair. SET_MTGOBJECT_QUIZ and
        // SET_FREE_WALKING_UI later copy this whole set, so a path added in this block also ends
        // up in both.
        SET_MTGOBJECT_UUID_CONTENT_LANGUAGE.add("mtgobject");
        SET_MTGOBJECT_UUID_CONTENT_LANGUAGE.add("mtgobject.uuid");
        SET_MTGOBJECT_UUID_CONTENT_LANGUAGE.add("mtgobject.content");
        SET_MTGOBJECT_UUID_CONTENT_LANGUAGE.add("mtgobject.content.language");
    }

    /**
     * The set of paths below returns MtgObject["hash"].
     */
    public static final HashSet<String> SET_MTGOBJECT_UPDATE = new HashSet<>();
    static {
        // Only the root and mtgobject.hash are listed. SET_FREE_WALKING_UI and
        // SET_MTGOBJECT_FULL_UI add mtgobject.hash directly instead of copying this set.
        SET_MTGOBJECT_UPDATE.add("mtgobject");
        SET_MTGOBJECT_UPDATE.add("mtgobject.hash");
    }

    /**
     * The set of paths below returns MtgObject data for the children of an outdoor playback.
     */
    public static final HashSet<String> SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN = new HashSet<>();
    /**
     * The sets declared from here on are only allocated. Their contents come from the static block
     * that follows, which runs after these field initializers because Java runs static
     * initializers in text order.
     */
    public static final HashSet<String> SET_MTGOBJECT_ESTIMATE = new HashSet<>();
    public static final HashSet<String> SET_MTGOBJECT_CONTACTS = new HashSet<>();
    public static final HashSet<String> SET_MTGOBJECT_SCHEDULE = new HashSet<>();
    public static final HashSet<String> SET_MTGOBJECT_CONTENT_QUIZ = new HashSet<>();
    public static final HashSet<String> SET_MTGOBJECT_SEARCH_UI = new HashSet<>();
    public static final HashSet<String> SET_MTGOBJECT_REFERENCE = new HashSet<>();
    /**
     * SET_PUBLISHER is typed as Set, unlike its neighbours. It can be merged into other sets with
     * addAll, but it cannot be passed to the HashSet overload of validateOrThrow.
     */
    public static final Set<String> SET_PUBLISHER = new HashSet<>();
    public static final HashSet<String> SET_MTGOBJECT_REVIEWS = new HashSet<>();
    public static final HashSet<String> SET_MTGOBJECT_SPONSORS = new HashSet<>();
    public static final HashSet<String> SET_MTGOBJECT_QUIZ = new HashSet<>();
    public static final HashSet<String> SET_MTGOBJECT_QUEST = new HashSet<>();
    public static final HashSet<String> SET_MTGOBJECT_LIST_UI = new HashSet<>();
    public static final HashSet<String> SET_MTGOBJECT_LIST_MAP_UI = new HashSet<>();
    public static final HashSet<String> SET_MTGOBJECT_FULL_UI = new HashSet<>();
    static {
        // The estimate set mixes mtgobject paths with top-level roots such as content_provider,
        // media, mtgobject_reference, publisher and sponsors. findNodeByPath resolves each dotted
        // path as a whole during validate.
        SET_MTGOBJECT_ESTIMATE.add("mtgobject");
        SET_MTGOBJECT_ESTIMATE.add("mtgobject.uuid");
        SET_MTGOBJECT_ESTIMATE.add("mtgobject.type");
        SET_MTGOBJECT_ESTIMATE.add("mtgobject.playback_type");
        SET_MTGOBJECT_ESTIMATE.add("mtgobject.content");
        SET_MTGOBJECT_ESTIMATE.add("mtgobject.content.language");
        SET_MTGOBJECT_ESTIMATE.add("mtgobject.content_provider");
        SET_MTGOBJECT_ESTIMATE.add("content_provider");
        SET_MTGOBJECT_ESTIMATE.add("content_provider.uuid");
        SET_MTGOBJECT_ESTIMATE.add("mtgobject.content.images");
        SET_MTGOBJECT_ESTIMATE.add("mtgobject.content.audio");
        SET_MTGOBJECT_ESTIMATE.add("mtgobject.content.video");
        SET_MTGOBJECT_ESTIMATE.add("mtgobject.content.references");
        SET_MTGOBJECT_ESTIMATE.add("mtgobject.publisher");
        SET_MTGOBJECT_ESTIMATE.add("media");
        SET_MTGOBJECT_ESTIMATE.add("media.uuid");
        SET_MTGOBJECT_ESTIMATE.add("media.type");
        SET_MTGOBJECT_ESTIMATE.add("mtgobject_reference");
        SET_MTGOBJECT_ESTIMATE.add("mtgobject_reference.content");
        SET_MTGOBJECT_ESTIMATE.add("mtgobject_reference.content.images");
        SET_MTGOBJECT_ESTIMATE.add("publisher");
        SET_MTGOBJECT_ESTIMATE.add("publisher.content_provider");
        SET_MTGOBJECT_ESTIMATE.add("publisher.images");

        // mtgobject.sponsors and the sponsors root with its uuid are added here.
        // SET_MTGOBJECT_SPONSORS is not copied in, so sponsors.name, website, order and images
        // stay out of the estimate set.
        SET_MTGOBJECT_ESTIMATE.add("mtgobject.sponsors");
        SET_MTGOBJECT_ESTIMATE.add("sponsors");
        SET_MTGOBJECT_ESTIMATE.add("sponsors.uuid");

        // Contact paths start at mtgobject.contacts, without the mtgobject root itself.
        // SET_MTGOBJECT_FULL_UI merges them into a set that already holds that root.
        SET_MTGOBJECT_CONTACTS.add("mtgobject.contacts");
        SET_MTGOBJECT_CONTACTS.add("mtgobject.contacts.phone_number");
        SET_MTGOBJECT_CONTACTS.add("mtgobject.contacts.address");
        SET_MTGOBJECT_CONTACTS.add("mtgobject.contacts.city");
        SET_MTGOBJECT_CONTACTS.add("mtgobject.contacts.country");
        SET_MTGOBJECT_CONTACTS.add("mtgobject.contacts.facebook");
        SET_MTGOBJECT_CONTACTS.add("mtgobject.contacts.googleplus");
        SET_MTGOBJECT_CONTACTS.add("mtgobject.contacts.instagram");
        SET_MTGOBJECT_CONTACTS.add("mtgobject.contacts.postcode");
        SET_MTGOBJECT_CONTACTS.add("mtgobject.contacts.state");
        SET_MTGOBJECT_CONTACTS.add("mtgobject.contacts.twitter");
        SET_MTGOBJECT_CONTACTS.add("mtgobject.contacts.website");
        SET_MTGOBJECT_CONTACTS.add("mtgobject.contacts.vk");
        SET_MTGOBJECT_CONTACTS.add("mtgobject.contacts.youtube");

        // The seven weekday children are added in alphabetical order. In a HashSet the order of
        // insertion has no effect on iteration.
        SET_MTGOBJECT_SCHEDULE.add("mtgobject.schedule");
        SET_MTGOBJECT_SCHEDULE.add("mtgobject.schedule.fri");
        SET_MTGOBJECT_SCHEDULE.add("mtgobject.schedule.mon");
        SET_MTGOBJECT_SCHEDULE.add("mtgobject.schedule.sat");
        SET_MTGOBJECT_SCHEDULE.add("mtgobject.schedule.sun");
        SET_MTGOBJECT_SCHEDULE.add("mtgobject.schedule.thu");
        SET_MTGOBJECT_SCHEDULE.add("mtgobject.schedule.tue");
        SET_MTGOBJECT_SCHEDULE.add("mtgobject.schedule.wed");

        // SET_MTGOBJECT_QUIZ, SET_MTGOBJECT_QUEST and SET_MTGOBJECT_FULL_UI each copy this set
        // with addAll later in this block, so these adds have to stay above those copies.
        SET_MTGOBJECT_CONTENT_QUIZ.add("mtgobject.content.quiz");
        SET_MTGOBJECT_CONTENT_QUIZ.add("mtgobject.content.quiz.uri");
        SET_MTGOBJECT_CONTENT_QUIZ.add("mtgobject.content.quiz.type");
        SET_MTGOBJECT_CONTENT_QUIZ.add("mtgobject.content.quiz.comment");
        SET_MTGOBJECT_CONTENT_QUIZ.add("mtgobject.content.quiz.question");
        SET_MTGOBJECT_CONTENT_QUIZ.add("mtgobject.content.quiz.answers");
        SET_MTGOBJECT_CONTENT_QUIZ.add("mtgobject.content.quiz.answers.content");
        SET_MTGOBJECT_CONTENT_QUIZ.add("mtgobject.content.quiz.answers.correct");
        // mtgobject.content.quiz.comment was already added above. HashSet keeps one copy, so these
        // 9 adds leave 8 paths.
        SET_MTGOBJECT_CONTENT_QUIZ.add("mtgobject.content.quiz.comment");

        // Reference paths are rooted at the top-level mtgobject_reference node.
        // SET_MTGOBJECT_FULL_UI and SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN both copy this set.
        SET_MTGOBJECT_REFERENCE.add("mtgobject_reference");
        SET_MTGOBJECT_REFERENCE.add("mtgobject_reference.uuid");
        SET_MTGOBJECT_REFERENCE.add("mtgobject_reference.content");
        SET_MTGOBJECT_REFERENCE.add("mtgobject_reference.content.images");
        SET_MTGOBJECT_REFERENCE.add("mtgobject_reference.content_provider");
        SET_MTGOBJECT_REFERENCE.add("mtgobject_reference.location");

        // This set is merged whole into SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN.
        // SET_MTGOBJECT_FULL_UI instead lists the same children one by one.
        SET_PUBLISHER.add("publisher");
        SET_PUBLISHER.add("publisher.uuid");
        SET_PUBLISHER.add("publisher.title");
        SET_PUBLISHER.add("publisher.content_provider");
        SET_PUBLISHER.add("publisher.images");
        SET_PUBLISHER.add("publisher.summary");

        // The four review paths are copied into SET_MTGOBJECT_LIST_UI at the end of its block.
        // Through that copy they reach every set built from the list set, including the map and
        // full sets.
        SET_MTGOBJECT_REVIEWS.add("mtgobject.reviews");
        SET_MTGOBJECT_REVIEWS.add("mtgobject.reviews.rating_average");
        SET_MTGOBJECT_REVIEWS.add("mtgobject.reviews.ratings_count");
        SET_MTGOBJECT_REVIEWS.add("mtgobject.reviews.reviews_count");

        SET_MTGOBJECT_SPONSORS.add("sponsors");
        SET_MTGOBJECT_SPONSORS.add("sponsors.uuid");
        SET_MTGOBJECT_SPONSORS.add("sponsors.name");
        // The repeated add of sponsors.name leaves the HashSet unchanged, so the set ends with 6
        // paths.
        SET_MTGOBJECT_SPONSORS.add("sponsors.name");
        SET_MTGOBJECT_SPONSORS.add("sponsors.website");
        SET_MTGOBJECT_SPONSORS.add("sponsors.order");
        SET_MTGOBJECT_SPONSORS.add("sponsors.images");

        /**
         * The set of the paths below returns MtgObject for the list view.
         */
        SET_MTGOBJECT_LIST_UI.add("mtgobject");
        // The list set is the base for SET_MTGOBJECT_LIST_MAP_UI and SET_MTGOBJECT_FULL_UI, which
        // copy it with addAll. It must be complete, including the reviews merge at its end, before
        // those copies run.
        SET_MTGOBJECT_LIST_UI.add("mtgobject.uuid");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.type");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.hidden");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.playback_type");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.languages");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.geo_distance");
        // MtgObject.content
        SET_MTGOBJECT_LIST_UI.add("mtgobject.content");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.content.title");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.content.language");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.content.images");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.content.audio");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.content.video");
        // MtgObject.purchase
        SET_MTGOBJECT_LIST_UI.add("mtgobject.purchase");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.purchase.price");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.purchase.currency");
        // MtgObject.contentProvider
        SET_MTGOBJECT_LIST_UI.add("mtgobject.content_provider");
        // mtgobject.publisher stays in the list set but is removed again from the copy made for
        // the map set below.
        SET_MTGOBJECT_LIST_UI.add("mtgobject.publisher");
        SET_MTGOBJECT_LIST_UI.add("content_provider");
        SET_MTGOBJECT_LIST_UI.add("content_provider.uuid");
        SET_MTGOBJECT_LIST_UI.add("content_provider.name");

        // MtgObject.media
        SET_MTGOBJECT_LIST_UI.add("media");
        SET_MTGOBJECT_LIST_UI.add("media.uuid");
        SET_MTGOBJECT_LIST_UI.add("media.type");
        SET_MTGOBJECT_LIST_UI.add("media.order");
        SET_MTGOBJECT_LIST_UI.add("media.duration");
        SET_MTGOBJECT_LIST_UI.add("media.url");
        // MtgObject.media.title
        SET_MTGOBJECT_LIST_UI.add("media.title");

        // MtgObject.publisher
        SET_MTGOBJECT_LIST_UI.add("publisher");
        SET_MTGOBJECT_LIST_UI.add("publisher.title");

        // MtgObject.location
        SET_MTGOBJECT_LIST_UI.add("mtgobject.location");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.location.altitude");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.location.latitude");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.location.longitude");
        SET_MTGOBJECT_LIST_UI.add("mtgobject.location.number");
        // After this merge the set holds 39 distinct paths: the 35 added one by one above plus the
        // 4 review paths.
        SET_MTGOBJECT_LIST_UI.addAll(SET_MTGOBJECT_REVIEWS);

        /**
         * The set of the paths below returns MtgObject for map ui.
         */
        SET_MTGOBJECT_LIST_MAP_UI.addAll(SET_MTGOBJECT_LIST_UI);
        // remove changes only the copy; SET_MTGOBJECT_LIST_UI keeps mtgobject.publisher. Worked
        // count: 39 paths copied, minus 1, plus mtgobject.map and mtgobject.map.route, gives 40.
        // If the path were absent, remove would return false and nothing would fail.
        SET_MTGOBJECT_LIST_MAP_UI.remove("mtgobject.publisher");
        // MtgObject.map
        SET_MTGOBJECT_LIST_MAP_UI.add("mtgobject.map");
        SET_MTGOBJECT_LIST_MAP_UI.add("mtgobject.map.route");

        /**
         * The set of paths below returns full set of mtgobject for the details screen.
         */
        SET_MTGOBJECT_FULL_UI.addAll(SET_MTGOBJECT_LIST_UI);
        // The full set starts as a copy of the 39 list paths. It grows by merging the contacts,
        // schedule, quiz and reference sets, each already filled earlier in this block.
        SET_MTGOBJECT_FULL_UI.addAll(SET_MTGOBJECT_CONTACTS);
        SET_MTGOBJECT_FULL_UI.addAll(SET_MTGOBJECT_SCHEDULE);
        SET_MTGOBJECT_FULL_UI.addAll(SET_MTGOBJECT_CONTENT_QUIZ);
        SET_MTGOBJECT_FULL_UI.addAll(SET_MTGOBJECT_REFERENCE);
        // mtgobject.sponsors is added here and again further down. SET_MTGOBJECT_SPONSORS, merged
        // next, brings in the sponsors root and its children.
        SET_MTGOBJECT_FULL_UI.add("mtgobject.sponsors");
        SET_MTGOBJECT_FULL_UI.addAll(SET_MTGOBJECT_SPONSORS);
        SET_MTGOBJECT_FULL_UI.add("mtgobject.hash");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.parent_uuid");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.status");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.category");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.duration");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.distance");
        // The full set does not copy SET_MTGOBJECT_LIST_MAP_UI, so the map root and route are
        // added here directly, together with mtgobject.map.bounds, which no other set lists.
        SET_MTGOBJECT_FULL_UI.add("mtgobject.map");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.map.bounds");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.map.route");

        // MtgObject.content
        SET_MTGOBJECT_FULL_UI.add("mtgobject.content.desc");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.content.news");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.content.closing_line");
        // validate also checks children_count on its own, before any set.
        SET_MTGOBJECT_FULL_UI.add("mtgobject.content.children_count");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.content.audio_duration");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.content.references");
        // MtgObject.content.playback
        SET_MTGOBJECT_FULL_UI.add("mtgobject.content.playback");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.content.playback.type");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.content.playback.order");
        // MtgObject.contentProvider
        SET_MTGOBJECT_FULL_UI.add("mtgobject.content_provider");


        // A second add of mtgobject.sponsors, already present from above, leaves the set
        // unchanged.
        SET_MTGOBJECT_FULL_UI.add("mtgobject.sponsors");

        // MtgObject.summary
        SET_MTGOBJECT_FULL_UI.add("mtgobject.content.summary");
        // MtgObject.publisher
        SET_MTGOBJECT_FULL_UI.add("publisher.uuid");
        // The publisher root and publisher.title already come from the list set. Of the five
        // publisher adds, title changes nothing and the other four are new.
        SET_MTGOBJECT_FULL_UI.add("publisher.title");
        SET_MTGOBJECT_FULL_UI.add("publisher.content_provider");
        SET_MTGOBJECT_FULL_UI.add("publisher.images");
        SET_MTGOBJECT_FULL_UI.add("publisher.summary");

        // The same seven trigger zone paths are written out again in
        // SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN, SET_FREE_WALKING_UI and
        // SET_FREE_WALKING_PLAYBACK_FULL. A new zone field has to be added to each of these lists
        // separately.
        SET_MTGOBJECT_FULL_UI.add("mtgobject.trigger_zones");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.trigger_zones.type");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.trigger_zones.polygon_corners");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.trigger_zones.circle_radius");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.trigger_zones.circle_altitude");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.trigger_zones.circle_latitude");
        SET_MTGOBJECT_FULL_UI.add("mtgobject.trigger_zones.circle_longitude");

        /**
         * The set of the paths below returns MtgObject for the search result list.
         */
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject");
        // The search set is built from scratch rather than copied, so changes to
        // SET_MTGOBJECT_LIST_UI do not reach it. It adds mtgobject.parent_uuid, which the list set
        // lacks, and it has no review, purchase or publisher paths.
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject.location");
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject.location.number");
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject.location.latitude");
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject.location.longitude");
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject.uuid");
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject.type");
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject.playback_type");
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject.languages");
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject.content");
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject.content.title");
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject.content.language");
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject.content.images");
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject.content_provider");
        SET_MTGOBJECT_SEARCH_UI.add("mtgobject.parent_uuid");
        // MtgObject.media
        SET_MTGOBJECT_SEARCH_UI.add("media");
        SET_MTGOBJECT_SEARCH_UI.add("media.uuid");
        SET_MTGOBJECT_SEARCH_UI.add("media.type");
        SET_MTGOBJECT_SEARCH_UI.add("media.order");

        // MtgObject.contentProvider
        SET_MTGOBJECT_SEARCH_UI.add("content_provider");
        SET_MTGOBJECT_SEARCH_UI.add("content_provider.uuid");

        // quiz
        SET_MTGOBJECT_QUIZ.addAll(SET_MTGOBJECT_UUID_CONTENT_LANGUAGE);
        // Worked count: the 4 paths of SET_MTGOBJECT_UUID_CONTENT_LANGUAGE plus the 8 distinct
        // quiz paths, with none shared, give 12.
        SET_MTGOBJECT_QUIZ.addAll(SET_MTGOBJECT_CONTENT_QUIZ);

        // quest
        SET_MTGOBJECT_QUEST.add("mtgobject");
        // The quest set is also written out path by path. It shares its location and media paths
        // and several content paths with the list set, but it adds mtgobject.content.desc and, at
        // the end, the quiz paths.
        SET_MTGOBJECT_QUEST.add("mtgobject.uuid");
        SET_MTGOBJECT_QUEST.add("mtgobject.type");
        SET_MTGOBJECT_QUEST.add("mtgobject.hidden");
        SET_MTGOBJECT_QUEST.add("mtgobject.content_provider");
        // MtgObject.location
        SET_MTGOBJECT_QUEST.add("mtgobject.location");
        SET_MTGOBJECT_QUEST.add("mtgobject.location.altitude");
        SET_MTGOBJECT_QUEST.add("mtgobject.location.latitude");
        SET_MTGOBJECT_QUEST.add("mtgobject.location.longitude");
        SET_MTGOBJECT_QUEST.add("mtgobject.location.number");
        // MtgObject.contentProvider
        SET_MTGOBJECT_QUEST.add("content_provider");
        SET_MTGOBJECT_QUEST.add("content_provider.uuid");

        SET_MTGOBJECT_QUEST.add("mtgobject.content");
        SET_MTGOBJECT_QUEST.add("mtgobject.content.language");
        SET_MTGOBJECT_QUEST.add("mtgobject.content.title");
        SET_MTGOBJECT_QUEST.add("mtgobject.content.desc");
        SET_MTGOBJECT_QUEST.add("mtgobject.content.images");
        SET_MTGOBJECT_QUEST.add("mtgobject.content.audio");
        SET_MTGOBJECT_QUEST.add("mtgobject.content.video");
        // MtgObject.media
        SET_MTGOBJECT_QUEST.add("media");
        SET_MTGOBJECT_QUEST.add("media.uuid");
        SET_MTGOBJECT_QUEST.add("media.type");
        SET_MTGOBJECT_QUEST.add("media.order");
        SET_MTGOBJECT_QUEST.add("media.duration");
        SET_MTGOBJECT_QUEST.add("media.url");
        // MtgObject.media.title
        SET_MTGOBJECT_QUEST.add("media.title");
        // The quiz paths are merged here, before the outdoor set below copies this set; moved
        // after that copy, they would be missing from it.
        SET_MTGOBJECT_QUEST.addAll(SET_MTGOBJECT_CONTENT_QUIZ);

        // Outdoor playback children start from the finished quest set, so this copy has to come
        // after the quest block. The publisher and reference sets are merged whole.
        // mtgobject.content.references and mtgobject.publisher, which neither of those sets holds,
        // are added one at a time.
        SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN.addAll(SET_MTGOBJECT_QUEST);
        SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN.add("mtgobject.content.references");
        SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN.add("mtgobject.publisher");
        SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN.addAll(SET_PUBLISHER);
        SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN.addAll(SET_MTGOBJECT_REFERENCE);
        SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN.add("mtgobject.trigger_zones");
        SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN.add("mtgobject.status");
        SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN.add("mtgobject.trigger_zones.type");
        SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN.add("mtgobject.trigger_zones.polygon_corners");
        SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN.add("mtgobject.trigger_zones.circle_radius");
        SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN.add("mtgobject.trigger_zones.circle_altitude");
        SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN.add("mtgobject.trigger_zones.circle_latitude");
        SET_MTGOBJECT_OUTDOOR_PLAYBACK_CHILDREN.add("mtgobject.trigger_zones.circle_longitude");

        /**
         * The set of the paths below returns MtgObject data for free walking tour.
         */

        SET_FREE_WALKING_MAP.addAll(SET_MTGOBJECT_UUID);
        // The map set holds the two uuid paths plus location, its latitude and longitude, and
        // geo_distance, 6 paths in all. SET_FREE_WALKING_PLAYBACK_FULL copies it, so it has to be
        // filled first.
        SET_FREE_WALKING_MAP.add("mtgobject.location");
        SET_FREE_WALKING_MAP.add("mtgobject.location.longitude");
        SET_FREE_WALKING_MAP.add("mtgobject.location.latitude");
        SET_FREE_WALKING_MAP.add("mtgobject.geo_distance");

        SET_FREE_WALKING_UI.addAll(SET_MTGOBJECT_UUID_CONTENT_LANGUAGE);
        // The UI set builds on the uuid and content.language paths. validate does not list it, so
        // findNodeByPath is not asked about these paths.
        SET_FREE_WALKING_UI.add("mtgobject.hash");
        SET_FREE_WALKING_UI.add("mtgobject.type");
        SET_FREE_WALKING_UI.add("mtgobject.content_provider");
        SET_FREE_WALKING_UI.add("content_provider.uuid");
        SET_FREE_WALKING_UI.add("mtgobject.content.images");
        SET_FREE_WALKING_UI.add("media");
        SET_FREE_WALKING_UI.add("media.uuid");
        SET_FREE_WALKING_UI.add("media.type");
        SET_FREE_WALKING_UI.add("media.order");
        SET_FREE_WALKING_UI.add("mtgobject.location");
        SET_FREE_WALKING_UI.add("mtgobject.location.latitude");
        SET_FREE_WALKING_UI.add("mtgobject.location.longitude");
        SET_FREE_WALKING_UI.add("mtgobject.location.altitude");
        SET_FREE_WALKING_UI.add("mtgobject.trigger_zones");
        SET_FREE_WALKING_UI.add("mtgobject.trigger_zones.type");
        SET_FREE_WALKING_UI.add("mtgobject.trigger_zones.polygon_corners");
        SET_FREE_WALKING_UI.add("mtgobject.trigger_zones.circle_radius");
        SET_FREE_WALKING_UI.add("mtgobject.trigger_zones.circle_altitude");
        SET_FREE_WALKING_UI.add("mtgobject.trigger_zones.circle_latitude");
        SET_FREE_WALKING_UI.add("mtgobject.trigger_zones.circle_longitude");

        SET_FREE_WALKING_PLAYBACK_SHORT.addAll(SET_MTGOBJECT_UUID);
        // The short playback set ends with the same 6 paths as the map set, added in a different
        // order and filled separately rather than copied.
        SET_FREE_WALKING_PLAYBACK_SHORT.add("mtgobject.geo_distance");
        SET_FREE_WALKING_PLAYBACK_SHORT.add("mtgobject.location");
        SET_FREE_WALKING_PLAYBACK_SHORT.add("mtgobject.location.latitude");
        SET_FREE_WALKING_PLAYBACK_SHORT.add("mtgobject.location.longitude");

        // Worked count: 6 paths copied from the map set, 8 new type, provider and media paths, and
        // altitude (location, latitude and longitude are already present), then 7 trigger zone
        // paths and 4 content paths, make 26.
        SET_FREE_WALKING_PLAYBACK_FULL.addAll(SET_FREE_WALKING_MAP);
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.type");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.content_provider");
        SET_FREE_WALKING_PLAYBACK_FULL.add("content_provider.uuid");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.content.images");
        SET_FREE_WALKING_PLAYBACK_FULL.add("media");
        SET_FREE_WALKING_PLAYBACK_FULL.add("media.uuid");
        SET_FREE_WALKING_PLAYBACK_FULL.add("media.type");
        SET_FREE_WALKING_PLAYBACK_FULL.add("media.order");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.location");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.location.latitude");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.location.longitude");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.location.altitude");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.trigger_zones");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.trigger_zones.type");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.trigger_zones.polygon_corners");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.trigger_zones.circle_radius");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.trigger_zones.circle_altitude");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.trigger_zones.circle_latitude");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.trigger_zones.circle_longitude");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.content");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.content.language");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.content.title");
        SET_FREE_WALKING_PLAYBACK_FULL.add("mtgobject.content.audio");
    }

    /**
     * Ensure that all paths exist in the model.
     * @param model the application content model
     */
    public static void validate(Model1_2 model) {
        // Checks children_count on its own first, then each listed set in turn. The first path
        // that findNodeByPath returns null for ends the whole call with a RuntimeException, so
        // later sets are not checked. Only the sets named here are checked; a new set has to be
        // added to this list to be covered.
        validateOrThrow("mtgobject.content.children_count", model);
        validateOrThrow(SET_MTGOBJECT_UUID, model);
        validateOrThrow(SET_COMPACT_MTGOBJECT_UUID, model);
        validateOrThrow(SET_MTGOBJECT_UUID_CONTENT_LANGUAGE, model);
        validateOrThrow(SET_MTGOBJECT_LIST_UI, model);
        // SET_MTGOBJECT_FULL_UI holds every path of SET_MTGOBJECT_LIST_UI, so those paths are
        // looked up again here. Each lookup is independent and has no side effect in this class.
        validateOrThrow(SET_MTGOBJECT_FULL_UI, model);
        validateOrThrow(SET_MTGOBJECT_UPDATE, model);
        validateOrThrow(SET_MTGOBJECT_ESTIMATE, model);
        validateOrThrow(SET_MTGOBJECT_CONTACTS, model);
        validateOrThrow(SET_MTGOBJECT_SCHEDULE, model);
        validateOrThrow(SET_MTGOBJECT_CONTENT_QUIZ, model);
        validateOrThrow(SET_MTGOBJECT_SEARCH_UI, model);
        validateOrThrow(SET_MTGOBJECT_REFERENCE, model);
        validateOrThrow(SET_MTGOBJECT_REVIEWS, model);
        validateOrThrow(SET_MTGOBJECT_QUIZ, model);
        validateOrThrow(SET_MTGOBJECT_QUEST, model);
    }

    /**
     * Throws only when the lookup returns null. The message carries the failing path so the
     * missing node can be located in the model.
     */
    private static void validateOrThrow(String path, Model1_2 model) {
        if (model.findNodeByPath(path) == null) {
            throw new RuntimeException("Path not found in the model, path=" + path);
        }
    }

    /**
     * Iterates a HashSet, whose order is unspecified, so when several paths are missing, which one
     * is reported is not fixed. An empty set passes without any lookup.
     */
    private static void validateOrThrow(HashSet<String> set, Model1_2 model) {
        for (String path : set) {
            validateOrThrow(path, model);
        }
    }
}
