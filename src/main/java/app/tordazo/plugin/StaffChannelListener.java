/*
 * Receives client plugin messages on one staff channel, parses each as a JSON object, dispatches
 * it by its "t" field to StaffService, and sends any JSON reply back to the same player on the
 * same channel. The channel name is chosen from the server version by channelNameFor and fixed in
 * the constructor. Messages on other channels, messages that are empty or over the size cap, and
 * messages that are not a JSON object are dropped with no reply. handle is static and takes the
 * player's identity and staff permission as plain values, so it can be called without a live
 * Player.
 */
package app.tordazo.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class StaffChannelListener implements PluginMessageListener {

    public static final String MODERN_CHANNEL = "tordazo:staff";
    public static final String LEGACY_CHANNEL = "CC|Staff";

    /**
     * Byte cap on an incoming message, checked before any decoding; a message of exactly this
     * length is still accepted.
     */
    private static final int MAX_BYTES = 32_000;

    private final Plugin plugin;
    private final StaffService service;
    private final Logger logger;
    private final String channel;

    public StaffChannelListener(final Plugin plugin, final StaffService service, final Logger logger,
            final String channel) {
        this.plugin = plugin;
        this.service = service;
        this.logger = logger;
        this.channel = channel;
    }

    public static String channelNameFor(final String bukkitVersion) {
        // Reuses VerifyChannelListener's version test to choose between the namespaced name and
        // the legacy name.
        return VerifyChannelListener.isModernChannel(bukkitVersion) ? MODERN_CHANNEL : LEGACY_CHANNEL;
    }

    @Override
    public void onPluginMessageReceived(final String channel, final Player player, final byte[] message) {
        // Guards against being handed messages for a channel other than the one this instance was
        // built for.
        if (!this.channel.equals(channel)) {
            return;
        }
        if (message == null || message.length == 0 || message.length > MAX_BYTES) {
            return;
        }
        final JsonObject msg;
        // Any failure drops the message, including valid JSON that is not an object, because
        // getAsJsonObject throws for arrays and primitives.
        try {
            msg = new JsonParser().parse(new String(message, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return;
        }
        // Staff permission is read once, when the message arrives, and passed on as a boolean.
        final JsonObject reply = handle(this.service, player.getUniqueId(), player.getName(),
                player.hasPermission("tordazo.staff"), msg);
        if (reply == null) {
            return;
        }
        if ("enrolled".equals(reply.get("t").getAsString())) {
            this.logger.info("[TordaZo] a device of " + player.getName() + " enrolled for staff alerts");
        }
        send(player, reply);
    }

    /**
     * Returns the reply to send, or null for no reply; for example {"t":"unenroll","deviceId":"x"}
     * removes that device and returns null.
     */
    static JsonObject handle(final StaffService service, final UUID sender, final String senderName,
            final boolean hasStaff, final JsonObject msg) {
        // "t" must be a JSON primitive, so a number is accepted in its string form, while an
        // object or array counts as missing.
        final String t = msg.has("t") && msg.get("t").isJsonPrimitive() ? msg.get("t").getAsString() : null;
        if (t == null) {
            return null;
        }
        switch (t) {
            case "hello":
                service.onHello(sender, hasStaff, msg);
                // Every hello reaches the service with the permission flag, even from non-staff
                // players, but only staff get an info reply.
                return hasStaff ? service.infoFor(sender) : null;
            case "enroll":
                // Enrol always produces a reply, whatever result the service returns.
                return service.onEnroll(sender, senderName, hasStaff, msg).toJson();
            case "unenroll":
                final String deviceId = msg.has("deviceId") && msg.get("deviceId").isJsonPrimitive()
                        ? msg.get("deviceId").getAsString() : null;
                if (deviceId != null) {
                    service.onUnenroll(sender, deviceId);
                }
                return null;
            default:
                return null;
        }
    }

    private void send(final Player player, final JsonObject msg) {
        player.sendPluginMessage(this.plugin, this.channel, msg.toString().getBytes(StandardCharsets.UTF_8));
    }
}
