// Stand-in for the TordaZo backend, not the real thing: a small HTTP server on 127.0.0.1 that does the
// work of each endpoint the plugin calls (verification, heartbeat, notification links and sends, key
// rotation, appeals, staff pushes), with its state in memory, and a console for the backend's own side.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** The backend. Run: java -jar backend-standin.jar PORT [--latest-plugin VERSION] */
public class Backend {

    private static final long DAY = 86400L;
    private static final int SERVER_CAP = 20;
    private static final long TOKEN_SECONDS = 15 * 60L;

    /** A verified server and everything the backend keeps about it. */
    private static final class Affiliation {
        final int id;
        final String key;
        final String address;
        String name = "";
        boolean listing;
        boolean disabled;
        /** Null until a heartbeat declares the notifications block. */
        Map<String, JsonObject> topics;
        boolean personal;
        String state = "active";
        Long until;
        Long halfCapsUntil;
        final Map<String, List<Long>> topicSends = new HashMap<>();
        final List<Long> personalSends = new ArrayList<>();
        final Map<String, Set<String>> subscribers = new HashMap<>();
        final Set<String> personalSubscribers = new HashSet<>();
        final Map<String, JsonObject> answers = new HashMap<>();

        Affiliation(int id, String key, String address) {
            this.id = id;
            this.key = key;
            this.address = address;
        }
    }

    /** An HTTP error answer. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private final int port;
    private final String latestPlugin;
    private final Consumer<String> out;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> pendingVerifications = new HashMap<>();
    private final Map<Integer, Affiliation> affiliations = new LinkedHashMap<>();
    private HttpServer http;

    public Backend(int port, String latestPlugin, Consumer<String> out) {
        this.port = port;
        this.latestPlugin = latestPlugin;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("Usage: java -jar backend-standin.jar PORT [--latest-plugin VERSION]");
            return;
        }
        String latest = args.length > 2 && args[1].equals("--latest-plugin") ? args[2] : null;
        Backend backend = new Backend(Integer.parseInt(args[0]), latest, System.out::println);
        backend.start();
        System.out.println("Console: pause <affiliationId> <minutes> | off <id> | active <id>"
                + " | disable <id> | enable <id> | stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            backend.console(line.trim());
        }
        backend.stop();
    }

    /** Starts listening on 127.0.0.1; returns the port (useful with port 0). */
    public int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.start();
        out.accept("Backend stand-in on http://127.0.0.1:" + http.getAddress().getPort());
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** One line of the backend's own console. */
    public synchronized void console(String line) {
        String[] w = line.split(" +");
        Affiliation a = null;
        try {
            a = affiliations.get(Integer.parseInt(w[1]));
        } catch (RuntimeException e) {
            // handled below
        }
        if (a == null) {
            out.accept("Usage: pause <affiliationId> <minutes> | off <id> | active <id> | disable <id> | enable <id>");
            return;
        }
        long now = now();
        switch (w[0]) {
            case "pause":
                a.state = "paused";
                a.until = now + Long.parseLong(w[2]) * 60L;
                a.halfCapsUntil = a.until + 30 * DAY;
                break;
            case "off":
                a.state = "off";
                break;
            case "active":
                a.state = "active";
                break;
            case "disable":
                a.disabled = true;
                break;
            case "enable":
                a.disabled = false;
                break;
            default:
                out.accept("Unknown command " + w[0]);
                return;
        }
        out.accept("Affiliation " + a.id + ": notifications " + a.state + (a.until != null && a.state.equals("paused")
                ? " until " + a.until : "") + ", " + (a.disabled ? "disabled" : "not disabled"));
    }

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            if (!ex.getRequestMethod().equals("POST")) {
                throw new Refusal(405, "method_not_allowed");
            }
            JsonObject body;
            try {
                body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Refusal(400, "bad_request");
            }
            answer = route(ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("Authorization"), body);
        } catch (Refusal r) {
            status = r.status;
            answer = new JsonObject();
            answer.addProperty("error", r.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private synchronized JsonObject route(String path, String authorization, JsonObject body) throws Refusal {
        if (path.equals("/owner/v1/verify")) {
            return verify(body);
        }
        if (path.startsWith("/owner/v1/verify/") && path.endsWith("/seen")) {
            return seen(path.substring("/owner/v1/verify/".length(), path.length() - "/seen".length()), body);
        }
        Affiliation a = authorized(authorization);
        switch (path) {
            case "/owner/v1/heartbeat":
                return heartbeat(a, body);
            case "/notify/v1/personal-link":
                return personalLink(a, body);
            case "/notify/v1/send":
                return send(a, body);
            case "/notify/v1/rotate":
                a.topicSends.clear();
                a.personalSends.clear();
                a.subscribers.clear();
                a.personalSubscribers.clear();
                a.answers.clear();
                out.accept("Rotate from " + a.id + ": subscribers and counts cleared");
                return new JsonObject();
            case "/notify/v1/appeal":
                out.accept("Appeal from " + a.id + ": " + string(body, "text"));
                return new JsonObject();
            case "/staff/v1/push":
                return staffPush(a, body);
            default:
                throw new Refusal(404, "not_found");
        }
    }

    private JsonObject verify(JsonObject body) throws Refusal {
        String host = string(body, "host");
        String operator = string(body, "operatorUuid");
        if (host == null || operator == null || !body.has("port")) {
            throw new Refusal(400, "bad_request");
        }
        String token = randomToken(24);
        JsonObject pending = new JsonObject();
        pending.addProperty("address", host + ":" + body.get("port").getAsInt());
        pending.addProperty("operatorUuid", operator);
        pending.addProperty("expiresAt", now() + TOKEN_SECONDS);
        pendingVerifications.put(token, pending);
        out.accept("Verification of " + pending.get("address").getAsString() + " started by " + operator);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("expiresAt", pending.get("expiresAt").getAsLong());
        answer.addProperty("link", "http://127.0.0.1:" + http.getAddress().getPort() + "/v/" + token);
        return answer;
    }

    private JsonObject seen(String token, JsonObject body) throws Refusal {
        JsonObject pending = pendingVerifications.get(token);
        if (pending == null || pending.get("expiresAt").getAsLong() <= now()) {
            pendingVerifications.remove(token);
            throw new Refusal(410, "unknown_token");
        }
        if (!pending.get("operatorUuid").getAsString().equals(string(body, "operatorUuid"))) {
            throw new Refusal(403, "wrong_operator");
        }
        pendingVerifications.remove(token);
        Affiliation a = new Affiliation(affiliations.size() + 1, randomToken(24), pending.get("address").getAsString());
        affiliations.put(a.id, a);
        out.accept("Affiliation " + a.id + " created for " + a.address);
        JsonObject answer = new JsonObject();
        answer.addProperty("affiliationId", a.id);
        answer.addProperty("key", a.key);
        return answer;
    }

    private Affiliation authorized(String authorization) throws Refusal {
        if (authorization != null && authorization.startsWith("Bearer ")) {
            String[] idKey = authorization.substring("Bearer ".length()).split(":", 2);
            try {
                Affiliation a = affiliations.get(Integer.parseInt(idKey[0]));
                if (a != null && idKey.length == 2 && a.key.equals(idKey[1])) {
                    return a;
                }
            } catch (NumberFormatException e) {
                // refused below
            }
        }
        throw new Refusal(401, "bad_credentials");
    }

    private JsonObject heartbeat(Affiliation a, JsonObject body) {
        a.name = body.has("name") && !body.get("name").isJsonNull() ? body.get("name").getAsString() : "";
        a.listing = body.has("listing") && body.get("listing").getAsBoolean();
        JsonElement block = body.get("notifications");
        a.topics = null;
        if (block != null && block.isJsonObject()) {
            a.topics = new LinkedHashMap<>();
            for (JsonElement t : block.getAsJsonObject().getAsJsonArray("topics")) {
                a.topics.put(t.getAsJsonObject().get("ref").getAsString(), t.getAsJsonObject());
            }
            a.personal = block.getAsJsonObject().get("personal").getAsBoolean();
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("listed", a.listing && !a.name.isEmpty() && !a.disabled);
        answer.addProperty("disabled", a.disabled);
        if (latestPlugin != null) {
            answer.addProperty("latestPlugin", latestPlugin);
        }
        if (a.topics != null) {
            answer.add("notifications", status(a));
        }
        out.accept("Heartbeat from " + a.id + ": " + body);
        return answer;
    }

    private JsonObject status(Affiliation a) {
        long now = now();
        if (a.state.equals("paused") && a.until <= now) {
            a.state = "active";
        }
        JsonObject s = new JsonObject();
        s.addProperty("state", a.state);
        if (!a.state.equals("active")) {
            s.addProperty("reason", "reports");
        }
        if (a.state.equals("paused")) {
            s.addProperty("until", a.until);
        }
        if (a.halfCapsUntil != null && a.halfCapsUntil > now) {
            s.addProperty("halfCapsUntil", a.halfCapsUntil);
        }
        s.addProperty("serverCap", cap(a, SERVER_CAP));
        s.addProperty("serverSentToday", serverSentToday(a));
        JsonArray topics = new JsonArray();
        for (Map.Entry<String, JsonObject> t : a.topics.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("ref", t.getKey());
            o.addProperty("subscribers", a.subscribers.getOrDefault(t.getKey(), new HashSet<>()).size());
            o.addProperty("sentToday", recent(a.topicSends.get(t.getKey())));
            o.addProperty("cap", cap(a, t.getValue().get("maxPerDay").getAsInt()));
            topics.add(o);
        }
        s.add("topics", topics);
        s.addProperty("personalSubscribers", a.personalSubscribers.size());
        s.addProperty("personalSentToday", recent(a.personalSends));
        return s;
    }

    private JsonObject personalLink(Affiliation a, JsonObject body) throws Refusal {
        String playerRef = string(body, "playerRef");
        String topicRef = string(body, "topicRef");
        if (a.topics == null || a.state.equals("off")) {
            throw new Refusal(403, "disabled");
        }
        if (playerRef != null && !a.personal) {
            throw new Refusal(403, "personal_disabled");
        }
        if (playerRef == null && (topicRef == null || !a.topics.containsKey(topicRef)
                || !a.topics.get(topicRef).get("restricted").getAsBoolean())) {
            throw new Refusal(404, "unknown_topic");
        }
        if (status(a).get("state").getAsString().equals("paused")) {
            throw new Refusal(409, "paused");
        }
        String token = randomToken(16);
        // The stand-in has no phone to open the link: the player or topic counts as subscribed now.
        if (playerRef != null) {
            a.personalSubscribers.add(playerRef);
        } else {
            a.subscribers.computeIfAbsent(topicRef, k -> new HashSet<>()).add(token);
        }
        out.accept("Personal link for " + a.id + ": " + (playerRef != null ? "player " + playerRef : "topic " + topicRef));
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("expiresAt", now() + TOKEN_SECONDS);
        return answer;
    }

    private JsonObject send(Affiliation a, JsonObject body) throws Refusal {
        String kind = string(body, "kind");
        String ref = string(body, "ref");
        String idempotencyKey = string(body, "idempotencyKey");
        JsonElement envelope = body.get("envelope");
        if (kind == null || ref == null || idempotencyKey == null || envelope == null || !envelope.isJsonObject()) {
            throw new Refusal(400, "bad_request");
        }
        JsonObject earlier = a.answers.get(idempotencyKey);
        if (earlier != null) {
            return earlier;
        }
        String reason = refusal(a, kind, ref);
        JsonObject answer = new JsonObject();
        answer.addProperty("accepted", reason == null);
        if (reason == null) {
            (kind.equals("topic") ? a.topicSends.computeIfAbsent(ref, k -> new ArrayList<>()) : a.personalSends).add(now());
            out.accept("Send accepted for " + a.id + " (" + kind + " " + ref + "): " + envelope);
        } else {
            answer.addProperty("reason", reason);
            out.accept("Send refused for " + a.id + " (" + kind + " " + ref + "): " + reason);
        }
        a.answers.put(idempotencyKey, answer);
        return answer;
    }

    /** Why a send is refused, or null. */
    private String refusal(Affiliation a, String kind, String ref) {
        String state = a.topics == null ? "active" : status(a).get("state").getAsString();
        if (state.equals("paused") || state.equals("off")) {
            return state;
        }
        if (kind.equals("player")) {
            return a.topics == null || !a.personal ? "personal_disabled" : null;
        }
        if (a.topics == null || !a.topics.containsKey(ref)) {
            return "unknown_topic";
        }
        if (recent(a.topicSends.get(ref)) >= cap(a, a.topics.get(ref).get("maxPerDay").getAsInt())) {
            return "topic_cap";
        }
        return serverSentToday(a) >= cap(a, SERVER_CAP) ? "server_cap" : null;
    }

    private JsonObject staffPush(Affiliation a, JsonObject body) throws Refusal {
        JsonElement pushes = body.get("pushes");
        if (pushes == null || !pushes.isJsonArray()) {
            throw new Refusal(400, "bad_request");
        }
        int reached = 0;
        for (JsonElement p : pushes.getAsJsonArray()) {
            JsonObject push = p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
            JsonElement envelope = push.get("envelope");
            if (string(push, "deviceId") != null && string(push, "pushToken") != null
                    && !string(push, "pushToken").isEmpty() && envelope != null && envelope.isJsonObject()
                    && decodes(envelope.getAsJsonObject(), "nonce") && decodes(envelope.getAsJsonObject(), "ct")) {
                reached++;
            }
        }
        boolean report = body.has("report") && body.get("report").getAsBoolean();
        out.accept("Staff push from " + a.id + (report ? " (report)" : "") + ": reached " + reached + " of "
                + pushes.getAsJsonArray().size() + " devices");
        JsonObject answer = new JsonObject();
        answer.addProperty("reached", reached);
        return answer;
    }

    private static boolean decodes(JsonObject envelope, String field) {
        try {
            return string(envelope, field) != null && Base64.getUrlDecoder().decode(string(envelope, field)).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private int serverSentToday(Affiliation a) {
        int n = 0;
        for (List<Long> sends : a.topicSends.values()) {
            n += recent(sends);
        }
        return n;
    }

    /** A daily cap, halved while the half-caps period after a pause runs. */
    private int cap(Affiliation a, int full) {
        return a.halfCapsUntil != null && a.halfCapsUntil > now() ? Math.max(1, full / 2) : full;
    }

    /** How many of these send times fall in the last 24 hours. */
    private int recent(List<Long> sends) {
        if (sends == null) {
            return 0;
        }
        long from = now() - DAY;
        int n = 0;
        for (long t : sends) {
            if (t > from) {
                n++;
            }
        }
        return n;
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
