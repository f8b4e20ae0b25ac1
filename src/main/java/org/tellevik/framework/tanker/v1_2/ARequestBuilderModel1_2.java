/*
 * Builds request entities for the version 1.2 content model: single and batch object lookups,
 * children, parents, product-id lookups, reviews, featured content, cities, countries and media
 * files. Every create method except createImageFromUri follows the same path: choose the
 * authority, ask UrisModel1_2 for the endpoint Uri using mModel's scheme, collect query pairs, an
 * optional extras Bundle and include/exclude path sets, then fill a fresh entity from
 * createEntity. Each append method calls its matching create method, passes the result to
 * appendEntity and returns this so calls can be chained. Most filter keys, such as the language
 * key, come from walking mModel's object tree rather than from literal strings. Bundles and path
 * sets from the caller are written into directly, so callers that reuse them later still see the
 * added flags and paths.
 */
package org.tellevik.framework.tanker.v1_2;

import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.ARequestBuilder;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.base.CacheControl;

/**
 * Declares no fields of its own. Every method reads the inherited mModel and the authority
 * getters, and every entity it builds comes from createEntity, so subclasses control both through
 * the superclass.
 */
public abstract class ARequestBuilderModel1_2
        extends ARequestBuilder {
    /**
     * Looks up the Model1_2 instance from the shared Models registry and hands it to the
     * superclass. Every builder method below then reads the URI scheme and field paths through
     * mModel.
     */
    public ARequestBuilderModel1_2() {
        super(Models.mInstance.getModel(Model1_2.class));
    }

    /**
     * Builds the batch entity with createGetMtgObjectsBatch and queues it through appendEntity.
     * The argument order is kept exactly, so the two boolean include flags must not be swapped by
     * callers.
     */
    public ARequestBuilderModel1_2 appendGetMtgObjectsBatch(
            final Action action,
            final String[] mtgObjectsIds,
            final String[] languages,
            final boolean full,
            final String name,
            final Bundle extra,
            final boolean noCache,
            boolean includeChildrenCount,
            boolean includeAudioDuration,
            final Set<String> includeSet,
            final Set<String> excludeSet) {
        appendEntity(createGetMtgObjectsBatch(action, mtgObjectsIds, languages, full, name, extra, noCache,
                includeChildrenCount, includeAudioDuration, includeSet, excludeSet));
        return this;
    }

    /**
     * Fetches several objects in one request. Objects are chosen by the comma-joined id list sent
     * under the model's uuid path, languages are filtered the same way, and the full flag is
     * always sent. The returned entity is not queued, so callers that need it sent use the append
     * variant or queue it themselves.
     */
    public Request.Entity createGetMtgObjectsBatch(
            final Action action,
            final String[] mtgObjectsIds,
            final String[] languages,
            final boolean full,
            final String name,
            final Bundle extra,
            final boolean noCache,
            boolean includeChildrenCount,
            boolean includeAudioDuration,
            final Set<String> includeSet,
            final Set<String> excludeSet) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        final Uri uri = UrisModel1_2.getMtgObjectsUri(mModel.getScheme(), authority);
        // Null path sets become new empty sets. A non-null set from the caller is passed on as
        // the same object, not copied.
        final Set<String> includePaths = includeSet != null ? includeSet : new HashSet<String>();
        final Set<String> excludePaths = excludeSet != null ? excludeSet : new HashSet<String>();
        List<Pair<String, String>> query = new LinkedList<>();

        // A null id array omits the uuid parameter entirely. An empty array still adds it, because
        // StringUtils.join returns an empty string for it. Ids {"a1","b2"} become "a1,b2".
        if (mtgObjectsIds != null) {
            final String param = StringUtils.join(mtgObjectsIds, ',');
            query.add(new Pair<String, String>(mModel.findObject("mtgobject").findChild("uuid").getPath(), param));
        }

        // The key is the path of the content language child of mtgobject in the model, not a fixed
        // string. For example, languages {"en","no"} are sent as "en,no".
        if (languages != null) {
            final String param = StringUtils.join(languages, ',');
            query.add(new Pair<String, String>(
                    mModel.findObject("mtgobject").findChild("content").findChild("language").getPath(),
                    param));
        }

        // Unlike the two include flags below, full is sent in both states, as "true" or "false".
        query.add(new Pair<String, String>("full", Boolean.toString(full)));

        Bundle extras = extra;
        // When the caller passed a Bundle, the no-cache flag is written into that same object. A
        // new Bundle is created only when extra is null. With noCache false the caller's value,
        // possibly null, is passed through unchanged.
        if (noCache) {
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putBoolean(CacheControl.BUNDLE_FIELD_NO_CACHE, true);
        }


        // These two parameters are added only when their flag is true. A false flag leaves the key
        // out rather than sending "false".
        if (includeChildrenCount) {
            query.add(new Pair<String, String>("include_children_count", Boolean.toString(true)));
        }
        if (includeAudioDuration) {
            query.add(new Pair<String, String>("include_audio_duration", Boolean.toString(true)));
        }

        // Query pairs reach the entity in insertion order: uuid, language, full, then the optional
        // include flags.
        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extras);
        entity.setRequest(action, uri, includePaths, excludePaths, query);
        return entity;
    }

    /**
     * Queues one object lookup built by createGetMtgObject and returns this for chaining.
     */
    public ARequestBuilderModel1_2 appendGetMtgObject(
            final Action action,
            final String mtgObjectId,
            final String[] languages,
            final boolean forPublisherApp,
            final boolean allowBlackListedChildren,
            final boolean allowBlackListedCollections,
            final boolean allowBlackListedReferences,
            boolean includeChildrenCount,
            boolean includeAudioDuration,
            final String name,
            final Bundle extra,
            final boolean noCache,
            final Set<String> includeSet,
            final Set<String> excludeSet) {
        appendEntity(createGetMtgObject(action, mtgObjectId, languages, forPublisherApp,
                allowBlackListedChildren, allowBlackListedCollections, allowBlackListedReferences,
                includeChildrenCount, includeAudioDuration, name, extra, noCache, includeSet, excludeSet));
        return this;
    }

    /**
     * Fetches one object by id, with the id placed in the URI path. Three allow flags control
     * whether the children, collections and references paths are added to the exclude set.
     * forPublisherApp and noCache become Bundle flags, and languages and the two include flags
     * become query pairs.
     */
    public Request.Entity createGetMtgObject(
            final Action action,
            final String mtgObjectId,
            final String[] languages,
            final boolean forPublisherApp,
            final boolean allowBlackListedChildren,
            final boolean allowBlackListedCollections,
            final boolean allowBlackListedReferences,
            boolean includeChildrenCount,
            boolean includeAudioDuration,
            final String name,
            final Bundle extra,
            final boolean noCache,
            final Set<String> includeSet,
            final Set<String> excludeSet) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        final Uri uri = UrisModel1_2.getMtgObjectUri(mModel.getScheme(), authority, mtgObjectId);
        // When the caller supplies excludeSet, the paths added below go into the caller's own
        // set, so they are still there after this method returns.
        final Set<String> includePaths = includeSet != null ? includeSet : new HashSet<String>();
        final Set<String> excludePaths = excludeSet != null ? excludeSet : new HashSet<String>();
        List<Pair<String, String>> query = new LinkedList<>();

        // The outer test admits the block only when at least one of the three flags is false. Each
        // inner test then adds one content path.
        if (!allowBlackListedChildren || !allowBlackListedCollections || !allowBlackListedReferences) {
            // For example, with children disallowed and collections and references allowed, only
            // the content.children path is added to excludePaths.
            if (!allowBlackListedChildren) {
                excludePaths.add(mModel.findObject("mtgobject")
                        .findChild("content").findChild("children")
                        .getPath());
            }

            if (!allowBlackListedCollections) {
                excludePaths.add(mModel.findObject("mtgobject")
                        .findChild("content").findChild("collections")
                        .getPath());
            }

            if (!allowBlackListedReferences) {
                excludePaths.add(mModel.findObject("mtgobject")
                        .findChild("content").findChild("references")
                        .getPath());
            }
        }

        // Uses the same model-derived language key as the batch request. An empty array sends an
        // empty value, and a null array sends nothing.
        if (languages != null) {
            final String param = StringUtils.join(languages, ',');
            query.add(new Pair<String, String>(
                    mModel.findObject("mtgobject").findChild("content").findChild("language").getPath(),
                    param));
        }

        Bundle extras = extra;

        // The publisher check runs before the no-cache check. When extra is null and both flags
        // are true, the Bundle created here is reused below, so both flags end up in one Bundle.
        if (forPublisherApp) {
            if (extras == null) {
                extras = new Bundle();
            }

            extras.putBoolean("publisher", true);
        }

        // extras is null only when the caller gave none and neither flag was set. In that case
        // setExtra receives null.
        if (noCache) {
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putBoolean(CacheControl.BUNDLE_FIELD_NO_CACHE, true);
        }

        if (includeChildrenCount) {
            query.add(new Pair<String, String>("include_children_count", Boolean.toString(true)));
        }
        if (includeAudioDuration) {
            query.add(new Pair<String, String>("include_audio_duration", Boolean.toString(true)));
        }


        // The exclude set handed over here may hold the caller's own paths plus the three
        // blacklist paths. Duplicates are absorbed because it is a Set.
        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extras);
        entity.setRequest(action, uri, includePaths, excludePaths, query);
        return entity;
    }

    /**
     * Queues the single product-id lookup and returns this for chaining.
     */
    public ARequestBuilderModel1_2 appendGetMtgObjectProductId(
            final Action action,
            final String productId,
            final String name,
            final Bundle extra) {
        appendEntity(createGetMtgObjectProductId(action, productId, name, extra));
        return this;
    }

    /**
     * Queues the multi product-id lookup and returns this for chaining.
     */
    public ARequestBuilderModel1_2 appendGetMtgObjectsProductId(
            final Action action,
            final List<String> productIds,
            final String name,
            final Bundle extra) {
        appendEntity(createGetMtgObjectsProductId(action, productIds, name, extra));
        return this;
    }

    /**
     * Product-id lookups always set the no-cache flag, whatever the caller wants. A non-null
     * Bundle passed in receives the flag directly. No path sets and no query parameters are
     * attached.
     */
    public Request.Entity createGetMtgObjectProductId(
            final Action action,
            final String productId,
            final String name,
            final Bundle extra) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        // productId is handed to the URI builder unchecked. The product id selects the object
        // through the URI alone, with no query.
        final Uri uri = UrisModel1_2.getMtgObjectProductIdUri(mModel.getScheme(), authority, productId);
        Bundle extras = extra;

        if (extras == null) {
            extras = new Bundle();
        }
        // After this step extras is never null, so every product-id entity carries a Bundle.
        extras.putBoolean(CacheControl.BUNDLE_FIELD_NO_CACHE, true);

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extras);
        entity.setRequest(action, uri, null, null, null);
        return entity;
    }

    /**
     * Works the same as the single product-id lookup: the no-cache flag is always set, and no
     * path sets or query are attached. The list is handed to getMtgObjectsProductIdsUri
     * unchanged.
     */
    public Request.Entity createGetMtgObjectsProductId(
            final Action action,
            final List<String> productIds,
            final String name,
            final Bundle extra) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        // The list reference is passed on as received, with no null or empty check here.
        final Uri uri = UrisModel1_2.getMtgObjectsProductIdsUri(mModel.getScheme(), authority, productIds);
        Bundle extras = extra;

        if (extras == null) {
            extras = new Bundle();
        }
        extras.putBoolean(CacheControl.BUNDLE_FIELD_NO_CACHE, true);

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extras);
        entity.setRequest(action, uri, null, null, null);
        return entity;
    }

    /**
     * Queues a children listing built by createGetMtgObjectChildren and returns this for chaining.
     */
    public ARequestBuilderModel1_2 appendGetMtgObjectChildren(
            final Action action,
            final String mtgObjectId,
            final String[] languages,
            final boolean forPublisherApp,
            final boolean filterExhibit,
            final boolean filterCollection,
            final boolean filterTouristAttraction,
            final boolean filterStoryNavigation,
            final int limit,
            final int offset,
            final String[] uuidsList,
            final boolean full,
            final Pair<String, String> sort,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {
        appendEntity(createGetMtgObjectChildren(action, mtgObjectId, languages, forPublisherApp, filterExhibit,
                filterCollection, filterTouristAttraction, filterStoryNavigation, limit, offset,
                uuidsList, full, sort, name, extra, includeSet, excludeSet));
        return this;
    }

    /**
     * Lists the children of one object. Up to four type filters are merged into one
     * comma-separated type parameter, then full, languages, an optional caller-supplied sort pair,
     * an optional uuid list, and finally limit and offset are added. Only the publisher flag can
     * touch the Bundle, because this request has no no-cache option.
     */
    public Request.Entity createGetMtgObjectChildren(
            final Action action,
            final String mtgObjectId,
            final String[] languages,
            final boolean forPublisherApp,
            final boolean filterExhibit,
            final boolean filterCollection,
            final boolean filterTouristAttraction,
            final boolean filterStoryNavigation,
            final int limit,
            final int offset,
            final String[] uuidsList,
            final boolean full,
            final Pair<String, String> sort,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        final Uri uri = UrisModel1_2.getMtgObjectChildrenUri(mModel.getScheme(), authority, mtgObjectId);

        Bundle extras = extra;
        // As in the single-object lookup, the caller's Bundle receives the flag directly, and a
        // new one is created only when extra is null.
        if (forPublisherApp) {
            if (extras == null) {
                extras = new Bundle();
            }

            extras.putBoolean("publisher", true);
        }

        List<Pair<String, String>> query = new LinkedList<>();

        // The block runs only if at least one filter is on, so the type value is never empty. For
        // example, collection and story navigation on gives "collection,story_navigation".
        if (filterExhibit || filterCollection || filterTouristAttraction || filterStoryNavigation) {
            StringBuilder builder = new StringBuilder();

            if (filterExhibit) {
                builder.append("exhibit");
            }

            if (filterCollection) {
                // A comma is written only when something is already in the builder. This keeps a
                // leading comma out when earlier filters are off.
                if (builder.length() > 0) {
                    builder.append(',');
                }

                builder.append("collection");
            }

            if (filterTouristAttraction) {
                if (builder.length() > 0) {
                    builder.append(',');
                }

                builder.append("tourist_attraction");
            }

            if (filterStoryNavigation) {
                if (builder.length() > 0) {
                    builder.append(',');
                }

                builder.append("story_navigation");
            }

            // The type values always appear in the fixed order exhibit, collection,
            // tourist_attraction, story_navigation, whatever order the caller thinks of them in.
            query.add(new Pair<String, String>(mModel.findObject("mtgobject")
                    .findChild("type").getPath(), builder.toString()));
        }

        // full is always sent, as "true" or "false".
        query.add(new Pair<String, String>("full", Boolean.toString(full)));

        if (languages != null) {
            final String param = StringUtils.join(languages, ',');
            query.add(new Pair<String, String>(
                    mModel.findObject("mtgobject").findChild("content").findChild("language").getPath(),
                    param));
        }

        // The sort pair is added as given, so the caller chooses both its key and its value.
        if (sort != null) {
            query.add(sort);
        }

        // Uses the literal key uuids_list rather than a model path. Ids {"a","b"} become "a,b".
        if (uuidsList != null) {
            final String param = StringUtils.join(uuidsList, ',');
            query.add(new Pair<String, String>("uuids_list", param));
        }

        // Limit and offset are passed unchanged to addLimitAndOffsetParams after all other pairs,
        // so they come last in the query.
        addLimitAndOffsetParams(query, limit, offset);

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extras);
        // Here the path sets are passed exactly as received and may be null, unlike the
        // single-object and batch requests, which replace null with empty sets.
        entity.setRequest(action, uri, includeSet, excludeSet, query);
        return entity;
    }

    /**
     * Queues a parents listing built by createGetMtgObjectParents and returns this for chaining.
     */
    public ARequestBuilderModel1_2 appendGetMtgObjectParents(
            final Action action,
            final String mtgObjectId,
            final String[] languages,
            final int limit,
            final int offset,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {
        appendEntity(createGetMtgObjectParents(action, mtgObjectId, languages, limit, offset, name, extra,
                includeSet, excludeSet));
        return this;
    }

    /**
     * Lists the parents of one object with language, limit and offset. Extras and path sets are
     * passed through untouched, possibly null.
     */
    public Request.Entity createGetMtgObjectParents(
            final Action action,
            final String mtgObjectId,
            final String[] languages,
            final int limit,
            final int offset,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        final Uri uri = UrisModel1_2.getMtgObjectParentsUri(mModel.getScheme(), authority, mtgObjectId);

        List<Pair<String, String>> query = new LinkedList<>();

        if (languages != null) {
            final String param = StringUtils.join(languages, ',');
            // This key is a fixed string, while the other requests read the language path from
            // mModel. A change to the model's language path would therefore not reach this
            // request.
            query.add(new Pair<String, String>("mtgobject.content.language", param));
        }

        addLimitAndOffsetParams(query, limit, offset);

        Request.Entity entity = createEntity();
        entity.setName(name);
        // No publisher or no-cache handling is done here, so the caller's Bundle is neither
        // created nor modified.
        entity.setExtra(extra);
        entity.setRequest(action, uri, includeSet, excludeSet, query);
        return entity;
    }

    /**
     * Requests the children count for a publisher id, which goes into the URI. Languages use the
     * model-derived key, and extras and path sets are passed through as received. No flags are
     * added to the Bundle.
     */
    public Request.Entity createPublisherChildrenCount(
            final Action action,
            final String publisherId,
            final String[] languages,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        final Uri uri = UrisModel1_2.getPublisherChildrenCountUri(mModel.getScheme(), authority,
                publisherId);

        List<Pair<String, String>> query = new LinkedList<>();

        if (languages != null) {
            final String param = StringUtils.join(languages, ',');
            query.add(new Pair<String, String>(
                    mModel.findObject("mtgobject").findChild("content").findChild("language").getPath(),
                    param));
        }

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extra);
        entity.setRequest(action, uri, includeSet, excludeSet, query);
        return entity;
    }

    /**
     * Appends a review listing. A null objectUri causes an IllegalArgumentException when the
     * entity is built.
     */
    public ARequestBuilderModel1_2 appendReviews(
            final Action action,
            final String objectUri,
            final int limit,
            final int offset,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {
        appendEntity(createReviews(action, objectUri, limit, offset, name, extra, includeSet, excludeSet));
        return this;
    }

    /**
     * Lists the reviews of one object. The object is identified by the uri query parameter, and
     * limit and offset are added after it.
     */
    public Request.Entity createReviews(
            final Action action,
            final String objectUri,
            final int limit,
            final int offset,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        // The same endpoint as createReview. The two requests differ only in their query, path
        // sets and body.
        final Uri uri = UrisModel1_2.getReviewsUri(mModel.getScheme(), authority);

        List<Pair<String, String>> query = new LinkedList<>();

        // The check runs before any entity is created, so a null objectUri produces no entity at
        // all.
        if (objectUri == null) {
            throw new IllegalArgumentException("Object URI has to be specified");
        }
        query.add(new Pair<String, String>("uri", objectUri));

        // Runs after the uri pair is added, so the query order is uri, then limit and offset.
        addLimitAndOffsetParams(query, limit, offset);

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extra);
        entity.setRequest(action, uri, includeSet, excludeSet, query);
        return entity;
    }

    public ARequestBuilderModel1_2 appendReview(
            final Action action,
            final String objectUri,
            final String userHash,
            final int rating,
            final String reviewText,
            final String reviewerName,
            final String name,
            final Bundle extra) throws UnsupportedEncodingException {
        appendEntity(createReview(action, objectUri, userHash, rating, reviewText, reviewerName, name, extra));
        return this;
    }

    /**
     * Submits a review as a JSON body to the reviews endpoint. Unlike createReviews, this method
     * does not check objectUri for null.
     */
    public Request.Entity createReview(
            final Action action,
            final String objectUri,
            final String userHash,
            final int rating,
            final String reviewText,
            final String reviewerName,
            final String name,
            final Bundle extra) throws UnsupportedEncodingException {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        final Uri uri = UrisModel1_2.getReviewsUri(mModel.getScheme(), authority);

        List<Pair<String, String>> query = new LinkedList<>();
        // A null objectUri still creates the pair, with a null value.
        query.add(new Pair<String, String>("uri", objectUri));

        // hash, rating and reviewer_name are added on every call, and rating is stored as a JSON
        // number. A rating of 4 appears as "rating":4.
        JsonObject json = new JsonObject();
        json.addProperty("hash", userHash);
        json.addProperty("rating", rating);
        json.addProperty("reviewer_name", reviewerName);
        // When the text is null the review key is left out of the body entirely.
        if (reviewText != null) {
            json.addProperty("review", reviewText);
        }

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extra);
        // This request is always sent without path sets.
        entity.setRequest(action, uri, null, null, query);
        // The body is set after setRequest, as a serialized JSON string.
        entity.setBody(json.toString());
        return entity;
    }

    /**
     * Queues a featured-content request built by createFeatured and returns this for chaining.
     */
    public ARequestBuilderModel1_2 appendFeatured(
            final Action action,
            final String[] languages,
            final Location location,
            final String name) {
        appendEntity(createFeatured(action, languages, location, name));
        return this;
    }

    /**
     * Requests featured content, with optional languages and location. No extras and no path sets
     * are ever set on this entity.
     */
    public Request.Entity createFeatured(
            final Action action,
            final String[] languages,
            final Location location,
            final String name) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        final Uri uri = UrisModel1_2.getFeaturedUri(mModel.getScheme(), authority);

        List<Pair<String, String>> query = new LinkedList<>();

        if (languages != null) {
            final String param = StringUtils.join(languages, ',');
            // The language key comes from the model's featured object, not from mtgobject as in
            // the other requests.
            query.add(new Pair<String, String>(mModel.findObject("featured").findChild("language").getPath(), param));
        }

        if (location != null) {
            // Using fixed formatting to prevent locale-dependent formatting to use the comma locale separator.
            String latitude = String.format(Locale.US, "%f", location.getLatitude());
            String longitude = String.format(Locale.US, "%f", location.getLongitude());
            query.add(new Pair<String, String>("lat_lon", String.format("%s,%s", latitude, longitude)));
        }

        Request.Entity entity = createEntity();
        entity.setName(name);
        // setExtra is never called on this entity, so it carries whatever createEntity gives it.
        entity.setRequest(action, uri, null, null, query);
        return entity;
    }

    /**
     * Queues a city lookup built by createGetCity and returns this for chaining.
     */
    public ARequestBuilderModel1_2 appendGetCity(
            final Action action,
            final String cityId,
            final String[] languages,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {
        appendEntity(createGetCity(action, cityId, languages, name, extra, includeSet, excludeSet));
        return this;
    }

    /**
     * Fetches one city. Null path sets are replaced with empty sets, and non-null ones are passed
     * on as the caller's own objects.
     */
    public Request.Entity createGetCity(
            final Action action,
            final String cityId,
            final String[] languages,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        final Uri uri = UrisModel1_2.getCityUri(mModel.getScheme(), authority, cityId);

        final Set<String> includePaths = includeSet != null ? includeSet : new HashSet<String>();
        final Set<String> excludePaths = excludeSet != null ? excludeSet : new HashSet<String>();

        List<Pair<String, String>> query = new LinkedList<>();

        // Cities are filtered by the mtgobject content language path, the same key used for object
        // requests.
        if (languages != null) {
            final String param = StringUtils.join(languages, ',');
            query.add(new Pair<String, String>(
                    mModel.findObject("mtgobject").findChild("content").findChild("language").getPath(),
                    param));
        }

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extra);
        entity.setRequest(action, uri, includePaths, excludePaths, query);
        return entity;
    }

    /**
     * Queues a country lookup built by createGetCountry and returns this for chaining.
     */
    public ARequestBuilderModel1_2 appendGetCountry(
            final Action action,
            final String countryId,
            final String[] languages,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {
        appendEntity(createGetCountry(action, countryId, languages, name, extra, includeSet, excludeSet));
        return this;
    }

    /**
     * Fetches one country. Path set handling is the same as in createGetCity.
     */
    public Request.Entity createGetCountry(
            final Action action,
            final String countryId,
            final String[] languages,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        final Uri uri = UrisModel1_2.getCountryUri(mModel.getScheme(), authority, countryId);

        final Set<String> includePaths = includeSet != null ? includeSet : new HashSet<String>();
        final Set<String> excludePaths = excludeSet != null ? excludeSet : new HashSet<String>();

        List<Pair<String, String>> query = new LinkedList<>();

        // This is the same language key as the city and object requests. A null array adds no
        // pair.
        if (languages != null) {
            final String param = StringUtils.join(languages, ',');
            query.add(new Pair<String, String>(
                    mModel.findObject("mtgobject").findChild("content").findChild("language").getPath(),
                    param));
        }

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extra);
        entity.setRequest(action, uri, includePaths, excludePaths, query);
        return entity;
    }

    /**
     * Fetches a featured image by url. The crop width and height are passed to getFeaturedImageUri
     * to become part of the URI, so the entity gets a null query. noCache follows the usual rule:
     * the caller's Bundle is written into when present.
     */
    public Request.Entity createFeaturedImage(
            final Action action,
            final String url,
            final int cropWidth,
            final int cropHeight,
            final boolean noCache,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        final Uri uri = UrisModel1_2.getFeaturedImageUri(mModel.getScheme(),
                authority, url, cropWidth, cropHeight);
        Bundle extras = extra;

        if (noCache) {
            if (extras == null) {
                extras = new Bundle();
            }

            extras.putBoolean(CacheControl.BUNDLE_FIELD_NO_CACHE, true);
        }

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extras);
        entity.setRequest(action, uri, includeSet, excludeSet, null);
        return entity;
    }

    /**
     * Fetches an image file for the given gpId, with cropping, compression ratio and image type
     * all passed to the URI builder. The noCache flag goes into the Bundle as in the other media
     * requests, and the query stays null.
     */
    public Request.Entity createImage(
            final Action action,
            final String gpId,
            final String imageFileName,
            final int cropWidth,
            final int cropHeight,
            final int compressionRatio,
            final boolean allowUpscaling,
            final String imageType,
            final boolean noCache,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        // The last argument is the negation of allowUpscaling. Passing allowUpscaling true hands
        // false to getImageUri.
        final Uri uri = UrisModel1_2.getImageUri(mModel.getScheme(), authority, gpId,
                imageFileName, cropWidth, cropHeight, compressionRatio, imageType,
                !allowUpscaling);
        Bundle extras = extra;

        if (noCache) {
            if (extras == null) {
                extras = new Bundle();
            }

            extras.putBoolean(CacheControl.BUNDLE_FIELD_NO_CACHE, true);
        }

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extras);
        entity.setRequest(action, uri, includeSet, excludeSet, null);
        return entity;
    }

    /**
     * Fetches an audio file for the given gpId. The URI alone names the file, and the query is
     * null. noCache writes the flag into the caller's Bundle, or into a new one when extra is
     * null.
     */
    public Request.Entity createAudio(
            final Action action,
            final String gpId,
            final String audioFileName,
            final boolean noCache,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        final Uri uri = UrisModel1_2.getAudioUri(mModel.getScheme(), authority, gpId, audioFileName);
        Bundle extras = extra;

        if (noCache) {
            if (extras == null) {
                extras = new Bundle();
            }

            extras.putBoolean(CacheControl.BUNDLE_FIELD_NO_CACHE, true);
        }

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extras);
        entity.setRequest(action, uri, includeSet, excludeSet, null);
        return entity;
    }

    /**
     * Fetches a video file by gpId and file name. It works the same as createAudio: the URI
     * carries the file, the query is null, and the usual no-cache Bundle rule applies.
     */
    public Request.Entity createVideo(
            final Action action,
            final String gpId,
            final String videoFileName,
            final boolean noCache,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        final Uri uri = UrisModel1_2.getVideoUri(mModel.getScheme(), authority, gpId, videoFileName);
        Bundle extras = extra;

        if (noCache) {
            if (extras == null) {
                extras = new Bundle();
            }

            extras.putBoolean(CacheControl.BUNDLE_FIELD_NO_CACHE, true);
        }

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extras);
        entity.setRequest(action, uri, includeSet, excludeSet, null);
        return entity;
    }

    /**
     * Fetches the map for a gpId, with no file name. Otherwise it follows the same URI-only,
     * null-query and no-cache pattern as the other media requests.
     */
    public Request.Entity createMap(
            final Action action,
            final String gpId,
            final boolean noCache,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {

        // If override was provided for this request use it instead of default authority
        String authority = getAuthority();
        if (authority == null) authority = getCurrentAuthority();

        final Uri uri = UrisModel1_2.getMapUri(mModel.getScheme(), authority, gpId);
        Bundle extras = extra;

        if (noCache) {
            if (extras == null) {
                extras = new Bundle();
            }

            extras.putBoolean(CacheControl.BUNDLE_FIELD_NO_CACHE, true);
        }

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extras);
        entity.setRequest(action, uri, includeSet, excludeSet, null);
        return entity;
    }

    /**
     * Skips both authority lookup and UrisModel1_2. The caller's Uri is used as is, and the crop
     * size is added as query pairs.
     */
    public Request.Entity createImageFromUri(
            final Action action,
            final Uri imageUri,
            final int cropWidth,
            final int cropHeight,
            final String name,
            final Bundle extra,
            final Set<String> includeSet,
            final Set<String> excludeSet) {
        LinkedList<Pair<String, String>> query = new LinkedList<>();
        // The sizes are sent as decimal strings. A width of 320 gives "320", and a negative value
        // keeps its minus sign.
        query.add(new Pair<String, String>("width", String.valueOf(cropWidth)));
        query.add(new Pair<String, String>("height", String.valueOf(cropHeight)));
        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extra);
        entity.setRequest(action, imageUri, includeSet, excludeSet, query);
        return entity;
    }

}
