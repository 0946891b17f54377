/*
 * Test doubles for the plugin tests: a backend client that records its calls and plays back
 * scripted send answers, a clock that the test sets by hand, and players built as dynamic proxies.
 * Every method of the backend except send gives fixed answers, and send pulls its answers one by
 * one from the front of a list the test fills beforehand. The recording lists and counters are
 * plain fields that the tests read directly after driving the plugin.
 */
package app.tordazo.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Test doubles for the rule tests: a backend, a clock and players. */
final class Fakes {

    private Fakes() {}

    /** A backend whose send answers come from a script; it records what it was sent. */
    static class Backend implements BackendClient {
        /** Each send takes the next: an IOException to throw, or a SendResult to answer. */
        final List<Object> sendScript = new ArrayList<>();
        /**
         * One "kind idempotencyKey" string per send call, in call order.
         */
        final List<String> sent = new ArrayList<>();
        final List<JsonArray> staffPushes = new ArrayList<>();
        /**
         * Null until a test sets it; seen returns it as it is.
         */
        SeenResult seen;
        int rotations;

        @Override
        public RegisterResult register(String host, int port, UUID op) {
            RegisterResult r = new RegisterResult();
            r.token = "tok";
            r.expiresAt = 100;
            r.link = "link";
            return r;
        }

        @Override
        public SeenResult seen(String token, UUID op) {
            return seen;
        }

        @Override
        public HeartbeatResult heartbeat(int affiliationId, String key, HeartbeatBody body) {
            return new HeartbeatResult();
        }

        @Override
        public PersonalLinkResult personalLink(int affiliationId, String key, String playerRef, String topicRef) {
            PersonalLinkResult r = new PersonalLinkResult();
            r.token = "t";
            return r;
        }

        @Override
        public SendResult send(int affiliationId, String key, String kind, String ref, String idempotencyKey,
                               JsonObject envelope) throws IOException {
            // The call is recorded before the script is read, so a scripted failure still shows up
            // in sent.
            sent.add(kind + " " + idempotencyKey);
            // An empty script means accepted; otherwise the oldest entry is used up by this call.
            Object next = sendScript.isEmpty() ? accepted() : sendScript.remove(0);
            if (next instanceof IOException) {
                throw (IOException) next;
            }
            // Any entry that is not an IOException has to be a SendResult.
            return (SendResult) next;
        }

        @Override
        public void rotate(int affiliationId, String key) {
            rotations++;
        }

        @Override
        public void appeal(int affiliationId, String key, String text) {
        }

        @Override
        public void staffPush(int affiliationId, String key, boolean report, JsonArray pushes) {
            // Only the pushes array is kept; the report flag is not recorded.
            staffPushes.add(pushes);
        }

        static SendResult accepted() {
            // Only accepted is set; every other field keeps its default value.
            SendResult r = new SendResult();
            r.accepted = true;
            return r;
        }
    }

    /** A clock the test moves by hand. */
    static final class MutableClock extends Clock {
        /**
         * Tests move time by assigning this field; instant() returns it unchanged.
         */
        Instant now = Instant.ofEpochSecond(1_000_000);

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // Returns itself, so every view of the clock shares the one hand-set instant.
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }

    /** A player with a UUID, a name and a fixed answer to every permission. */
    static Player player(UUID uuid, String name, boolean permitted) {
        // Only the four named methods are answered and any other returns null. A Player method
        // with a primitive return type then throws NullPointerException, because a proxy cannot
        // unbox null.
        return (Player) Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getUniqueId":
                            return uuid;
                        case "getName":
                            return name;
                        case "hasPermission":
                        // permitted is both the answer to every permission check and whether the
                        // player counts as online.
                        case "isOnline":
                            return permitted;
                        default:
                            return null;
                    }
                });
    }
}
