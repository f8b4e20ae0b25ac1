/*
 * Stand-in for the app's servers (see StubServers): one HTTP request as the stand-in's APIs read and answer it.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request: method, host, decoded path segments, query parameters (repeated keys kept, e.g. "type[]"),
 * headers and body, and the ways to answer it.
 */
public class Call {
    public final HttpExchange exchange;
    public final String method;
    public final String host;
    public final String[] path;
    public final Map<String, List<String>> query = new LinkedHashMap<>();
    private String body;

    Call(HttpExchange exchange) {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        String h = exchange.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
        String p = exchange.getRequestURI().getPath();
        path = p == null || p.equals("/") ? new String[0] : p.replaceFirst("^/", "").split("/");
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The first value of a query parameter, or null. */
    public String param(String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public List<String> params(String name) {
        return query.getOrDefault(name, Collections.emptyList());
    }

    public int intParam(String name, int fallback) {
        String v = param(name);
        if (v == null || v.isEmpty()) return fallback;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Refusal(400, "bad " + name + ": " + v);
        }
    }

    public String body() throws IOException {
        if (body == null) body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return body;
    }

    /** The body as JSON; a body that isn't JSON is refused with 400. */
    public JsonElement jsonBody() throws IOException {
        try {
            return JsonParser.parseString(body());
        } catch (RuntimeException e) {
            throw new Refusal(400, "body is not JSON");
        }
    }

    public void json(int status, JsonElement value) throws IOException {
        bytes(status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void text(int status, String value) throws IOException {
        bytes(status, "text/plain; charset=utf-8", value.getBytes(StandardCharsets.UTF_8));
    }

    public void empty(int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
    }

    public void bytes(int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** A file's bytes, from the offset of a "Range: bytes=N-" header (206) if there is one. */
    public void file(String type, byte[] data) throws IOException {
        String range = header("Range");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= data.length) throw new Refusal(416, "range past the end");
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            bytes(206, type, java.util.Arrays.copyOfRange(data, from, data.length));
        } else {
            bytes(200, type, data);
        }
    }

    /** An error answer as a flat JSON object, the shape the app's transports read error messages from. */
    public void error(int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", status);
        o.addProperty("error", message);
        if (method.equals("HEAD")) {
            empty(status);
        } else {
            json(status, o);
        }
    }

    /** Thrown by a handler to answer with an HTTP error. */
    public static class Refusal extends RuntimeException {
        public final int status;

        public Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
