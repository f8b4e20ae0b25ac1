/*
 * Stand-in for the content API 1.8 (see StubServers): search, objects, children, parents, cities, countries,
 * product ids, featured items and reviews, answered from the data set (ContentData) and the request.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Every call needs an X-IZI-API-KEY (else 401); an Accept header naming another API version than 1.8 gets 410; an
 * unknown uuid gets 404.
 */
public class ContentApi implements StubServers.Api {
    static final String VERSION = "1.8";
    final ContentData data;

    ContentApi(ContentData data) {
        this.data = data;
    }

    /**
     * A user's story once processed (PrivateApi): a published tourist attraction of the user's publisher, in the story's
     * language, with the media the story names (each by the last segment of its uploaded URL); null takes it off.
     */
    public void publishStory(String uuid, JsonObject story, JsonObject contentProvider) {
        synchronized (data) {
            if (story == null) {
                data.objects.remove(uuid);
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("uuid", uuid);
            o.addProperty("type", "tourist_attraction");
            o.addProperty("status", "published");
            o.addProperty("publisher", ContentData.str(contentProvider, "publisher_uuid"));
            JsonObject cp = new JsonObject();
            cp.addProperty("uuid", ContentData.str(contentProvider, "content_provider_uuid"));
            cp.addProperty("name", ContentData.str(contentProvider, "title"));
            o.add("content_provider", cp);
            o.add("location", story.get("location"));
            JsonObject content = new JsonObject();
            for (String field : new String[]{"language", "title", "desc"}) content.add(field, story.get(field));
            JsonArray images = new JsonArray();
            if (story.has("images")) {
                for (JsonElement image : story.getAsJsonArray("images")) images.add(media(image.getAsJsonObject()));
            }
            content.add("images", images);
            JsonArray audio = new JsonArray();
            if (story.has("audio") && story.get("audio").isJsonObject()) audio.add(media(story.getAsJsonObject("audio")));
            content.add("audio", audio);
            JsonArray contents = new JsonArray();
            contents.add(content);
            o.add("content", contents);
            data.objects.put(uuid, o);
        }
    }

    private static JsonObject media(JsonObject in) {
        String url = ContentData.str(in, "url");
        JsonObject m = new JsonObject();
        m.addProperty("uuid", url == null ? ContentData.str(in, "file_name") : url.substring(url.lastIndexOf('/') + 1));
        m.addProperty("type", "story");
        m.addProperty("order", in.has("order") ? in.get("order").getAsInt() : 1);
        return m;
    }

    void reset() throws IOException {
        data.load();
    }

    /** The reviews an object has now, posted ones included. */
    public List<JsonObject> reviews(String uuid) {
        synchronized (data) {
            return new ArrayList<>(data.reviews.getOrDefault(uuid, List.of()));
        }
    }

    @Override
    public void serve(Call call) throws IOException {
        String key = call.header("X-IZI-API-KEY");
        if (key == null || key.isEmpty()) throw new Call.Refusal(401, "X-IZI-API-KEY is missing");
        String accept = call.header("Accept");
        if (accept != null && accept.contains("izi-api-v") && !accept.contains("izi-api-v" + VERSION + "+json")) {
            throw new Call.Refusal(410, "API version not served: " + accept);
        }
        String[] p = call.path;
        synchronized (data) {
            if (call.method.equals("POST") && p.length == 3 && p[0].equals("mtgobjects") && p[2].equals("reviews")) {
                postReview(call, p[1]);
            } else if (!call.method.equals("GET") && !call.method.equals("HEAD")) {
                throw new Call.Refusal(405, call.method + " not allowed");
            } else if (match(p, "mtg", "objects", "search")) {
                call.json(200, search(call));
            } else if (match(p, "mtgobjects", "search", "paid")) {
                call.json(200, searchPaid(call));
            } else if (match(p, "mtgobjects", "ip")) {
                JsonArray a = new JsonArray();
                a.add(data.full(data.get(data.defaultRegion), langs(call), options(call)));
                call.json(200, a);
            } else if (p.length == 3 && p[0].equals("mtgobjects") && p[1].equals("batch")) {
                call.json(200, batch(call, p[2]));
            } else if (p.length == 4 && p[0].equals("mtgobjects") && p[1].equals("batch") && p[3].equals("product_id")) {
                JsonArray a = new JsonArray();
                for (String uuid : p[2].split(",")) {
                    JsonObject o = data.get(uuid);
                    if (o != null && o.has("product_id")) a.add(productId(o));
                }
                call.json(200, a);
            } else if (p.length == 3 && p[0].equals("mtgobjects") && p[2].equals("product_id")) {
                JsonObject o = find(p[1]);
                if (!o.has("product_id")) throw new Call.Refusal(404, "free object: no product id");
                call.json(200, productId(o));
            } else if (p.length == 4 && p[0].equals("mtgobjects") && p[2].equals("children") && p[3].equals("android")) {
                call.json(200, children(call, find(p[1]), true));
            } else if (p.length == 3 && p[0].equals("mtgobjects") && p[2].equals("parents")) {
                call.json(200, page(call, list(call, data.parents(find(p[1])))));
            } else if (p.length == 3 && p[0].equals("mtgobjects") && p[2].equals("reviews")) {
                getReviews(call, find(p[1]));
            } else if (p.length == 2 && p[0].equals("mtgobjects")) {
                call.json(200, one(call, find(p[1]), null));
            } else if (p.length == 3 && p[0].equals("mtg") && p[1].equals("publishers")) {
                call.json(200, one(call, find(p[2]), "publisher"));
            } else if (p.length == 4 && p[0].equals("mtg") && p[1].equals("publishers") && p[3].equals("children")) {
                call.json(200, children(call, typed(p[2], "publisher"), false));
            } else if (p.length == 5 && p[0].equals("mtg") && p[1].equals("publishers") && p[3].equals("children") && p[4].equals("count")) {
                JsonObject publisher = typed(p[2], "publisher");
                call.text(200, Integer.toString(filterLangs(data.children(publisher), langs(call)).size()));
            } else if (p.length == 2 && p[0].equals("cities")) {
                call.json(200, one(call, find(p[1]), "city"));
            } else if (p.length == 2 && p[0].equals("countries")) {
                call.json(200, one(call, find(p[1]), "country"));
            } else if (match(p, "featured", "mobile")) {
                call.json(200, featured(call));
            } else {
                throw new Call.Refusal(404, "no such endpoint");
            }
        }
    }

    private static boolean match(String[] path, String... expected) {
        return Arrays.equals(path, expected);
    }

    private JsonObject find(String uuid) {
        JsonObject o = data.get(uuid);
        if (o == null) throw new Call.Refusal(404, "unknown uuid " + uuid);
        return o;
    }

    private JsonObject typed(String uuid, String type) {
        JsonObject o = find(uuid);
        if (!type.equals(ContentData.type(o))) throw new Call.Refusal(404, uuid + " is no " + type);
        return o;
    }

    /** languages[] (or one comma list in "languages", as featured sends it). */
    private static List<String> langs(Call call) {
        List<String> langs = new ArrayList<>(call.params("languages[]"));
        if (call.param("languages") != null) langs.addAll(Arrays.asList(call.param("languages").split(",")));
        langs.removeIf(String::isEmpty);
        return langs;
    }

    private static double[] point(Call call, String name) {
        String v = call.param(name);
        if (v == null) return null;
        String[] parts = v.split(",");
        try {
            return Arrays.stream(parts).mapToDouble(Double::parseDouble).toArray();
        } catch (NumberFormatException e) {
            throw new Call.Refusal(400, "bad " + name + ": " + v);
        }
    }

    private ContentData.Options options(Call call) {
        ContentData.Options opt = new ContentData.Options(langs(call));
        opt.includes = call.params("includes[]");
        opt.except = call.params("except[]");
        opt.isShort = "short".equals(call.param("form"));
        opt.location = opt.includes.contains("location");
        opt.childrenCount = "true".equals(call.param("children_count_in_full_form"));
        opt.audioDuration = "true".equals(call.param("audio_duration"));
        if (opt.includes.contains("geo_distance")) opt.geoFrom = point(call, "lat_lon");
        return opt;
    }

    /** An object in the form asked for, compact unless form=full. */
    private JsonObject shape(Call call, JsonObject o, ContentData.Options opt) {
        return "full".equals(call.param("form")) ? data.full(o, opt.langs, opt) : data.compact(o, opt.langs, opt);
    }

    private JsonArray list(Call call, List<JsonObject> objects) {
        ContentData.Options opt = options(call);
        JsonArray a = new JsonArray();
        for (JsonObject o : filterLangs(objects, opt.langs)) a.add(shape(call, o, opt));
        return a;
    }

    private static List<JsonObject> filterLangs(List<JsonObject> objects, List<String> langs) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : objects) {
            if (ContentData.contentIn(o, langs) != null) list.add(o);
        }
        return list;
    }

    /** offset and limit applied to a list; no limit keeps the rest. */
    private static JsonArray page(Call call, JsonArray all) {
        int offset = Math.max(0, call.intParam("offset", 0));
        int limit = call.intParam("limit", Integer.MAX_VALUE);
        JsonArray a = new JsonArray();
        for (int i = offset; i < all.size() && a.size() < limit; i++) a.add(all.get(i));
        return a;
    }

    /** An object, a publisher, a city or a country: [mtgobject], full, with the includes asked for. */
    private JsonArray one(Call call, JsonObject o, String type) {
        if (type != null && !type.equals(ContentData.type(o))) throw new Call.Refusal(404, "no " + type + " " + o.get("uuid").getAsString());
        ContentData.Options opt = options(call);
        if (ContentData.contentIn(o, opt.langs) == null) throw new Call.Refusal(404, "not in languages " + opt.langs);
        JsonArray a = new JsonArray();
        a.add(data.full(o, opt.langs, opt));
        return a;
    }

    private JsonArray batch(Call call, String uuids) {
        List<JsonObject> found = new ArrayList<>();
        for (String uuid : uuids.split(",")) {
            if (data.get(uuid) != null) found.add(data.get(uuid));
        }
        if (found.isEmpty()) throw new Call.Refusal(404, "unknown uuids " + uuids);
        return list(call, found);
    }

    private static JsonObject productId(JsonObject o) {
        JsonObject r = new JsonObject();
        r.add("uuid", o.get("uuid"));
        r.add("product_id", o.get("product_id"));
        return r;
    }

    /**
     * Children of an object (paged {data, metadata, paging}) or of a publisher (a plain list). type[] picks among an
     * object's children (a museum's collections or exhibits); a publisher's children are its guides, listed whatever
     * type[] the app sends with them.
     */
    private JsonElement children(Call call, JsonObject parent, boolean paged) {
        List<String> types = call.params("type[]");
        List<JsonObject> children = new ArrayList<>();
        for (JsonObject child : data.children(parent)) {
            if (!paged || types.isEmpty() || types.contains(ContentData.type(child))) children.add(child);
        }
        if ("number".equals(call.param("sort_exhibits"))) children.sort(Comparator.comparingInt(ContentApi::number));
        JsonArray all = list(call, children);
        if (!paged) return page(call, all);
        return paged(call, page(call, all), all.size(), new JsonObject());
    }

    private static int number(JsonObject o) {
        JsonObject location = o.getAsJsonObject("location");
        String number = location == null ? null : ContentData.str(location, "number");
        try {
            return number == null ? Integer.MAX_VALUE : Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static JsonObject paged(Call call, JsonArray page, int total, JsonObject metadata) {
        JsonObject r = new JsonObject();
        r.add("data", page);
        metadata.addProperty("total_count", total);
        r.add("metadata", metadata);
        JsonObject paging = new JsonObject();
        paging.addProperty("total_count", total);
        paging.addProperty("offset", Math.max(0, call.intParam("offset", 0)));
        paging.addProperty("limit", call.intParam("limit", total));
        r.add("paging", paging);
        return r;
    }

    private JsonArray search(Call call) {
        List<String> langs = langs(call);
        List<String> types = call.params("type[]");
        List<String> costs = call.params("cost[]");
        List<String> productIds = call.params("product_ids[]");
        List<String> publishers = call.params("publishers[]");
        String region = call.param("region");
        String categories = call.param("tours_categories");
        String query = call.param("query") == null ? null : call.param("query").toLowerCase(Locale.ROOT);
        double ratingMin = call.param("rating_min") == null ? 0 : Double.parseDouble(call.param("rating_min"));
        double[] at = point(call, "lat_lon"), exAt = point(call, "ex_lat_lon"), bbox = point(call, "bbox");
        double radius = call.param("radius") == null ? -1 : Double.parseDouble(call.param("radius"));
        double exRadius = call.param("ex_radius") == null ? 0 : Double.parseDouble(call.param("ex_radius"));
        boolean fwm = "true".equals(call.param("fwm"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : data.objects.values()) {
            String type = ContentData.type(o);
            boolean quest = "quest".equals(ContentData.playbackType(o));
            double[] ll = ContentData.latLon(o);
            JsonObject location = o.getAsJsonObject("location");
            JsonObject content = ContentData.contentIn(o, langs);
            if (content == null || o.has("hidden") && o.get("hidden").getAsBoolean()) continue;
            if (!types.isEmpty() && !(types.contains(type) || "tour".equals(type)
                    && types.contains(quest ? "tour_quest" : "tour_random"))) continue;
            if (categories != null && "tour".equals(type) && !Arrays.asList(categories.split(",")).contains(ContentData.str(o, "category"))) continue;
            if (!costs.isEmpty() && !costs.contains(ContentData.isPaid(o) ? "paid" : "free")) continue;
            if (!productIds.isEmpty() && !productIds.contains(ContentData.str(o, "product_id"))) continue;
            if (!publishers.isEmpty() && !publishers.contains(ContentData.str(o, "publisher"))) continue;
            if (region != null && !(region.equals(ContentData.str(location, "city_uuid"))
                    || region.equals(ContentData.str(location, "country_uuid")))) continue;
            if (ratingMin > 0 && data.rating(o.get("uuid").getAsString()).get("rating_average").getAsDouble() < ratingMin) continue;
            if (fwm && (o.has("parent_uuid") || ll == null || !content.has("audio"))) continue;
            if (radius >= 0 && at != null && (ll == null || ContentData.distance(at, ll) > radius)) continue;
            if (exAt != null && ll != null && ContentData.distance(exAt, ll) <= exRadius) continue;
            if (bbox != null && (ll == null || ll[0] > Math.max(bbox[0], bbox[2]) || ll[0] < Math.min(bbox[0], bbox[2])
                    || ll[1] < Math.min(bbox[1], bbox[3]) || ll[1] > Math.max(bbox[1], bbox[3]))) continue;
            if (query != null && !(text(content, "title").contains(query) || text(content, "summary").contains(query))) continue;
            found.add(o);
        }
        sort(call, found, at);
        ContentData.Options opt = options(call);
        JsonArray all = new JsonArray();
        for (JsonObject o : found) all.add(shape(call, o, opt));
        return page(call, all);
    }

    private static String text(JsonObject content, String field) {
        String s = ContentData.str(content, field);
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /** sort_by title, rating or popularity (number of ratings), ":desc" reversing; by distance from lat_lon otherwise. */
    private void sort(Call call, List<JsonObject> found, double[] at) {
        String sortBy = call.param("sort_by");
        List<String> langs = langs(call);
        Comparator<JsonObject> order = null;
        if (sortBy != null) {
            String[] s = sortBy.split(":");
            switch (s[0]) {
                case "title":
                    order = Comparator.comparing(o -> text(ContentData.contentIn(o, langs), "title"));
                    break;
                case "rating":
                    order = Comparator.comparingDouble(o -> data.rating(o.get("uuid").getAsString()).get("rating_average").getAsDouble());
                    break;
                case "popularity":
                    order = Comparator.comparingInt(o -> data.rating(o.get("uuid").getAsString()).get("ratings_count").getAsInt());
                    break;
                default:
                    throw new Call.Refusal(400, "bad sort_by: " + sortBy);
            }
            if (s.length > 1 && s[1].equals("desc")) order = order.reversed();
        } else if (at != null) {
            order = Comparator.comparingDouble(o -> ContentData.latLon(o) == null ? Double.MAX_VALUE : ContentData.distance(at, ContentData.latLon(o)));
        }
        if (order != null) found.sort(order);
    }

    private JsonArray searchPaid(Call call) {
        List<String> productIds = call.params("product_ids[]");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : data.objects.values()) {
            if (productIds.contains(ContentData.str(o, "product_id"))) found.add(o);
        }
        return list(call, found);
    }

    /** Featured items: the featured objects in the first asked language they have, nearest first when lat_lon is given. */
    private JsonArray featured(Call call) {
        List<String> langs = langs(call);
        double[] at = point(call, "lat_lon");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject f : data.featured) {
            JsonObject o = data.get(f.get("uuid").getAsString());
            JsonObject content = ContentData.contentIn(o, langs);
            if (content == null) continue;
            JsonObject item = new JsonObject();
            item.add("uuid", o.get("uuid"));
            item.add("type", o.get("type"));
            if (o.has("category")) item.add("category", o.get("category"));
            item.add("language", content.get("language"));
            item.add("title", content.get("title"));
            JsonObject city = data.get(ContentData.str(o.getAsJsonObject("location"), "city_uuid"));
            JsonObject cityContent = city == null ? null : ContentData.contentIn(city, List.of(content.get("language").getAsString()));
            item.add("sub_title", cityContent != null ? cityContent.get("title") : content.get("summary"));
            JsonObject image = new JsonObject();
            image.add("uuid", f.get("image"));
            JsonArray images = new JsonArray();
            images.add(image);
            item.add("images", images);
            items.add(item);
        }
        if (at != null) {
            items.sort(Comparator.comparingDouble(i -> ContentData.distance(at, ContentData.latLon(data.get(i.get("uuid").getAsString())))));
        }
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    /** Reviews of an object, newest first, in the language of "lang" if given, paged, the rating as metadata. */
    private void getReviews(Call call, JsonObject o) throws IOException {
        String uuid = o.get("uuid").getAsString();
        String lang = call.param("lang");
        List<JsonObject> list = new ArrayList<>(data.reviews.getOrDefault(uuid, List.of()));
        list.removeIf(r -> lang != null && !lang.equals(ContentData.str(r, "language")));
        list.sort(Comparator.comparing((JsonObject r) -> ContentData.str(r, "date")).reversed());
        JsonArray all = new JsonArray();
        list.forEach(r -> all.add(r.deepCopy()));
        call.json(200, paged(call, page(call, all), all.size(), data.rating(uuid)));
    }

    /**
     * Stores a review {hash, rating, reviewer_name, review}; a second review with the same hash replaces the first.
     * Answers {data: [review], metadata: rating}.
     */
    private void postReview(Call call, String uuid) throws IOException {
        find(uuid);
        JsonElement body = call.jsonBody();
        if (!body.isJsonObject() || !body.getAsJsonObject().has("rating")) throw new Call.Refusal(400, "a review needs a rating");
        JsonObject in = body.getAsJsonObject();
        int rating;
        try {
            rating = in.get("rating").getAsInt();
        } catch (RuntimeException e) {
            throw new Call.Refusal(400, "rating is no integer");
        }
        if (rating < 1 || rating > 10) throw new Call.Refusal(400, "rating out of 1..10");
        JsonObject review = new JsonObject();
        review.addProperty("uuid", UUID.randomUUID().toString());
        review.addProperty("rating", rating);
        for (String f : new String[]{"review", "reviewer_name", "hash"}) {
            if (in.has(f)) review.add(f, in.get(f));
        }
        review.addProperty("language", call.param("lang") != null ? call.param("lang") : ContentData.languages(data.get(uuid)).get(0));
        review.addProperty("date", Instant.now().toString());
        List<JsonObject> list = data.reviews.computeIfAbsent(uuid, k -> new ArrayList<>());
        String hash = ContentData.str(review, "hash");
        list.removeIf(r -> hash != null && hash.equals(ContentData.str(r, "hash")));
        list.add(review);
        JsonObject r = new JsonObject();
        JsonArray a = new JsonArray();
        a.add(review.deepCopy());
        r.add("data", a);
        r.add("metadata", data.rating(uuid));
        call.json(200, r);
    }
}
