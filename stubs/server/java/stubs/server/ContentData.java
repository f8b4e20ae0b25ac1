/*
 * Stand-in for the content API's data (see StubServers): the data set of stubs/server/data/content.json and the
 * content API's JSON shapes made from it (compact and full mtgobjects, featured items, reviews).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The data set: objects in the full mtgobject shape, except that "publisher" holds the publisher's uuid,
 * content[].references holds uuids, location.city_uuid names the city, and a paid object's "product_id" sits at
 * the top. Children are the objects a content's playback.order lists, else those whose parent_uuid names the
 * object. Reviews start from the data set and keep what is posted.
 */
public class ContentData {
    private static final String[] TOP_FIELDS = {"uuid", "type", "languages", "status", "hidden", "category", "duration",
            "distance", "playback_type", "placement", "hash"};
    private static final String[] FULL_FIELDS = {"parent_uuid", "schedule", "contacts", "sponsors"};
    private static final String[] FULL_CONTENT_FIELDS = {"language", "title", "summary", "desc", "closing_line", "news", "images",
            "audio", "video", "playback", "quiz"};

    private final File mFile;
    final Map<String, JsonObject> objects = new LinkedHashMap<>();
    final List<JsonObject> featured = new ArrayList<>();
    final Map<String, List<JsonObject>> reviews = new LinkedHashMap<>();
    String defaultRegion;

    public ContentData(File file) throws IOException {
        mFile = file;
        load();
    }

    /** (Re)reads the data set, dropping posted reviews. */
    synchronized void load() throws IOException {
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        objects.clear();
        featured.clear();
        reviews.clear();
        for (JsonElement e : root.getAsJsonArray("objects")) {
            JsonObject o = e.getAsJsonObject();
            objects.put(o.get("uuid").getAsString(), o);
        }
        for (JsonElement e : root.getAsJsonArray("featured")) featured.add(e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("reviews").entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement r : e.getValue().getAsJsonArray()) {
                JsonObject review = r.getAsJsonObject();
                review.addProperty("uuid", UUID.nameUUIDFromBytes(review.toString().getBytes(StandardCharsets.UTF_8)).toString());
                list.add(review);
            }
            reviews.put(e.getKey(), list);
        }
        defaultRegion = root.get("default_region").getAsString();
    }

    synchronized JsonObject get(String uuid) {
        return objects.get(uuid);
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String type(JsonObject o) {
        return str(o, "type");
    }

    static JsonArray contents(JsonObject o) {
        return o.getAsJsonArray("content");
    }

    static List<String> languages(JsonObject o) {
        List<String> list = new ArrayList<>();
        for (JsonElement c : contents(o)) list.add(str(c.getAsJsonObject(), "language"));
        return list;
    }

    /** The object's contents in the asked languages, in their order; all of them when none are asked. */
    static List<JsonObject> contentsIn(JsonObject o, List<String> langs) {
        List<JsonObject> list = new ArrayList<>();
        if (langs.isEmpty()) {
            for (JsonElement c : contents(o)) list.add(c.getAsJsonObject());
        } else {
            for (String lang : langs) {
                for (JsonElement c : contents(o)) {
                    if (lang.equals(str(c.getAsJsonObject(), "language"))) list.add(c.getAsJsonObject());
                }
            }
        }
        return list;
    }

    /** The first content in the asked languages, null if the object has none of them. */
    static JsonObject contentIn(JsonObject o, List<String> langs) {
        List<JsonObject> list = contentsIn(o, langs);
        return list.isEmpty() ? null : list.get(0);
    }

    static String playbackType(JsonObject o) {
        JsonObject playback = contents(o).get(0).getAsJsonObject().getAsJsonObject("playback");
        return playback == null ? null : str(playback, "type");
    }

    static boolean isPaid(JsonObject o) {
        return o.has("purchase");
    }

    static double[] latLon(JsonObject o) {
        JsonObject l = o.getAsJsonObject("location");
        return l == null || !l.has("latitude") ? null : new double[]{l.get("latitude").getAsDouble(), l.get("longitude").getAsDouble()};
    }

    /** The objects a content's playback.order lists, else those whose parent_uuid names this object. */
    List<JsonObject> children(JsonObject o) {
        List<JsonObject> list = new ArrayList<>();
        JsonObject playback = contents(o).get(0).getAsJsonObject().getAsJsonObject("playback");
        if (playback != null && playback.has("order")) {
            for (JsonElement uuid : playback.getAsJsonArray("order")) {
                JsonObject child = objects.get(uuid.getAsString());
                if (child != null) list.add(child);
            }
        } else if ("publisher".equals(type(o))) {
            for (JsonObject x : objects.values()) {
                if (o.get("uuid").getAsString().equals(str(x, "publisher")) && !x.has("parent_uuid")) list.add(x);
            }
        } else {
            for (JsonObject x : objects.values()) {
                if (o.get("uuid").getAsString().equals(str(x, "parent_uuid"))) list.add(x);
            }
        }
        return list;
    }

    List<JsonObject> parents(JsonObject o) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject x : objects.values()) {
            if (x != o && children(x).contains(o)) list.add(x);
        }
        return list;
    }

    /** rating_average, ratings_count and reviews_count of an object's reviews. */
    JsonObject rating(String uuid) {
        List<JsonObject> list = reviews.getOrDefault(uuid, new ArrayList<>());
        double sum = 0;
        int texts = 0;
        for (JsonObject r : list) {
            sum += r.get("rating").getAsDouble();
            String text = str(r, "review");
            if (text != null && !text.isEmpty()) texts++;
        }
        JsonObject rating = new JsonObject();
        rating.addProperty("rating_average", list.isEmpty() ? 0 : Math.round(sum / list.size() * 10) / 10.0);
        rating.addProperty("ratings_count", list.size());
        rating.addProperty("reviews_count", texts);
        return rating;
    }

    /** Meters between two points (haversine). */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String hash(JsonObject o) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(o.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields both shapes share at the top: languages, hash and playback_type are worked out. */
    private JsonObject top(JsonObject o) {
        JsonObject r = new JsonObject();
        for (String f : TOP_FIELDS) {
            if (f.equals("languages")) {
                JsonArray langs = new JsonArray();
                languages(o).forEach(langs::add);
                r.add(f, langs);
            } else if (f.equals("hash")) {
                r.addProperty(f, hash(o));
            } else if (f.equals("playback_type")) {
                if (playbackType(o) != null) r.addProperty(f, playbackType(o));
            } else if (o.has(f)) {
                r.add(f, o.get(f).deepCopy());
            }
        }
        return r;
    }

    /**
     * The compact shape, in the first asked language the object has: the top fields, the content's language, title,
     * summary, images, quiz and children_count, and unless left out, location, trigger zones, map bounds with a
     * route at the top, purchase, content provider, publisher, reviews.
     */
    JsonObject compact(JsonObject o, List<String> langs, Options opt) {
        JsonObject r = top(o);
        JsonObject c = contentIn(o, langs);
        if (c == null) c = contents(o).get(0).getAsJsonObject();
        for (String f : new String[]{"language", "title", "summary", "images", "quiz"}) {
            if (c.has(f)) r.add(f, c.get(f).deepCopy());
        }
        if (opt.geoFrom != null && latLon(o) != null) r.addProperty("geo_distance", Math.round(distance(opt.geoFrom, latLon(o))));
        if (opt.isShort && !opt.location) return r;
        if (o.has("location")) r.add("location", o.get("location").deepCopy());
        if (opt.isShort) return r;
        int children = children(o).size();
        if (children > 0) r.addProperty("children_count", children);
        if (o.has("trigger_zones")) r.add("trigger_zones", o.get("trigger_zones").deepCopy());
        JsonObject map = o.getAsJsonObject("map");
        if (map != null) {
            JsonObject m = new JsonObject();
            if (map.has("bounds")) m.add("bounds", map.get("bounds"));
            r.add("map", m);
            if (map.has("route") && !opt.except.contains("route")) r.add("route", map.get("route"));
        }
        addShared(o, r, opt);
        return r;
    }

    private void addShared(JsonObject o, JsonObject r, Options opt) {
        if (o.has("purchase")) r.add("purchase", o.get("purchase").deepCopy());
        if (o.has("content_provider")) r.add("content_provider", o.get("content_provider").deepCopy());
        JsonObject publisher = objects.get(str(o, "publisher"));
        if (publisher != null && !opt.except.contains("publisher")) {
            r.add("publisher", compact(publisher, opt.langs, new Options(opt.langs)));
        }
        r.add("reviews", rating(o.get("uuid").getAsString()));
    }

    /**
     * The full shape: the top fields, location, trigger zones, map, purchase, schedule, contacts, content provider,
     * publisher, sponsors, reviews, the city and country when included, and one content a language with its
     * children, collections and references (compact) when included.
     */
    JsonObject full(JsonObject o, List<String> langs, Options opt) {
        JsonObject r = top(o);
        for (String f : FULL_FIELDS) {
            if (o.has(f)) r.add(f, o.get(f).deepCopy());
        }
        for (String f : new String[]{"location", "trigger_zones"}) {
            if (o.has(f)) r.add(f, o.get(f).deepCopy());
        }
        if (o.has("map")) {
            JsonObject map = o.getAsJsonObject("map").deepCopy();
            if (opt.except.contains("route")) map.remove("route");
            r.add("map", map);
        }
        if (opt.geoFrom != null && latLon(o) != null) r.addProperty("geo_distance", Math.round(distance(opt.geoFrom, latLon(o))));
        addShared(o, r, opt);
        JsonObject location = o.getAsJsonObject("location");
        if (location != null) {
            JsonObject city = objects.get(str(location, "city_uuid"));
            JsonObject country = objects.get(str(location, "country_uuid"));
            if (opt.includes.contains("city") && city != null && city != o) r.add("city", compact(city, langs, new Options(langs)));
            if (opt.includes.contains("country") && country != null && country != o) r.add("country", compact(country, langs, new Options(langs)));
        }
        JsonArray content = new JsonArray();
        for (JsonObject c : contentsIn(o, langs)) {
            JsonObject rc = new JsonObject();
            for (String f : FULL_CONTENT_FIELDS) {
                if (c.has(f)) rc.add(f, c.get(f).deepCopy());
            }
            List<String> lang = List.of(str(c, "language"));
            List<JsonObject> children = children(o);
            JsonArray kids = new JsonArray(), collections = new JsonArray(), references = new JsonArray();
            int audio = duration(c);
            for (JsonObject child : children) {
                boolean collection = "collection".equals(type(child));
                if (collection && opt.includes.contains("collections")) collections.add(compact(child, lang, new Options(lang)));
                if (!collection && opt.includes.contains("children")) kids.add(compact(child, lang, new Options(lang)));
                JsonObject cc = contentIn(child, lang);
                if (cc != null) audio += duration(cc);
            }
            if (c.has("references") && opt.includes.contains("references")) {
                for (JsonElement uuid : c.getAsJsonArray("references")) {
                    JsonObject ref = objects.get(uuid.getAsString());
                    if (ref != null) references.add(compact(ref, lang, new Options(lang)));
                }
            }
            if (opt.includes.contains("children")) rc.add("children", kids);
            if (opt.includes.contains("collections")) rc.add("collections", collections);
            if (opt.includes.contains("references")) rc.add("references", references);
            if (opt.childrenCount) rc.addProperty("children_count", children.size());
            if (opt.audioDuration) rc.addProperty("audio_duration", audio);
            content.add(rc);
        }
        r.add("content", content);
        return r;
    }

    private static int duration(JsonObject content) {
        int total = 0;
        JsonArray audio = content.getAsJsonArray("audio");
        if (audio != null) {
            for (JsonElement a : audio) total += a.getAsJsonObject().has("duration") ? a.getAsJsonObject().get("duration").getAsInt() : 0;
        }
        return total;
    }

    /** Every media uuid of the data set: content images, audio and video, and the featured images. */
    synchronized Set<String> mediaUuids() {
        Set<String> set = new java.util.HashSet<>();
        for (JsonObject o : objects.values()) {
            for (JsonElement c : contents(o)) {
                for (String kind : new String[]{"images", "audio", "video"}) {
                    JsonArray media = c.getAsJsonObject().getAsJsonArray(kind);
                    if (media != null) media.forEach(m -> set.add(str(m.getAsJsonObject(), "uuid")));
                }
            }
        }
        featured.forEach(f -> set.add(str(f, "image")));
        return set;
    }

    /** What a request asks of the shapes: languages, includes, left-out parts, the form and the counters. */
    static class Options {
        final List<String> langs;
        Collection<String> includes = List.of();
        Collection<String> except = List.of();
        boolean isShort, location, childrenCount, audioDuration;
        double[] geoFrom;

        Options(List<String> langs) {
            this.langs = langs;
        }
    }
}
