/*
 * Stand-in for the sign-in service the AWS SDK calls (see StubServers): the user pools (cognito-idp: sign-up,
 * confirmation codes, SRP sign-in, refresh, password reset, the user's details) and the identity pools
 * (cognito-identity: identity ids and OpenID tokens for signed-in users). A plain stand-in that lets the app's own
 * flows run, answering in the JSON shapes the SDK reads; it is not the real service.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS JSON 1.1: POST / with the operation in X-Amz-Target. Users sign up unconfirmed and get a code "by email" (kept
 * in sentCodes, where tests read it); only confirmed users sign in. The password is checked by SRP (the pool keeps a
 * verifier, never the password): a wrong one is "Incorrect username or password.". Tokens are JWTs this stand-in
 * issued and remembers; the identity pools give an OpenID token for a valid ID token, and the private API accepts
 * only those (StubServers sets PrivateApi.tokens to openIdTokenValid).
 */
public class CognitoApi implements StubServers.Api {
    private static final BigInteger N = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final BigInteger K = new BigInteger(1, sha256(N.toByteArray(), G.toByteArray()));
    private static final long TOKEN_SECONDS = 3600;

    /** The user pool of each app client, as the app's settings name them (strings_libs.xml). */
    public final Map<String, String> pools = new LinkedHashMap<>(Map.of(
            "stand-in-client-production", "eu-west-1_standinproduction",
            "stand-in-client-stage", "eu-west-1_standinstage"));
    /** The last code sent to each email address (sign-up, resend, password reset). */
    public final Map<String, String> sentCodes = new LinkedHashMap<>();

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Object[]> mChallenges = new LinkedHashMap<>();
    private final Map<String, User> mTokens = new LinkedHashMap<>();
    private final Map<String, User> mIdTokens = new LinkedHashMap<>();
    private final Map<String, Long> mOpenIdTokens = new LinkedHashMap<>();
    private final Map<String, String> mIdentities = new LinkedHashMap<>();

    private static class User {
        String pool, username, sub = UUID.randomUUID().toString(), code;
        final Map<String, String> attributes = new LinkedHashMap<>();
        BigInteger salt, verifier;
        boolean confirmed;
    }

    synchronized void reset() {
        sentCodes.clear();
        mUsers.clear();
        mChallenges.clear();
        mTokens.clear();
        mIdTokens.clear();
        mOpenIdTokens.clear();
        mIdentities.clear();
    }

    /** Whether the private API may take this token: an OpenID token issued here that has not expired. */
    public synchronized boolean openIdTokenValid(String token) {
        Long expires = mOpenIdTokens.get(token);
        return expires != null && expires > System.currentTimeMillis() / 1000;
    }

    @Override
    public synchronized void serve(Call call) throws IOException {
        String target = call.header("X-Amz-Target");
        if (!call.method.equals("POST") || target == null) throw new Call.Refusal(404, "no such endpoint");
        JsonElement body = call.jsonBody();
        if (!body.isJsonObject()) throw new Call.Refusal(400, "a JSON object is expected");
        JsonObject in = body.getAsJsonObject();
        String op = target.substring(target.indexOf('.') + 1);
        JsonObject out;
        try {
            out = call.host.startsWith("cognito-identity") ? identity(op, in) : userPool(op, in);
        } catch (Failure f) {
            JsonObject error = new JsonObject();
            error.addProperty("__type", f.type);
            error.addProperty("message", f.getMessage());
            call.exchange.getResponseHeaders().set("x-amzn-ErrorType", f.type + ":");
            call.json(400, error);
            return;
        }
        call.json(200, out);
    }

    private JsonObject userPool(String op, JsonObject in) {
        JsonObject out = new JsonObject();
        switch (op) {
            case "SignUp": {
                String pool = pool(in);
                String username = str(in, "Username");
                if (mUsers.containsKey(pool + "/" + username)) throw new Failure("UsernameExistsException", "User already exists");
                String password = str(in, "Password");
                // The password policy here is fixed and the same for every pool; the real service
                // applies the policy configured on each user pool.
                if (password.length() < 6 || !password.matches(".*[a-z].*") || !password.matches(".*\\d.*")) {
                    throw new Failure("InvalidPasswordException", "Password did not conform with policy: at least 6 characters, a lowercase letter and a digit");
                }
                User user = new User();
                user.pool = pool;
                user.username = username;
                if (in.has("UserAttributes")) {
                    for (JsonElement a : in.getAsJsonArray("UserAttributes")) {
                        user.attributes.put(str(a.getAsJsonObject(), "Name"), str(a.getAsJsonObject(), "Value"));
                    }
                }
                setPassword(user, password);
                mUsers.put(pool + "/" + username, user);
                out.addProperty("UserConfirmed", false);
                out.addProperty("UserSub", user.sub);
                out.add("CodeDeliveryDetails", sendCode(user));
                return out;
            }
            case "ConfirmSignUp":
                checkCode(user(in), str(in, "ConfirmationCode")).confirmed = true;
                return out;
            case "ResendConfirmationCode":
                out.add("CodeDeliveryDetails", sendCode(user(in)));
                return out;
            case "ForgotPassword":
                out.add("CodeDeliveryDetails", sendCode(user(in)));
                return out;
            case "ConfirmForgotPassword": {
                User user = checkCode(user(in), str(in, "ConfirmationCode"));
                setPassword(user, str(in, "Password"));
                user.confirmed = true;
                return out;
            }
            case "InitiateAuth":
                return initiateAuth(in);
            case "RespondToAuthChallenge":
                return respondToChallenge(in);
            case "GetUser": {
                // Any remembered token is taken as an access token here, ID and refresh tokens
                // included, and none of them lapses before reset; the real service accepts only an
                // unexpired access token.
                User user = mTokens.get(str(in, "AccessToken"));
                if (user == null) throw new Failure("NotAuthorizedException", "Invalid Access Token");
                out.addProperty("Username", user.username);
                JsonArray attributes = new JsonArray();
                attribute(attributes, "sub", user.sub);
                user.attributes.forEach((name, value) -> attribute(attributes, name, value));
                out.add("UserAttributes", attributes);
                out.add("MFAOptions", new JsonArray());
                return out;
            }
            default:
                throw new Failure("UnknownOperationException", "not served by the stand-in: " + op);
        }
    }

    private JsonObject initiateAuth(JsonObject in) {
        JsonObject params = in.getAsJsonObject("AuthParameters");
        JsonObject out = new JsonObject();
        if ("REFRESH_TOKEN_AUTH".equals(str(in, "AuthFlow"))) {
            // Any remembered token is taken as a refresh token here, access and ID tokens
            // included; the real service accepts only a refresh token it issued.
            User user = mTokens.get(str(params, "REFRESH_TOKEN"));
            if (user == null) throw new Failure("NotAuthorizedException", "Invalid Refresh Token");
            out.add("AuthenticationResult", tokens(user, false));
            return out;
        }
        if (!"USER_SRP_AUTH".equals(str(in, "AuthFlow"))) throw new Failure("InvalidParameterException", "unsupported AuthFlow");
        User user = mUsers.get(pool(in) + "/" + str(params, "USERNAME"));
        if (user == null) throw new Failure("UserNotFoundException", "User does not exist.");
        if (!user.confirmed) throw new Failure("UserNotConfirmedException", "User is not confirmed.");
        BigInteger a = new BigInteger(str(params, "SRP_A"), 16);
        if (a.mod(N).signum() == 0) throw new Failure("InvalidParameterException", "SRP_A is zero");
        BigInteger b, bigB;
        do {
            b = new BigInteger(1024, mRandom).mod(N);
            bigB = K.multiply(user.verifier).add(G.modPow(b, N)).mod(N);
        } while (bigB.signum() == 0);
        byte[] block = new byte[64];
        mRandom.nextBytes(block);
        String secretBlock = Base64.getEncoder().encodeToString(block);
        mChallenges.put(secretBlock, new Object[]{user, a, bigB, b});
        out.addProperty("ChallengeName", "PASSWORD_VERIFIER");
        out.addProperty("Session", UUID.randomUUID().toString());
        JsonObject challenge = new JsonObject();
        challenge.addProperty("USERNAME", user.username);
        challenge.addProperty("USER_ID_FOR_SRP", user.username);
        challenge.addProperty("SALT", user.salt.toString(16));
        challenge.addProperty("SRP_B", bigB.toString(16));
        challenge.addProperty("SECRET_BLOCK", secretBlock);
        out.add("ChallengeParameters", challenge);
        return out;
    }

    /** Checks the PASSWORD_VERIFIER answer: the signature must be made with the key only the password gives. */
    private JsonObject respondToChallenge(JsonObject in) {
        JsonObject answers = in.getAsJsonObject("ChallengeResponses");
        Object[] challenge = answers == null ? null : mChallenges.remove(str(answers, "PASSWORD_CLAIM_SECRET_BLOCK"));
        if (challenge == null) throw new Failure("NotAuthorizedException", "Invalid session for the user.");
        User user = (User) challenge[0];
        BigInteger a = (BigInteger) challenge[1], bigB = (BigInteger) challenge[2], b = (BigInteger) challenge[3];
        BigInteger u = new BigInteger(1, sha256(a.toByteArray(), bigB.toByteArray()));
        BigInteger s = a.multiply(user.verifier.modPow(u, N)).modPow(b, N);
        byte[] key = java.util.Arrays.copyOf(hmac(hmac(u.toByteArray(), s.toByteArray()),
                "Caldera Derived Key".getBytes(StandardCharsets.UTF_8), new byte[]{1}), 16);
        byte[] expected = hmac(key, poolName(user.pool).getBytes(StandardCharsets.UTF_8), user.username.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(str(answers, "PASSWORD_CLAIM_SECRET_BLOCK")), str(answers, "TIMESTAMP").getBytes(StandardCharsets.UTF_8));
        if (!Base64.getEncoder().encodeToString(expected).equals(str(answers, "PASSWORD_CLAIM_SIGNATURE"))) {
            throw new Failure("NotAuthorizedException", "Incorrect username or password.");
        }
        JsonObject out = new JsonObject();
        out.add("ChallengeParameters", new JsonObject());
        out.add("AuthenticationResult", tokens(user, true));
        return out;
    }

    private JsonObject identity(String op, JsonObject in) {
        JsonObject out = new JsonObject();
        switch (op) {
            case "GetId":
                out.addProperty("IdentityId", identityOf(str(in, "IdentityPoolId"), in.getAsJsonObject("Logins")));
                return out;
            case "GetOpenIdToken": {
                String asked = str(in, "IdentityId");
                User user = loginUser(in.getAsJsonObject("Logins"));
                // Without logins, any identity id that is not bound to a user is answered here,
                // even one never issued; the real service refuses an identity id it does not know.
                if (user != null ? !mIdentities.entrySet().stream().anyMatch(e -> e.getKey().endsWith("/" + user.sub) && e.getValue().equals(asked))
                        : mIdentities.containsValue(asked)) {
                    throw new Failure("NotAuthorizedException", "Logins don't match the identity.");
                }
                JsonObject claims = new JsonObject();
                claims.addProperty("sub", asked);
                // An OpenID token lives an hour here; the real service's OpenID tokens are valid
                // for ten minutes.
                long exp = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
                claims.addProperty("exp", exp);
                String token = jwt(claims);
                mOpenIdTokens.put(token, exp);
                out.addProperty("IdentityId", asked);
                out.addProperty("Token", token);
                return out;
            }
            case "GetCredentialsForIdentity": {
                // keys for the identity; an authenticated identity needs its user's login, as GetOpenIdToken checks
                String asked = str(in, "IdentityId");
                User user = loginUser(in.getAsJsonObject("Logins"));
                // The keys below are random strings that are not credentials for any AWS service.
                // Without logins, any identity id is answered here; the real service refuses an
                // identity id it never issued.
                if (user != null && !mIdentities.entrySet().stream().anyMatch(e -> e.getKey().endsWith("/" + user.sub) && e.getValue().equals(asked))) {
                    throw new Failure("NotAuthorizedException", "Logins don't match the identity.");
                }
                JsonObject keys = new JsonObject();
                keys.addProperty("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
                keys.addProperty("SecretKey", UUID.randomUUID().toString());
                keys.addProperty("SessionToken", UUID.randomUUID().toString());
                keys.addProperty("Expiration", System.currentTimeMillis() / 1000 + TOKEN_SECONDS);
                out.addProperty("IdentityId", asked);
                out.add("Credentials", keys);
                return out;
            }
            default:
                throw new Failure("UnknownOperationException", "not served by the stand-in: " + op);
        }
    }

    /** The identity of the user whose ID token the logins hold (one per user and identity pool); a new one without logins. */
    private String identityOf(String identityPool, JsonObject logins) {
        User user = loginUser(logins);
        // The region prefix is fixed here for every identity pool; the real service prefixes
        // identity ids with the region of the identity pool.
        if (user == null) return "eu-west-1:" + UUID.randomUUID();
        return mIdentities.computeIfAbsent(identityPool + "/" + user.sub, k -> "eu-west-1:" + UUID.randomUUID());
    }

    /** The user whose ID token the logins hold, null without logins; an unknown token is refused. */
    private User loginUser(JsonObject logins) {
        if (logins == null || logins.size() == 0) return null;
        User user = null;
        // The key of each login, the provider name, is ignored here, and when there are several
        // logins only the last one decides; the real service matches each key to the issuer of its
        // token.
        for (Map.Entry<String, JsonElement> login : logins.entrySet()) {
            user = mIdTokens.get(login.getValue().getAsString());
        }
        if (user == null) throw new Failure("NotAuthorizedException", "Invalid login token.");
        return user;
    }

    private String pool(JsonObject in) {
        String pool = pools.get(str(in, "ClientId"));
        if (pool == null) throw new Failure("ResourceNotFoundException", "User pool client does not exist.");
        return pool;
    }

    private User user(JsonObject in) {
        User user = mUsers.get(pool(in) + "/" + str(in, "Username"));
        if (user == null) throw new Failure("UserNotFoundException", "Username/client id combination not found.");
        return user;
    }

    private static String poolName(String pool) {
        return pool.substring(pool.indexOf('_') + 1);
    }

    private void setPassword(User user, String password) {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        user.salt = new BigInteger(1, bytes);
        byte[] inner = sha256((poolName(user.pool) + user.username + ":" + password).getBytes(StandardCharsets.UTF_8));
        user.verifier = G.modPow(new BigInteger(1, sha256(user.salt.toByteArray(), inner)), N);
    }

    private JsonObject sendCode(User user) {
        // A code here stays valid until it is used or replaced by the next code; the real
        // service's sign-up and password-reset codes also expire after a set time.
        user.code = String.format("%06d", mRandom.nextInt(1_000_000));
        String email = user.attributes.get("email");
        sentCodes.put(email, user.code);
        JsonObject delivery = new JsonObject();
        delivery.addProperty("Destination", email.charAt(0) + "***" + email.substring(email.indexOf('@')));
        delivery.addProperty("DeliveryMedium", "EMAIL");
        delivery.addProperty("AttributeName", "email");
        return delivery;
    }

    private static User checkCode(User user, String code) {
        if (user.code == null || !user.code.equals(code)) throw new Failure("CodeMismatchException", "Invalid verification code provided, please try again.");
        user.code = null;
        return user;
    }

    private JsonObject tokens(User user, boolean withRefresh) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject id = new JsonObject();
        id.addProperty("sub", user.sub);
        user.attributes.forEach(id::addProperty);
        id.addProperty("cognito:username", user.username);
        id.addProperty("token_use", "id");
        id.addProperty("iss", "https://cognito-idp.eu-west-1.amazonaws.com/" + user.pool);
        id.addProperty("iat", now);
        id.addProperty("exp", now + TOKEN_SECONDS);
        JsonObject access = new JsonObject();
        access.addProperty("sub", user.sub);
        access.addProperty("username", user.username);
        access.addProperty("token_use", "access");
        access.addProperty("iat", now);
        access.addProperty("exp", now + TOKEN_SECONDS);
        JsonObject out = new JsonObject();
        String idToken = remember(jwt(id), user);
        mIdTokens.put(idToken, user);
        out.addProperty("IdToken", idToken);
        out.addProperty("AccessToken", remember(jwt(access), user));
        if (withRefresh) out.addProperty("RefreshToken", remember(UUID.randomUUID().toString(), user));
        out.addProperty("ExpiresIn", TOKEN_SECONDS);
        out.addProperty("TokenType", "Bearer");
        return out;
    }

    private String remember(String token, User user) {
        mTokens.put(token, user);
        return token;
    }

    /**
     * Tokens here carry alg "none" and random signature bytes, so nothing can verify them; the
     * real service signs its tokens with RSA keys it publishes.
     */
    private String jwt(JsonObject claims) {
        Base64.Encoder e = Base64.getUrlEncoder().withoutPadding();
        byte[] signature = new byte[32];
        mRandom.nextBytes(signature);
        return e.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + e.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + "." + e.encodeToString(signature);
    }

    private static void attribute(JsonArray attributes, String name, String value) {
        JsonObject a = new JsonObject();
        a.addProperty("Name", name);
        a.addProperty("Value", value);
        attributes.add(a);
    }

    private static String str(JsonObject o, String name) {
        JsonElement v = o == null ? null : o.get(name);
        if (v == null || v.isJsonNull()) throw new Failure("InvalidParameterException", name + " is missing");
        return v.getAsString();
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) digest.update(p);
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] p : parts) mac.update(p);
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A service error: its type is the exception the SDK makes of it. */
    private static class Failure extends RuntimeException {
        final String type;

        Failure(String type, String message) {
            super(message);
            this.type = type;
        }
    }
}
