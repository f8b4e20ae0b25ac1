/*
 * Stand-in for the partner phone-subscription API (see StubServers; the app's api.RedeemApi): registrations of a
 * phone number for a device, the codes sent to the number, the devices bound to it with their tokens, and its
 * subscriptions. Not the real service.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Paths under /v1/: POST registrations and verifications (device_id and msisdn as query parameters, the code as
 * {verification_code}); GET subscriptions and devices, DELETE devices?ids=1,2 (with the token of a verified device in
 * the Authorization header). A code verifies only the number and device it was sent for, before it expires and
 * while attempts are left. Errors answer {code, message} with the codes of the app's ErrorBody.
 */
public class PhoneApi implements StubServers.Api {
    static final int CODE_SIZE = 4;
    static final int CODE_LIFETIME_SEC = 300;
    static final int ATTEMPTS = 3;
    static final int REGISTRATION_DELAY_SEC = 30;

    /** The last code sent to each number, by msisdn: what the SMS would show. */
    public final Map<String, String> sentCodes = new LinkedHashMap<>();
    /** The subscriptions of each number as the API answers them ({active, state, partner_subscription}); none unless set. */
    public final Map<String, JsonArray> subscriptions = new LinkedHashMap<>();
    /** While set, every call fails as the service does when its backend is down: 500 BackendError. */
    public volatile boolean backendDown;
    private final Map<String, Registration> mRegistrations = new LinkedHashMap<>();
    private final Map<Integer, Device> mDevices = new LinkedHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextDeviceId = 1;

    private static class Registration {
        String deviceId;
        String code;
        Instant sentAt;
        int attemptsLeft = ATTEMPTS;
    }

    private static class Device {
        int id;
        String msisdn;
        String deviceId;
        String name;
        String token;
        Instant registeredAt;
        Instant lastUsedAt;
    }

    /** An error answer of this API. */
    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    synchronized void reset() {
        sentCodes.clear();
        subscriptions.clear();
        mRegistrations.clear();
        mDevices.clear();
        backendDown = false;
    }

    /** Ends the access of the number's devices, as the partner does when it revokes it: their tokens answer AuthError. */
    public synchronized void revoke(String msisdn) {
        mDevices.values().removeIf(d -> d.msisdn.equals(msisdn));
    }

    @Override
    public synchronized void serve(Call call) throws IOException {
        try {
            String[] p = call.path;
            String what = p.length == 2 && p[0].equals("v1") ? call.method + " " + p[1] : "";
            String deviceId = call.param("device_id");
            String msisdn = call.param("msisdn");
            if (backendDown) throw new Failure(500, "BackendError");
            switch (what) {
                case "POST registrations":
                    call.json(200, register(deviceId, msisdn));
                    break;
                case "POST verifications":
                    JsonElement body = call.jsonBody();
                    JsonElement code = body.isJsonObject() ? body.getAsJsonObject().get("verification_code") : null;
                    if (code == null || code.isJsonNull()) throw new Failure(400, "BadRequest");
                    Device device = verify(deviceId, msisdn, code.getAsString());
                    call.exchange.getResponseHeaders().set("Authorization", device.token);
                    JsonObject verified = new JsonObject();
                    verified.addProperty("status", "verified");
                    call.json(200, verified);
                    break;
                case "GET subscriptions":
                    Device caller = authorize(call, deviceId, msisdn);
                    call.json(200, subscriptions.getOrDefault(caller.msisdn, new JsonArray()).deepCopy());
                    break;
                case "GET devices":
                    call.json(200, devices(authorize(call, deviceId, msisdn)));
                    break;
                case "DELETE devices":
                    Device owner = authorize(call, deviceId, msisdn);
                    for (String id : String.valueOf(call.param("ids")).split(",")) {
                        Device d;
                        try {
                            d = mDevices.get(Integer.parseInt(id.trim()));
                        } catch (NumberFormatException e) {
                            throw new Failure(400, "BadRequest");
                        }
                        if (d == null || !d.msisdn.equals(owner.msisdn)) throw new Failure(404, "NotFound");
                        mDevices.remove(d.id);
                    }
                    call.json(200, devices(owner));
                    break;
                default:
                    throw new Failure(404, "NotFound");
            }
        } catch (Failure f) {
            JsonObject error = new JsonObject();
            error.addProperty("code", f.getMessage());
            error.addProperty("message", f.getMessage());
            call.json(f.status, error);
        }
    }

    private JsonObject register(String deviceId, String msisdn) {
        if (msisdn == null || !msisdn.matches("\\+\\d{6,15}")) throw new Failure(400, "InvalidMSISDN");
        if (deviceId == null || deviceId.isEmpty()) throw new Failure(400, "InvalidDeviceUUID");
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Registration last = mRegistrations.get(msisdn);
        if (last != null && now.isBefore(last.sentAt.plusSeconds(REGISTRATION_DELAY_SEC))) throw new Failure(429, "NextRegistrationDelay");
        Registration r = new Registration();
        r.deviceId = deviceId;
        r.sentAt = now;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < CODE_SIZE; i++) code.append(mRandom.nextInt(10));
        r.code = code.toString();
        mRegistrations.put(msisdn, r);
        sentCodes.put(msisdn, r.code);
        JsonObject o = new JsonObject();
        o.addProperty("status", "code_sent");
        o.addProperty("verification_code_size", CODE_SIZE);
        o.addProperty("verification_code_sent_at", r.sentAt.toString());
        o.addProperty("verification_code_expired_at", r.sentAt.plusSeconds(CODE_LIFETIME_SEC).toString());
        o.addProperty("verification_attempts_left", r.attemptsLeft);
        o.addProperty("next_registration_delay_sec", REGISTRATION_DELAY_SEC);
        return o;
    }

    /** Binds the device to the number (again, with a new token) when the code is the one sent for them. */
    private Device verify(String deviceId, String msisdn, String code) {
        Registration r = mRegistrations.get(msisdn);
        if (r == null || !r.deviceId.equals(deviceId)) throw new Failure(404, "NotFound");
        if (Instant.now().isAfter(r.sentAt.plusSeconds(CODE_LIFETIME_SEC))) throw new Failure(400, "ExpiredVerificationCode");
        if (r.attemptsLeft <= 0) throw new Failure(429, "TooManyVerfications");
        if (!r.code.equals(code)) {
            r.attemptsLeft--;
            throw new Failure(401, "AuthError");
        }
        mRegistrations.remove(msisdn);
        Device device = null;
        for (Device d : mDevices.values()) {
            if (d.msisdn.equals(msisdn) && d.deviceId.equals(deviceId)) device = d;
        }
        if (device == null) {
            device = new Device();
            device.id = mNextDeviceId++;
            device.msisdn = msisdn;
            device.deviceId = deviceId;
            device.name = "Device " + deviceId.substring(0, Math.min(8, deviceId.length()));
            device.registeredAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            mDevices.put(device.id, device);
        }
        device.token = UUID.randomUUID().toString();
        device.lastUsedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        return device;
    }

    /** The bound device whose token the call carries; its device id must match, and a non-empty msisdn must be its number. */
    private Device authorize(Call call, String deviceId, String msisdn) {
        String token = call.header("Authorization");
        Device device = null;
        for (Device d : mDevices.values()) {
            if (d.token.equals(token)) device = d;
        }
        if (device == null || !device.deviceId.equals(deviceId)) throw new Failure(401, "AuthError");
        if (msisdn != null && !msisdn.isEmpty() && !msisdn.equals(device.msisdn)) throw new Failure(400, "InvalidMSISDN");
        device.lastUsedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        return device;
    }

    private JsonArray devices(Device caller) {
        JsonArray list = new JsonArray();
        for (Device d : mDevices.values()) {
            if (!d.msisdn.equals(caller.msisdn)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", d.id);
            o.addProperty("name", d.name);
            o.addProperty("active_device", true);
            o.addProperty("this_device", d == caller);
            o.addProperty("registered_at", d.registeredAt.toString());
            o.addProperty("last_used_at", d.lastUsedAt.toString());
            list.add(o);
        }
        return list;
    }
}
