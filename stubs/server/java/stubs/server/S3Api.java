/*
 * Stand-in for the storage service the AWS SDK uploads the stories' media to (see StubServers), and for the security
 * token service that gives the SDK's credentials provider its temporary keys: objects are put, looked at (HEAD) and
 * fetched by bucket and key, the path-style way (s3-eu-west-1.amazonaws.com/<bucket>/<key>, where the app's media
 * URLs point) or the virtual-host way (<bucket>.s3-accelerate.amazonaws.com/<key>, where the SDK uploads). A plain
 * stand-in that keeps the uploaded bytes; it is not the real service.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * STS: POST AssumeRoleWithWebIdentity (a form) gives keys for a web identity token that tokens accepts (the sign-in
 * stand-in's OpenID tokens). S3: a PUT or HEAD must be signed with such keys (their session token in
 * x-amz-security-token); a GET must be too, unless the object was put public-read. Bodies the SDK sends in
 * aws-chunked encoding are decoded. Errors are S3's XML.
 */
public class S3Api implements StubServers.Api {
    private static final long KEY_SECONDS = 3600;

    /** Which web identity tokens STS accepts; StubServers narrows it to the sign-in stand-in's OpenID tokens. */
    public Predicate<String> webIdentityTokens = token -> !token.isEmpty();
    /** The objects by "bucket/key". */
    public final Map<String, StoredObject> objects = new LinkedHashMap<>();
    /** The session token of each access key issued, and when the key expires (seconds). */
    private final Map<String, Object[]> mKeys = new LinkedHashMap<>();

    /** One object as it was put. */
    public static class StoredObject {
        public final byte[] data;
        public final String contentType;
        public final boolean publicRead;

        StoredObject(byte[] data, String contentType, boolean publicRead) {
            this.data = data;
            this.contentType = contentType;
            this.publicRead = publicRead;
        }
    }

    synchronized void reset() {
        objects.clear();
        mKeys.clear();
    }

    @Override
    public synchronized void serve(Call call) throws IOException {
        boolean sts = call.host.startsWith("sts.");
        try {
            if (sts) {
                sts(call);
            } else {
                s3(call);
            }
        } catch (Failure f) {
            String error = "<Error>" + (sts ? "<Type>Sender</Type>" : "") + "<Code>" + f.code + "</Code><Message>" + f.getMessage()
                    + "</Message></Error>";
            if (call.method.equals("HEAD")) {
                call.empty(f.status);
            } else {
                call.bytes(f.status, "application/xml", (sts ? "<ErrorResponse>" + error + "</ErrorResponse>" : error).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void s3(Call call) throws IOException {
        boolean pathStyle = call.host.startsWith("s3.") || call.host.startsWith("s3-");
        String bucket = pathStyle ? (call.path.length > 0 ? call.path[0] : "") : call.host.substring(0, call.host.indexOf(".s3"));
        String key = String.join("/", Arrays.copyOfRange(call.path, pathStyle ? 1 : 0, call.path.length));
        if (bucket.isEmpty() || key.isEmpty()) throw error(400, "InvalidRequest", "A bucket and a key are needed.");
        StoredObject object = objects.get(bucket + "/" + key);
        switch (call.method) {
            case "PUT": {
                signed(call);
                byte[] data = body(call);
                objects.put(bucket + "/" + key, new StoredObject(data, call.header("Content-Type"), "public-read".equals(call.header("x-amz-acl"))));
                call.exchange.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
                call.empty(200);
                return;
            }
            case "HEAD":
            case "GET": {
                if (object == null || !object.publicRead || call.method.equals("HEAD")) signed(call);
                if (object == null) throw error(404, "NoSuchKey", "The specified key does not exist.");
                call.exchange.getResponseHeaders().set("ETag", "\"" + md5(object.data) + "\"");
                call.file(object.contentType != null ? object.contentType : "application/octet-stream", object.data);
                return;
            }
            default:
                throw error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    /** AssumeRoleWithWebIdentity: new keys for a web identity token that is accepted. */
    private void sts(Call call) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : call.body().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        if (!"AssumeRoleWithWebIdentity".equals(form.get("Action"))) throw error(400, "InvalidAction", "Not served by the stand-in: " + form.get("Action"));
        String token = form.getOrDefault("WebIdentityToken", "");
        if (!webIdentityTokens.test(token)) throw error(400, "InvalidIdentityToken", "The web identity token is not valid.");
        String keyId = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        String session = UUID.randomUUID().toString();
        long expires = Instant.now().getEpochSecond() + KEY_SECONDS;
        mKeys.put(keyId, new Object[]{session, expires});
        String xml = "<AssumeRoleWithWebIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><AssumeRoleWithWebIdentityResult>"
                + "<Credentials><AccessKeyId>" + keyId + "</AccessKeyId><SecretAccessKey>" + UUID.randomUUID() + "</SecretAccessKey>"
                + "<SessionToken>" + session + "</SessionToken><Expiration>" + Instant.ofEpochSecond(expires) + "</Expiration></Credentials>"
                + "<SubjectFromWebIdentityToken>" + UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)) + "</SubjectFromWebIdentityToken>"
                + "<AssumedRoleUser><Arn>" + form.get("RoleArn") + "/" + form.get("RoleSessionName") + "</Arn><AssumedRoleId>" + keyId + ":"
                + form.get("RoleSessionName") + "</AssumedRoleId></AssumedRoleUser></AssumeRoleWithWebIdentityResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></AssumeRoleWithWebIdentityResponse>";
        call.bytes(200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The request must name a key issued here, not expired, with its session token. */
    private void signed(Call call) {
        String auth = call.header("Authorization");
        String keyId = null;
        if (auth != null && auth.contains("Credential=")) {
            keyId = auth.substring(auth.indexOf("Credential=") + 11).split("/")[0];
        } else if (auth != null && auth.startsWith("AWS ")) {
            keyId = auth.substring(4).split(":")[0];
        }
        Object[] key = keyId == null ? null : mKeys.get(keyId);
        if (key == null || !key[0].equals(call.header("x-amz-security-token")) || (Long) key[1] < Instant.now().getEpochSecond()) {
            throw error(403, "AccessDenied", "Access Denied");
        }
    }

    /** The body, decoded from aws-chunked ("<hex size>;chunk-signature=...\r\n<data>\r\n", ending with size 0). */
    private static byte[] body(Call call) throws IOException {
        InputStream in = call.exchange.getRequestBody();
        String sha = call.header("x-amz-content-sha256");
        if (sha == null || !sha.startsWith("STREAMING-")) return in.readAllBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            StringBuilder head = new StringBuilder();
            int b;
            while ((b = in.read()) != -1 && b != '\n') head.append((char) b);
            int size = Integer.parseInt(head.toString().split(";")[0].trim(), 16);
            if (size == 0) return out.toByteArray();
            out.write(in.readNBytes(size));
            in.readNBytes(2);
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An S3 (or STS) error: answered in the XML the SDK reads its error code from. */
    private static Failure error(int status, String code, String message) {
        return new Failure(status, code, message);
    }

    private static class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
