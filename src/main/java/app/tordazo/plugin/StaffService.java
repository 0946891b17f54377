/*
 * Handles staff phone enrolment and device upkeep. startEnrolment issues a token through
 * TokenIssuer and builds a link that carries host, port and token. onEnroll later checks that
 * token against the sender, validates the push key, registers the device in StaffRegistry and only
 * then consumes the token. infoFor packs the configured command templates and the current alerts
 * into one "info" object, while the remaining handlers forward token refreshes, activity times and
 * removals to the registry.
 */
package app.tordazo.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Clock;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

public class StaffService {

    private final StaffRegistry registry;
    private final StaffConfig config;
    private final TokenIssuer tokens;
    private final Clock clock;
    /**
     * Not final: setRecentAlerts may replace it after construction, and infoFor reads whichever
     * supplier is current at call time.
     */
    private Supplier<List<Alert>> recentAlerts;

    /** Result of an enrolment attempt; caller maps it to a reply. */
    public static class EnrollOutcome {
        public final String deviceId;     // non-null on success
        public final String failureReason;
        private EnrollOutcome(String deviceId, String failureReason) {
            this.deviceId = deviceId; this.failureReason = failureReason;
        }
        /**
         * Success depends on deviceId alone, so ok(null) would read as a failure with a null
         * reason.
         */
        public boolean isOk() { return deviceId != null; }
        static EnrollOutcome ok(String id)      { return new EnrollOutcome(id, null); }
        static EnrollOutcome fail(String why)   { return new EnrollOutcome(null, why); }

        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            if (isOk()) {
                o.addProperty("t", "enrolled");
                o.addProperty("deviceId", deviceId);
            } else {
                o.addProperty("t", "enroll_failed");
                o.addProperty("reason", failureReason);
            }
            return o;
        }
    }

    public StaffService(StaffRegistry registry,
                        StaffConfig config,
                        TokenIssuer tokens,
                        Clock clock,
                        Supplier<List<Alert>> recentAlerts) {
        this.registry = registry;
        this.config = config;
        this.tokens = tokens;
        this.clock = clock;
        this.recentAlerts = recentAlerts;
    }

    // ---- Enrolment ---------------------------------------------------------

    /** Issues a short TTL token for the player and returns the QR link. Messaging
     *  the player is the caller's job. */
    public String startEnrolment(UUID player, String host, int port) {
        // The token stays pending in the issuer until onEnroll consumes it or its TTL passes.
        String token = tokens.issue(player);
        return "https://link.example/s"
                + "?h=" + host
                + "&p=" + port
                + "&t=" + token;
    }

    /**
     * Handles an enrolment message from the app. The token must have been issued to
     * the sender and the push key must decode to 32 bytes; the token is consumed only
     * once the device is registered.
     */
    public EnrollOutcome onEnroll(UUID sender,
                                  String senderName,
                                  boolean hasStaffPermission,
                                  JsonObject message) {
        // Permission is checked first, so a sender without staff permission gets "permission" even
        // with a valid token, and that token stays pending.
        if (!hasStaffPermission) {
            return EnrollOutcome.fail("permission");
        }
        String token = message.has("token") && message.get("token").isJsonPrimitive()
                ? message.get("token").getAsString() : null;
        // peek returns null for unknown or expired tokens without removing them, so a failed
        // attempt leaves a valid token usable until it expires.
        TokenIssuer.Pending p = token == null ? null : tokens.peek(token);
        // A token issued to another player is rejected with the same "token" reason as a missing
        // or expired one.
        if (p == null || !p.player.equals(sender)) {
            return EnrollOutcome.fail("token");
        }

        String pushKey = message.has("pushKey") && message.get("pushKey").isJsonPrimitive()
                ? message.get("pushKey").getAsString() : null;
        // A missing push token becomes an empty string and a missing platform becomes "android",
        // while apnsEnv stays null when absent or JSON null.
        String pushToken = message.has("pushToken") && message.get("pushToken").isJsonPrimitive()
                ? message.get("pushToken").getAsString() : "";
        String platform = message.has("platform") && message.get("platform").isJsonPrimitive()
                ? message.get("platform").getAsString() : "android";
        String apnsEnv = message.has("apnsEnv") && !message.get("apnsEnv").isJsonNull()
                ? message.get("apnsEnv").getAsString() : null;

        // A missing or malformed push key also reports "token", so the app cannot tell it apart
        // from a bad token.
        if (pushKey == null || decodeKey(pushKey) == null) {
            return EnrollOutcome.fail("token");
        }

        // An empty result from registry.add is reported as "limit".
        Optional<String> deviceId = registry.add(sender, senderName,
                new StaffRegistry.DeviceInfo(platform, pushToken, apnsEnv, pushKey));
        if (!deviceId.isPresent()) {
            return EnrollOutcome.fail("limit");
        }
        // Consuming only after a successful add means a rejected add leaves the token valid for a
        // retry.
        tokens.consume(token);
        return EnrollOutcome.ok(deviceId.get());
    }

    /**
     * Expects standard base64: invalid input throws IllegalArgumentException and maps to null, as
     * does any decoded length other than 32 bytes. For example, a 44-character padded string
     * decoding to 32 bytes passes, while one decoding to 24 bytes fails.
     */
    private static byte[] decodeKey(String b64) {
        try {
            byte[] k = Base64.getDecoder().decode(b64);
            return k.length == 32 ? k : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- Info push --------------------------------------------------------

    public JsonObject infoFor(UUID player) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "info");
        JsonArray templates = new JsonArray();
        for (StaffConfig.Template t : config.getTemplates()) {
            JsonObject tpl = new JsonObject();
            tpl.addProperty("id", t.id);
            tpl.addProperty("label", t.label);
            tpl.addProperty("command", t.command);
            tpl.addProperty("target", t.target);
            tpl.addProperty("confirm", t.confirm);
            templates.add(tpl);
        }
        o.add("templates", templates);
        JsonArray alerts = new JsonArray();
        // The supplier is queried on every call, so the alerts reflect the moment the info is
        // built.
        for (Alert a : recentAlerts.get()) alerts.add(a.toJson());
        o.add("alerts", alerts);
        return o;
    }

    // ---- Push-token refresh -----------------------------------------------

    /**
     * Updates the push token of one of the sender's devices, identified by the
     * message's deviceId. Ignored without staff permission or a deviceId.
     */
    public void onHello(UUID sender, boolean hasStaffPermission, JsonObject message) {
        if (!hasStaffPermission) return;
        String deviceId = message.has("deviceId") && message.get("deviceId").isJsonPrimitive()
                ? message.get("deviceId").getAsString() : null;
        String pushToken = message.has("pushToken") && message.get("pushToken").isJsonPrimitive()
                ? message.get("pushToken").getAsString() : null;
        // A missing pushToken still reaches the registry as null; only a missing deviceId stops
        // the update.
        if (deviceId == null) return;
        // The refresh is stamped with the service clock, unlike onJoin and onPermissionCheck,
        // which take the time from the caller.
        registry.updateToken(sender, deviceId, pushToken, clock.instant());
    }

    // ---- Lifecycle plumbing ----------------------------------------------

    public void onJoin(UUID player, Instant now) {
        registry.touch(player, now);
    }

    public void onPermissionCheck(UUID player, boolean hasStaffPermission, Instant now) {
        // Losing staff permission removes the player from the registry, while keeping it only
        // refreshes the player's timestamp.
        if (!hasStaffPermission) {
            registry.remove(player);
        } else {
            registry.touch(player, now);
        }
    }

    public void onUnenroll(UUID player, String deviceId) {
        registry.removeDevice(player, deviceId);
    }

    // ---- Accessors used by the plugin wiring ------------------------------

    public void setRecentAlerts(Supplier<List<Alert>> recentAlerts) {
        this.recentAlerts = recentAlerts;
    }

    public StaffRegistry registry() { return registry; }
}
