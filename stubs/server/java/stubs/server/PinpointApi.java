/*
 * Stand-in for the analytics service the AWS SDK's PinpointManager calls (see StubServers; on
 * pinpoint.us-east-1.amazonaws.com): the endpoint profile updates and the submitted events are accepted and kept in
 * memory. Not the real service.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Paths under /v1/apps/{application-id}/: PUT endpoints/{endpoint-id} (an EndpointRequest) answers 202 with a
 * MessageBody; POST events (an EventsRequest: BatchItem by endpoint id, each with its Endpoint and its Events by event
 * id) answers 202 with an EventsResponse that accepts the endpoint and each event. Other calls answer 404.
 */
public class PinpointApi implements StubServers.Api {
    /** The endpoint profiles as last sent, by "application-id/endpoint-id". */
    public final Map<String, JsonObject> endpoints = new LinkedHashMap<>();
    /** The events as sent, in the order they came. */
    public final List<JsonObject> events = new ArrayList<>();

    synchronized void reset() {
        endpoints.clear();
        events.clear();
    }

    @Override
    public synchronized void serve(Call call) throws IOException {
        String[] p = call.path;
        if (p.length == 5 && p[0].equals("v1") && p[1].equals("apps") && p[3].equals("endpoints") && call.method.equals("PUT")) {
            endpoints.put(p[2] + "/" + p[4], object(call.jsonBody()));
            JsonObject body = new JsonObject();
            body.addProperty("Message", "Accepted");
            body.addProperty("RequestID", UUID.randomUUID().toString());
            call.json(202, body);
        } else if (p.length == 4 && p[0].equals("v1") && p[1].equals("apps") && p[3].equals("events") && call.method.equals("POST")) {
            JsonObject batches = object(object(call.jsonBody()).get("BatchItem"));
            JsonObject results = new JsonObject();
            for (Map.Entry<String, JsonElement> batch : batches.entrySet()) {
                JsonObject sent = object(object(batch.getValue()).get("Events"));
                JsonObject item = new JsonObject();
                item.add("EndpointItemResponse", accepted());
                JsonObject eventResults = new JsonObject();
                for (Map.Entry<String, JsonElement> event : sent.entrySet()) {
                    events.add(object(event.getValue()));
                    eventResults.add(event.getKey(), accepted());
                }
                item.add("EventsItemResponse", eventResults);
                results.add(batch.getKey(), item);
            }
            JsonObject body = new JsonObject();
            body.add("Results", results);
            call.json(202, body);
        } else {
            call.error(404, "no such resource: " + call.method + " " + String.join("/", p));
        }
    }

    private static JsonObject accepted() {
        JsonObject o = new JsonObject();
        o.addProperty("Message", "Accepted");
        o.addProperty("StatusCode", 202);
        return o;
    }

    /** The element as an object; anything else is refused with 400. */
    private static JsonObject object(JsonElement e) {
        if (e == null || !e.isJsonObject()) throw new Call.Refusal(400, "an object was expected");
        return e.getAsJsonObject();
    }
}
