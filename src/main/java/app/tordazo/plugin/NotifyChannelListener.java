/*
 * Receives "opened" reports from players' clients on one plugin channel and turns the valid ones
 * into NotificationOpenedEvent callbacks. Each message first passes a per-player rate limit and a
 * size cap. It is then parsed as JSON, its message id is looked up through the sent function, and
 * it is checked against the entry's owner. The recent map holds the rate-limit state across calls.
 * Any runtime failure while handling a message is logged by exception class name and otherwise
 * swallowed.
 */
package app.tordazo.plugin;

import app.tordazo.plugin.api.NotificationOpenedEvent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class NotifyChannelListener implements PluginMessageListener {

    public static final String MODERN_CHANNEL = "tordazo:notify";

    public static final String LEGACY_CHANNEL = "CC|Notify";

    /**
     * Messages longer than this many bytes are dropped before any parsing.
     */
    private static final int MAX_BYTES = 32000;

    /**
     * A player gets this many messages per WINDOW_SECONDS. The slot is taken before the size and
     * JSON checks, so null, oversized or malformed messages also use it up.
     */
    static final int MAX_PER_MINUTE = 3;

    private static final long WINDOW_SECONDS = 60;

    /**
     * Exactly 22 characters from letters, digits, '_' and '-'. Anything shorter, longer or with
     * other characters is rejected.
     */
    private static final Pattern MID = Pattern.compile("[A-Za-z0-9_-]{22}");

    private final String channel;
    /**
     * Maps a message id to its sent-log entry, or null for an unknown id, which ends handling
     * without a log line.
     */
    private final Function<String, MidLog.Entry> sent;
    private final Consumer<NotificationOpenedEvent> events;
    private final LongSupplier clockSeconds;
    private final Logger logger;

    /**
     * Per-player queue of accepted message times in clock seconds, oldest first. Players with an
     * empty queue are removed by allow.
     */
    private final Map<UUID, ArrayDeque<Long>> recent = new HashMap<UUID, ArrayDeque<Long>>();

    public NotifyChannelListener(String channel, Function<String, MidLog.Entry> sent,
            Consumer<NotificationOpenedEvent> events, LongSupplier clockSeconds, Logger logger) {
        this.channel = channel;
        this.sent = sent;
        this.events = events;
        this.clockSeconds = clockSeconds;
        this.logger = logger;
    }

    /**
     * Chooses the namespaced channel or the legacy one from the same version test that
     * VerifyChannelListener uses.
     */
    public static String channelNameFor(String bukkitVersion) {
        return VerifyChannelListener.isModernChannel(bukkitVersion) ? MODERN_CHANNEL : LEGACY_CHANNEL;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages on any channel other than the one this instance was built for are ignored.
        if (!this.channel.equals(channel)) {
            return;
        }
        try {
            UUID uuid = player.getUniqueId();
            if (!allow(uuid)) {
                return;
            }
            if (message == null || message.length > MAX_BYTES) {
                return;
            }

            // openedMid returns null for every rejected payload, and then the sent log is not
            // consulted at all.
            String mid = openedMid(message);
            MidLog.Entry entry = mid == null ? null : sent.apply(mid);
            if (entry == null) {
                return;
            }

            // A personal notification may only be reported by the player it was sent to.
            if ("player".equals(entry.kind) && !uuid.equals(entry.uuid)) {
                return;
            }
            // Topic notifications reach this point from any player who knows the id; only "player"
            // entries are tied to one UUID.
            events.accept(new NotificationOpenedEvent(player, mid, entry.kind, entry.topicId));
        } catch (RuntimeException e) {
            logger.warning("[TordaZo] could not handle an opened notification: "
                    + e.getClass().getSimpleName());
        }
    }

    /**
     * Decodes the bytes as UTF-8 JSON and accepts only an object whose "t" is the string "opened"
     * and whose "mid" string matches MID. For example, {"t":"opened","mid":123} yields null,
     * because string() refuses non-string values.
     */
    private static String openedMid(byte[] message) {
        try {
            JsonElement json = new JsonParser().parse(new String(message, StandardCharsets.UTF_8));
            if (!json.isJsonObject()) {
                return null;
            }
            JsonObject object = json.getAsJsonObject();
            if (!"opened".equals(string(object, "t"))) {
                return null;
            }
            String mid = string(object, "mid");
            return (mid != null && MID.matcher(mid).matches()) ? mid : null;
        } catch (RuntimeException | StackOverflowError malformed) {
            return null;
        }
    }

    /**
     * Returns the member only when it is a JSON string. Numbers, booleans, null, arrays and
     * objects give null rather than being converted.
     */
    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString())
                ? value.getAsString()
                : null;
    }

    /**
     * Sliding window over the last WINDOW_SECONDS. With accepted times 0, 10 and 20, a call at 59
     * is refused (3 queued). At 60 the time 0 is pruned (60 - 0 >= 60), leaving 2, so the call is
     * accepted.
     */
    private boolean allow(UUID uuid) {
        long now = clockSeconds.getAsLong();

        // Drop timestamps outside the window and forget players with none left.
        Iterator<ArrayDeque<Long>> it = recent.values().iterator();
        while (it.hasNext()) {
            ArrayDeque<Long> times = it.next();
            while (!times.isEmpty() && now - times.peekFirst() >= WINDOW_SECONDS) {
                times.pollFirst();
            }
            if (times.isEmpty()) {
                it.remove();
            }
        }
        ArrayDeque<Long> times = recent.get(uuid);
        if (times == null) {
            times = new ArrayDeque<Long>();
            recent.put(uuid, times);
        }
        // A refused call records no time, so repeated attempts do not extend the lockout.
        if (times.size() >= MAX_PER_MINUTE) {
            return false;
        }
        times.addLast(now);
        return true;
    }
}
