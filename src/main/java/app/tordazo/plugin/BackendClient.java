/*
 * Describes the backend's owner and notification endpoints as one interface, with plain data
 * classes for request and answer bodies, and provides Https as the implementation. Every call goes
 * through postJson, which sends a JSON POST and returns the answer as a JSON object. A non-2xx
 * status throws HttpException, carrying the body's error code when the body has one, and a 2xx
 * answer that cannot be parsed becomes a plain IOException. register and seen run without
 * authorization, and seen returns the affiliation id and key. The other calls take that id and key
 * and send them as a bearer header of the form id:key.
 */
package app.tordazo.plugin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The endpoints of the TordaZo backend used by this plugin, from the server owner's side.
 *
 * <p>{@link Https} is the real implementation over java.net. Authenticated calls take
 * {@code affiliationId} and {@code key} as explicit parameters.
 */
public interface BackendClient {

    /**
     * The result of {@code POST /owner/v1/verify}.
     */
    class RegisterResult {
        /**
         * The claim token.
         */
        public String token;
        /**
         * Unix timestamp (seconds) at which {@link #token} expires.
         */
        public long expiresAt;
        /**
         * The link the admin opens.
         */
        public String link;
    }

    /**
     * The {@code heartbeat.notifications} block: the declared push topics with their daily cap
     * and restricted flag, plus the personal-updates flag.
     */
    class NotifyBlock {
        /**
         * Starts empty, so toJson can loop over it even when no topics were declared.
         */
        public List<TopicDecl> topics = new ArrayList<>();
        /**
         * Open for per-player tokens ({@code POST /notify/v1/personal-link}).
         */
        public boolean personal;
    }

    /**
     * One declared push topic.
     */
    class TopicDecl {
        public String ref;
        /**
         * Sent as-is in the heartbeat body; the class does not check its range.
         */
        public int maxPerDay;
        /**
         * Sender-restricted topic.
         */
        public boolean restricted;
    }

    /**
     * The {@code notifications} sub-object of the heartbeat answer: the reputation state and
     * the budget figures.
     */
    class NotifyStatus {
        /**
         * The notification state as sent by the backend.
         */
        public String state;
        /**
         * Why the state is what it is, in the backend's wording.
         */
        public String reason;
        /**
         * Unix seconds, as sent by the backend.
         */
        public Long until;
        /**
         * Unix seconds, as sent by the backend.
         */
        public Long halfCapsUntil;
        /**
         * The server-wide daily figures: maximum and sent counter.
         */
        public int serverCap;
        /**
         * Gson fills these fields by matching names to JSON keys, so a missing numeric key leaves
         * 0 and a missing until or halfCapsUntil leaves null.
         */
        public int serverSentToday;
        /**
         * One entry per declared topic.
         */
        public List<TopicStatus> topics = new ArrayList<>();
        /**
         * Like the topic figures, this stays 0 when the backend omits it.
         */
        public int personalSubscribers;
        public int personalSentToday;
    }

    /**
     * One declared topic with its budget figures.
     */
    class TopicStatus {
        public String ref;
        public int subscribers;
        public int sentToday;
        /**
         * Gson matches each field by its name, so the backend's key must be "cap" for this to be
         * filled.
         */
        public int cap;
    }

    /**
     * The result of {@code POST /owner/v1/verify/{token}/seen}.
     */
    class SeenResult {
        /**
         * Returned by seen and passed back as the first half of every bearer header.
         */
        public int affiliationId;
        /**
         * The bearer key.
         */
        public String key;
    }

    /**
     * The result of {@code POST /owner/v1/heartbeat}: the listing flag, the disabled flag,
     * the newest plugin version and the notifications status block.
     */
    class HeartbeatResult {
        /**
         * Listing state: {@code false} = not listed.
         */
        public boolean listed;
        /**
         * {@code true} = the backend has disabled this server.
         */
        public boolean disabled;
        /**
         * The newest released plugin version, or {@code null} if the answer carried no string.
         */
        public String latestPlugin;
        /**
         * {@code null} if the answer carried no readable block.
         */
        public NotifyStatus notifications;
    }

    /**
     * The body of {@code POST /owner/v1/heartbeat}.
     */
    class HeartbeatBody {
        /**
         * addProperty stores a null name or version as a JSON null entry instead of leaving the
         * key out.
         */
        public String name;
        public List<String> languages = new ArrayList<>();
        public boolean listing;
        public boolean premium;
        public String gameVersion;
        public String pluginVersion;
        /**
         * Always written, even when empty, as is languages.
         */
        public List<String> voteLinks = new ArrayList<>();
        /**
         * {@code null} leaves the notifications block out of the body.
         */
        public NotifyBlock notifications;

        /**
         * Builds the body field by field in a fixed key order; the notifications object is added
         * only when the block is non-null.
         */
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("name", name);
            JsonArray languageArray = new JsonArray();
            for (String language : languages) {
                languageArray.add(new JsonPrimitive(language));
            }
            json.add("languages", languageArray);
            json.addProperty("listing", listing);
            json.addProperty("premium", premium);
            json.addProperty("gameVersion", gameVersion);
            json.addProperty("pluginVersion", pluginVersion);
            JsonArray voteLinkArray = new JsonArray();
            for (String voteLink : voteLinks) {
                voteLinkArray.add(new JsonPrimitive(voteLink));
            }
            json.add("voteLinks", voteLinkArray);
            if (notifications != null) {
                JsonArray topicArray = new JsonArray();
                for (TopicDecl decl : notifications.topics) {
                    JsonObject topicJson = new JsonObject();
                    topicJson.addProperty("ref", decl.ref);
                    topicJson.addProperty("maxPerDay", decl.maxPerDay);
                    // Each declared topic becomes an object with exactly the keys ref, maxPerDay
                    // and restricted.
                    topicJson.addProperty("restricted", decl.restricted);
                    topicArray.add(topicJson);
                }
                JsonObject notifyJson = new JsonObject();
                notifyJson.add("topics", topicArray);
                notifyJson.addProperty("personal", notifications.personal);
                json.add("notifications", notifyJson);
            }
            return json;
        }
    }

    /**
     * The result of {@code POST /notify/v1/personal-link}.
     */
    class PersonalLinkResult {
        /**
         * The claim token.
         */
        public String token;
        /**
         * Unix seconds - when {@link #token} expires.
         */
        public long expiresAt;
    }

    /**
     * The result of {@code POST /notify/v1/send}: one push was accepted or refused.
     */
    class SendResult {
        public boolean accepted;
        /**
         * {@code null} when absent; otherwise the backend's refusal code.
         */
        public String reason;
    }

    /**
     * Starts the verification of {@code host}:{@code port} for the operator {@code op}.
     */
    RegisterResult register(String host, int port, UUID op) throws IOException;

    /**
     * In-game confirmation: binds {@code op} to the affiliation and returns the bearer
     * {@link SeenResult#key}.
     */
    SeenResult seen(String token, UUID op) throws IOException;

    /**
     * Heartbeat run.
     */
    HeartbeatResult heartbeat(int affiliationId, String key, HeartbeatBody body) throws IOException;

    /**
     * Issues a personal claim token: exactly one of {@code playerRef} and {@code topicRef}
     * must be given.
     */
    PersonalLinkResult personalLink(int affiliationId, String key, String playerRef, String topicRef) throws IOException;

    /**
     * Sends one push. The envelope is passed through as is; refusals come back as
     * {@link SendResult#reason}.
     */
    SendResult send(int affiliationId, String key, String kind, String ref, String idempotencyKey,
                    JsonObject envelope) throws IOException;

    /**
     * Asks the backend to rotate the notification key.
     */
    void rotate(int affiliationId, String key) throws IOException;

    /**
     * Sends an appeal text.
     */
    void appeal(int affiliationId, String key, String text) throws IOException;

    /**
     * Hands sealed staff pushes to the backend for delivery: one {deviceId, platform, pushToken,
     * apnsEnv, envelope} per device; {@code report} marks a player report.
     */
    void staffPush(int affiliationId, String key, boolean report, JsonArray pushes) throws IOException;

    /**
     * Thrown when the backend answers with a status other than 2xx. {@link #getError()}
     * carries the error code when the answer body brought one.
     */
    class HttpException extends IOException {
        /**
         * The HTTP status as returned by getResponseCode, always outside 200 to 299 when thrown by
         * postJson.
         */
        private final int status;
        private final String error;

        /**
         * Leaves the error code null, for callers that have no body to read one from.
         */
        public HttpException(int status, String message) {
            this(status, message, null);
        }

        public HttpException(int status, String message, String error) {
            super(message);
            this.status = status;
            this.error = error;
        }

        /**
         * The error code from the answer body, or {@code null}.
         */
        public String getError() {
            return error;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * The real client (POST + JSON via {@link HttpURLConnection}). Base URL: the system property
     * {@value #BASE_URL_PROPERTY}, default {@value #DEFAULT_BASE_URL}.
     */
    class Https implements BackendClient {
        /**
         * The override lever for the backend base.
         */
        public static final String BASE_URL_PROPERTY = "tordazo.api.base";
        /**
         * Used only when the system property is unset; the constructor trims one trailing slash
         * either way.
         */
        public static final String DEFAULT_BASE_URL = "https://api.service.example";
        /**
         * Connect and read each wait at most 10 s, so a hung backend ends in a
         * SocketTimeoutException, which is an IOException.
         */
        private static final int CONNECT_TIMEOUT_MS = 10_000;
        private static final int READ_TIMEOUT_MS = 10_000;

        private final String baseUrl;

        /**
         * Base URL from the system property {@value #BASE_URL_PROPERTY}, else the default.
         */
        public Https() {
            // The property is read once here; changing it later has no effect on an instance that
            // already exists.
            this(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL));
        }

        public Https(String baseUrl) {
            if (baseUrl == null || baseUrl.isEmpty()) {
                throw new IllegalArgumentException("baseUrl is empty");
            }
            // Only one trailing slash is removed, so "base/" and "base" yield the same request
            // URLs when joined with paths that start with "/".
            this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        }

        @Override
        public RegisterResult register(String host, int port, UUID op) throws IOException {
            JsonObject body = new JsonObject();
            body.addProperty("host", host);
            body.addProperty("port", port);
            body.addProperty("operatorUuid", op.toString());
            // The null authorization means no Authorization header is sent for this call.
            JsonObject res = postJson("/owner/v1/verify", body, null);

            RegisterResult r = new RegisterResult();
            // A missing field here throws a runtime exception (from a null get) rather than an
            // IOException, unlike personalLink and send, which wrap such cases.
            r.token = res.get("token").getAsString();
            r.expiresAt = res.get("expiresAt").getAsLong();
            r.link = res.get("link").getAsString();
            return r;
        }

        @Override
        public SeenResult seen(String token, UUID op) throws IOException {
            JsonObject body = new JsonObject();
            body.addProperty("operatorUuid", op.toString());
            // URLEncoder uses form encoding, so a space in the token becomes "+" inside the path
            // segment.
            JsonObject res = postJson("/owner/v1/verify/" + urlEncode(token) + "/seen", body, null);

            SeenResult r = new SeenResult();
            r.affiliationId = res.get("affiliationId").getAsInt();
            r.key = res.get("key").getAsString();
            return r;
        }

        @Override
        public HeartbeatResult heartbeat(int affiliationId, String key, HeartbeatBody body) throws IOException {
            JsonObject res = postJson("/owner/v1/heartbeat", body.toJson(), bearer(affiliationId, key));

            HeartbeatResult r = new HeartbeatResult();
            // Both flags are required; a missing one throws from get() returning null.
            r.listed = res.get("listed").getAsBoolean();
            r.disabled = res.get("disabled").getAsBoolean();
            JsonElement latest = res.get("latestPlugin");
            // Only a JSON string is kept, so a number or null for latestPlugin yields null rather
            // than its text.
            r.latestPlugin = latest != null && latest.isJsonPrimitive()
                    && latest.getAsJsonPrimitive().isString()
                    ? latest.getAsString() : null;
            // A missing or unreadable block is a quiet null, not an error.
            r.notifications = notifyStatus(res.get("notifications"));
            return r;
        }

        @Override
        public PersonalLinkResult personalLink(int affiliationId, String key, String playerRef, String topicRef)
                throws IOException {
            // The two checks are equal when both refs are null or both are given, so for example
            // (null, "news") passes and ("p", "news") throws before any request is sent.
            if ((playerRef == null) == (topicRef == null)) {
                throw new IllegalArgumentException("exactly one of playerRef and topicRef is required");
            }
            JsonObject body = new JsonObject();
            if (playerRef != null) {
                body.addProperty("playerRef", playerRef);
            } else {
                body.addProperty("topicRef", topicRef);
            }
            String path = "/notify/v1/personal-link";
            JsonObject res = postJson(path, body, bearer(affiliationId, key));
            // A missing or wrongly typed token or expiresAt is turned into the same IOException as
            // an unparseable body.
            try {
                PersonalLinkResult r = new PersonalLinkResult();
                r.token = res.get("token").getAsString();
                r.expiresAt = res.get("expiresAt").getAsLong();
                return r;
            } catch (RuntimeException e) { // unexpected answer shape
                throw unreadable(path);
            }
        }

        @Override
        public SendResult send(int affiliationId, String key, String kind, String ref, String idempotencyKey,
                               JsonObject envelope) throws IOException {
            JsonObject body = new JsonObject();
            body.addProperty("kind", kind);
            body.addProperty("ref", ref);
            body.addProperty("idempotencyKey", idempotencyKey);
            // The envelope object is added as given, with no copy or check of its contents.
            body.add("envelope", envelope);
            String path = "/notify/v1/send";
            JsonObject res = postJson(path, body, bearer(affiliationId, key));
            try {
                SendResult r = new SendResult();
                r.accepted = res.get("accepted").getAsBoolean();
                JsonElement reason = res.get("reason");
                // An absent reason and an explicit JSON null both map to null, so callers only
                // need one null check.
                r.reason = reason != null && !reason.isJsonNull() ? reason.getAsString() : null;
                return r;
            } catch (RuntimeException e) { // unexpected answer shape
                throw unreadable(path);
            }
        }

        @Override
        public void rotate(int affiliationId, String key) throws IOException {
            // Sends an empty JSON object as the body, and the answer is parsed only to detect
            // errors.
            postJson("/notify/v1/rotate", new JsonObject(), bearer(affiliationId, key));
        }

        @Override
        public void appeal(int affiliationId, String key, String text) throws IOException {
            JsonObject body = new JsonObject();
            body.addProperty("text", text);
            postJson("/notify/v1/appeal", body, bearer(affiliationId, key));
        }

        @Override
        public void staffPush(int affiliationId, String key, boolean report, JsonArray pushes) throws IOException {
            JsonObject body = new JsonObject();
            body.addProperty("report", report);
            body.add("pushes", pushes);
            postJson("/staff/v1/push", body, bearer(affiliationId, key));
        }

        private static String bearer(int affiliationId, String key) {
            // Example: id 42 and key "k" give "Bearer 42:k"; the key is not encoded, so a colon in
            // it stays literal.
            return "Bearer " + affiliationId + ":" + key;
        }

        /**
         * The {@code notifications} block, or {@code null} if absent, not an object, or not
         * mappable onto {@link NotifyStatus}.
         */
        private static NotifyStatus notifyStatus(JsonElement block) {
            if (block == null || !block.isJsonObject()) {
                return null;
            }
            try {
                // A new Gson per call; a type mismatch such as a string where an int is expected
                // is caught and yields null.
                return new Gson().fromJson(block, NotifyStatus.class);
            } catch (RuntimeException e) { // unexpected block shape
                return null;
            }
        }

        /**
         * A 2xx answer that is not readable JSON is reported as an I/O failure.
         */
        private static IOException unreadable(String path) {
            return new IOException("POST " + path + " -> unreadable answer");
        }

        /**
         * The {@code error} code from an error body ({@code {"error":"code"}});
         * null when the body is not that.
         */
        private static String errorCode(String text) {
            try {
                // Example: {"error":"rate_limited"} gives "rate_limited", while an HTML error page
                // or {"error":5} handled by the catch gives null.
                return new JsonParser().parse(text).getAsJsonObject().get("error").getAsString();
            } catch (RuntimeException e) { // not JSON, not an object, no string answer: no code
                return null;
            }
        }

        /**
         * POST + JSON; parses the answer body as a JSON object. Non-2xx answers throw
         * {@link HttpException}.
         */
        private JsonObject postJson(String path, JsonObject body, String authorization) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            try {
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                if (authorization != null) {
                    conn.setRequestProperty("Authorization", authorization);
                }
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                // The body is serialized before the connection opens so its exact byte length can
                // be declared, which streams it instead of buffering it a second time.
                conn.setFixedLengthStreamingMode(payload.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                }
                // getResponseCode sends the request and reads the status; the body must already be
                // written by this point.
                int status = conn.getResponseCode();
                InputStream in = (status >= 200 && status < 300)
                        ? conn.getInputStream() : conn.getErrorStream();
                String text = in != null ? readAll(in) : "";
                if (status < 200 || status >= 300) {
                    // The message includes at most 200 chars of the body, and the error code is
                    // parsed from the full text.
                    throw new HttpException(status,
                            "POST " + path + " -> " + status + ": " + abbreviate(text),
                            errorCode(text));
                }
                try {
                    // A 2xx body that is valid JSON but not an object, such as [] or "ok", also
                    // ends in unreadable.
                    return new JsonParser().parse(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw unreadable(path);
                }
            } finally {
                // Runs on every path, including thrown HttpException, so no connection outlives
                // the call.
                conn.disconnect();
            }
        }

        private static String urlEncode(String s) throws IOException {
            // Naming the charset as a string declares UnsupportedEncodingException, which is why
            // this method throws IOException.
            return URLEncoder.encode(s, "UTF-8");
        }

        private static String readAll(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            char[] buf = new char[4096];
            int n;
            // Reads 4096 chars at a time until the end of the stream, decoding as UTF-8 whatever
            // the response headers say.
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        }

        private static String abbreviate(String s) {
            // Example: a 250-char body becomes its first 200 chars plus "...", which is 203 chars.
            return s.length() <= 200 ? s : s.substring(0, 200) + "...";
        }
    }
}
