/*
 * Stand-in for the private client API 1.0 (see StubServers): installations, bookmarks, the user's content provider,
 * its tourist attractions (user stories) with their processing status, sign-in info and CMS invites, kept per user.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Every call needs an X-IZI-API-KEY, and all but the installation (which the app sends before any sign-in) an
 * X-Auth-Token: else 401. A token that X-AUTH-TOKEN-EXPIRES-IN minutes have passed since its first use is refused
 * with 401 too. An Accept header naming another version than 1.0 gets 410. The user is the token's "sub" claim
 * when the token is a JWT, else the token itself.
 */
public class PrivateApi implements StubServers.Api {
    static final String VERSION = "1.0";

    /** Which tokens are accepted; a sign-in stand-in may narrow it to the tokens it issued. */
    public Predicate<String> tokens = token -> !token.isEmpty();
    /** Where a story goes once processed as "created", with its user's content provider (StubServers: the content API). */
    public BiConsumer<JsonObject, JsonObject> published = (story, contentProvider) -> { };
    /** Where a deleted tourist attraction is taken off again. */
    public Consumer<String> unpublished = uuid -> { };
    /** Installations by device_id. */
    public final Map<String, JsonObject> installations = new LinkedHashMap<>();
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Long> mFirstUse = new LinkedHashMap<>();

    /** What the private API keeps for one user. */
    public static class User {
        /** Bookmarks by their remote uuid. */
        public final Map<String, JsonObject> bookmarks = new LinkedHashMap<>();
        /** {content_provider_uuid, publisher_uuid, title, contacts}, once created. */
        public JsonObject contentProvider;
        /** Tourist attractions (published stories) by uuid, as sent, with "uuid" and "processing" {status, errors} added. */
        public final Map<String, JsonObject> attractions = new LinkedHashMap<>();
        public JsonElement signInInfo;
        /** Invites as {content_provider_uuid, email, language}. */
        public final List<JsonObject> invites = new ArrayList<>();
    }

    synchronized void reset() {
        installations.clear();
        mUsers.clear();
        mFirstUse.clear();
    }

    /** What is kept for the user of a token, null if nothing is. */
    public synchronized User user(String token) {
        return mUsers.get(userKey(token));
    }

    private static String userKey(String token) {
        String[] jwt = token.split("\\.");
        if (jwt.length == 3) {
            try {
                JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
                if (claims.has("sub")) return claims.get("sub").getAsString();
            } catch (RuntimeException notJwt) {
                // an opaque token names its user itself
            }
        }
        return token;
    }

    @Override
    public synchronized void serve(Call call) throws IOException {
        String key = call.header("X-IZI-API-KEY");
        if (key == null || key.isEmpty()) throw new Call.Refusal(401, "X-IZI-API-KEY is missing");
        String accept = call.header("Accept");
        if (accept != null && accept.contains("-api-v") && !accept.contains("-api-v" + VERSION + "+json")) {
            throw new Call.Refusal(410, "API version not served: " + accept);
        }
        String[] p = call.path;
        String m = call.method;
        if (m.equals("PUT") && is(p, "installation")) {
            JsonElement body = call.jsonBody();
            if (!body.isJsonObject() || !body.getAsJsonObject().has("device_id")) throw new Call.Refusal(400, "an installation needs a device_id");
            installations.put(body.getAsJsonObject().get("device_id").getAsString(), body.getAsJsonObject());
            JsonObject r = new JsonObject();
            r.add("data", body);
            call.json(200, r);
            return;
        }
        User user = authorize(call);
        if (m.equals("PUT") && is(p, "bookmarks")) {
            JsonArray created = new JsonArray();
            for (JsonElement e : array(call)) created.add(putBookmark(user, e.getAsJsonObject()));
            call.json(200, created);
        } else if (m.equals("POST") && is(p, "bookmarks", "remove")) {
            JsonArray removed = new JsonArray();
            for (JsonElement e : array(call)) {
                JsonObject b = user.bookmarks.get(ContentData.str(e.getAsJsonObject(), "uuid"));
                int version = e.getAsJsonObject().has("version") ? e.getAsJsonObject().get("version").getAsInt() : 0;
                if (b != null && version >= b.get("version").getAsInt()) {
                    user.bookmarks.remove(b.get("uuid").getAsString());
                    removed.add(compact(b));
                }
            }
            call.json(200, removed);
        } else if (m.equals("POST") && is(p, "bookmarks", "fetch")) {
            JsonElement body = call.jsonBody();
            if (!body.isJsonObject() || !body.getAsJsonObject().has("uuids")) throw new Call.Refusal(400, "fetch needs {uuids}");
            JsonArray found = new JsonArray();
            for (JsonElement uuid : body.getAsJsonObject().getAsJsonArray("uuids")) {
                JsonObject b = user.bookmarks.get(uuid.getAsString());
                if (b != null) found.add(b.deepCopy());
            }
            call.json(200, found);
        } else if (m.equals("GET") && is(p, "bookmarks", "uuids")) {
            JsonArray all = new JsonArray();
            user.bookmarks.values().forEach(b -> all.add(compact(b)));
            call.json(200, all);
        } else if (m.equals("GET") && is(p, "content_providers")) {
            JsonArray list = new JsonArray();
            if (user.contentProvider != null) list.add(user.contentProvider.deepCopy());
            call.json(200, list);
        } else if (m.equals("POST") && is(p, "content_providers")) {
            if (user.contentProvider == null) {
                JsonElement body = call.jsonBody();
                if (!body.isJsonObject() || !body.getAsJsonObject().has("title")) throw new Call.Refusal(400, "a content provider needs a title");
                JsonObject cp = body.getAsJsonObject().deepCopy();
                cp.addProperty("content_provider_uuid", UUID.randomUUID().toString());
                cp.addProperty("publisher_uuid", UUID.randomUUID().toString());
                user.contentProvider = cp;
            }
            call.json(200, user.contentProvider.deepCopy());
        } else if (m.equals("POST") && p.length == 3 && p[0].equals("content_providers") && p[2].equals("tourist_attractions")) {
            ownProvider(user, p[1]);
            JsonElement body = call.jsonBody();
            if (!body.isJsonObject()) throw new Call.Refusal(400, "a tourist attraction is a JSON object");
            JsonObject story = body.getAsJsonObject().deepCopy();
            String uuid = UUID.randomUUID().toString();
            story.addProperty("uuid", uuid);
            story.addProperty("content_provider_uuid", p[1]);
            JsonObject processing = new JsonObject();
            processing.addProperty("status", "processing");
            story.add("processing", processing);
            user.attractions.put(uuid, story);
            call.json(200, story.deepCopy());
        } else if (m.equals("POST") && p.length == 3 && p[0].equals("content_providers") && p[2].equals("invite")) {
            ownProvider(user, p[1]);
            String email = call.param("email");
            if (email == null || !email.contains("@")) throw new Call.Refusal(400, "an invite needs an email");
            JsonObject invite = new JsonObject();
            invite.addProperty("content_provider_uuid", p[1]);
            invite.addProperty("email", email);
            invite.addProperty("language", call.param("language"));
            user.invites.add(invite);
            call.json(200, invite);
        } else if (m.equals("GET") && p.length >= 3 && p[0].equals("tourist_attractions")
                && (is(p, "tourist_attractions", p[1], "processing", "status") || is(p, "tourist_attractions", p[1], "status"))) {
            call.json(200, status(user, attraction(user, p[1])));
        } else if (m.equals("DELETE") && p.length == 2 && p[0].equals("tourist_attractions")) {
            user.attractions.remove(attraction(user, p[1]).get("uuid").getAsString());
            unpublished.accept(p[1]);
            call.empty(204);
        } else if (m.equals("PUT") && is(p, "user", "signin", "info")) {
            user.signInInfo = call.jsonBody();
            call.json(200, user.signInInfo);
        } else {
            throw new Call.Refusal(404, "no such endpoint");
        }
    }

    private static boolean is(String[] path, String... expected) {
        return java.util.Arrays.equals(path, expected);
    }

    private User authorize(Call call) {
        String token = call.header("X-Auth-Token");
        if (token == null || !tokens.test(token)) throw new Call.Refusal(401, "X-Auth-Token is missing or not accepted");
        long now = System.currentTimeMillis();
        long first = mFirstUse.computeIfAbsent(token, t -> now);
        String expiresIn = call.header("X-AUTH-TOKEN-EXPIRES-IN");
        if (expiresIn != null && expiresIn.matches("-?\\d+") && now - first >= Long.parseLong(expiresIn) * 60_000) {
            throw new Call.Refusal(401, "token expired");
        }
        return mUsers.computeIfAbsent(userKey(token), k -> new User());
    }

    private static JsonArray array(Call call) throws IOException {
        JsonElement body = call.jsonBody();
        if (!body.isJsonArray()) throw new Call.Refusal(400, "a JSON array is expected");
        return body.getAsJsonArray();
    }

    /** Creates a bookmark, or updates (version + 1) the one of the same object and language. */
    private static JsonObject putBookmark(User user, JsonObject in) {
        String object = ContentData.str(in, "mtg_object_uuid");
        if (object == null) throw new Call.Refusal(400, "a bookmark needs an mtg_object_uuid");
        JsonObject b = null;
        for (JsonObject x : user.bookmarks.values()) {
            if (object.equals(ContentData.str(x, "mtg_object_uuid")) && String.valueOf(ContentData.str(in, "language")).equals(String.valueOf(ContentData.str(x, "language")))) b = x;
        }
        JsonObject stored = in.deepCopy();
        stored.addProperty("uuid", b != null ? b.get("uuid").getAsString() : UUID.randomUUID().toString());
        stored.addProperty("version", b != null ? b.get("version").getAsInt() + 1 : 1);
        if (!stored.has("bookmarked_at")) stored.addProperty("bookmarked_at", Instant.now().toString());
        user.bookmarks.put(stored.get("uuid").getAsString(), stored);
        return compact(stored);
    }

    private static JsonObject compact(JsonObject bookmark) {
        JsonObject c = new JsonObject();
        for (String f : new String[]{"uuid", "mtg_object_uuid", "language", "version"}) {
            if (bookmark.has(f)) c.add(f, bookmark.get(f));
        }
        return c;
    }

    private static void ownProvider(User user, String uuid) {
        if (user.contentProvider == null || !uuid.equals(ContentData.str(user.contentProvider, "content_provider_uuid"))) {
            throw new Call.Refusal(404, "no content provider " + uuid + " of this user");
        }
    }

    private static JsonObject attraction(User user, String uuid) {
        JsonObject a = user.attractions.get(uuid);
        if (a == null) throw new Call.Refusal(404, "no tourist attraction " + uuid);
        return a;
    }

    /**
     * Processes a story the first time its status is asked: "created" when it has a title, a language and a
     * location, else "failed" with the errors; a created one is published. Answers its "processing" object,
     * {status[, errors]}.
     */
    private JsonObject status(User user, JsonObject story) {
        JsonObject processing = story.getAsJsonObject("processing");
        if ("processing".equals(ContentData.str(processing, "status"))) {
            JsonArray errors = new JsonArray();
            for (String field : new String[]{"title", "language", "location"}) {
                JsonElement v = story.get(field);
                if (v == null || v.isJsonNull() || v.isJsonPrimitive() && v.getAsString().isEmpty()) {
                    JsonObject error = new JsonObject();
                    error.addProperty("code", "missing_" + field);
                    errors.add(error);
                }
            }
            processing.addProperty("status", errors.size() == 0 ? "created" : "failed");
            if (errors.size() > 0) processing.add("errors", errors);
            else published.accept(story, user.contentProvider);
        }
        return processing.deepCopy();
    }
}
