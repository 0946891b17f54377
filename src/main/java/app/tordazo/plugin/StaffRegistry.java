/*
 * Stores enrolled staff devices grouped by player UUID and writes the whole set to one JSON array
 * file after each change. The constructor loads the file. If loading fails in any way, the
 * registry starts empty and the unreadable file is moved aside so the next save does not overwrite
 * it. All public methods are synchronized on the instance, and the private save is called only
 * from them. add enforces a per-player cap and a total cap, and pruneStale removes devices not
 * seen within the stale window.
 */
package app.tordazo.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

public class StaffRegistry {

    public static final int MAX_DEVICES_PER_PLAYER = 3;

    public static final int MAX_DEVICES_TOTAL = 30;

    /**
     * 30 days, that is 2,592,000 seconds.
     */
    public static final long STALE_AFTER_SECONDS = 30L * 24 * 60 * 60;

    private final File file;

    /**
     * Device details from an enrolment request; add copies them into a Device, along with a
     * generated id, the player's name and a timestamp.
     */
    public static class DeviceInfo {
        public final String platform;
        public final String pushToken;
        public final String apnsEnv;
        public final String pushKey;

        public DeviceInfo(final String platform, final String pushToken, final String apnsEnv,
                final String pushKey) {
            this.platform = platform;
            this.pushToken = pushToken;
            this.apnsEnv = apnsEnv;
            this.pushKey = pushKey;
        }
    }

    /**
     * Mutable entry that has the same fields as one object in the file.
     */
    public static class Device {
        public UUID player;
        public String name;
        public String deviceId;
        public String platform;
        public String pushToken;
        public String apnsEnv;
        public String pushKey;

        /**
         * Epoch seconds of the last enrolment, token update or touch.
         */
        public long lastSeen;
    }

    /**
     * Insertion order keeps all() and the file in a stable order; lists left empty by removals
     * stay in the map.
     */
    private final Map<UUID, List<Device>> byPlayer = new LinkedHashMap<>();

    public StaffRegistry(final File file) {
        this.file = file;
        try {
            load();
        } catch (Exception e) {
            System.err.println("[TordaZo] could not read " + file + " (" + e.getMessage()
                    + "), starting with an empty staff registry");
            byPlayer.clear();
            preserveCorruptFile();
        }
    }

    private void preserveCorruptFile() {
        if (!file.exists()) {
            return;
        }
        // The suffix is the current epoch milliseconds, so repeated failures keep separate copies.
        File aside = new File(file.getAbsoluteFile().getParentFile(),
                file.getName() + ".corrupt-" + System.currentTimeMillis());
        try {
            Files.move(file.toPath(), aside.toPath());
        } catch (IOException e) {
            System.err.println("[TordaZo] could not preserve corrupt " + file
                    + " as " + aside.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Returns the new device id, or empty when a cap would be exceeded. An existing device with
     * the same non-empty push token is removed first, so a player with 3 devices who re-enrols one
     * of those phones drops to 2 and the add succeeds.
     */
    public synchronized Optional<String> add(final UUID player, final String name, final DeviceInfo d) {
        final List<Device> mine = byPlayer.computeIfAbsent(player, k -> new ArrayList<>());

        if (d.pushToken != null && !d.pushToken.isEmpty()) {
            mine.removeIf(old -> d.pushToken.equals(old.pushToken));
        }
        if (mine.size() >= MAX_DEVICES_PER_PLAYER) {
            return Optional.empty();
        }
        // The total is counted after the dedupe above, across all players.
        if (all().size() >= MAX_DEVICES_TOTAL) {
            return Optional.empty();
        }
        final Device dev = new Device();
        dev.player = player;
        dev.name = name;
        // The id is generated here, never taken from the request.
        dev.deviceId = UUID.randomUUID().toString();
        dev.platform = d.platform;
        dev.pushToken = d.pushToken;
        dev.apnsEnv = d.apnsEnv;
        dev.pushKey = d.pushKey;
        dev.lastSeen = Instant.now().getEpochSecond();
        mine.add(dev);
        save();
        return Optional.of(dev.deviceId);
    }

    /**
     * Removes every device of the player; the file is rewritten only if the player had an entry.
     */
    public synchronized void remove(final UUID player) {
        if (byPlayer.remove(player) != null) {
            save();
        }
    }

    public synchronized void removeDevice(final UUID player, final String deviceId) {
        final List<Device> mine = byPlayer.get(player);
        if (mine == null) {
            return;
        }
        // Matching is by exact device id; an unknown id changes nothing and writes nothing.
        if (mine.removeIf(d -> d.deviceId.equals(deviceId))) {
            save();
        }
    }

    /**
     * An unknown player or device is ignored. A null or empty token keeps the stored one, while
     * lastSeen is refreshed either way.
     */
    public synchronized void updateToken(final UUID player, final String deviceId, final String pushToken,
            final Instant now) {
        final Device d = find(byPlayer.get(player), deviceId);
        if (d == null) {
            return;
        }
        if (pushToken != null && !pushToken.isEmpty()) {
            d.pushToken = pushToken;
        }
        d.lastSeen = now.getEpochSecond();
        save();
    }

    /**
     * Matches stored names case-insensitively across all players and returns how many devices
     * went; devices with a null name never match.
     */
    public synchronized int removeByName(final String name) {
        int removed = 0;
        for (final Map.Entry<UUID, List<Device>> e : byPlayer.entrySet()) {
            final int before = e.getValue().size();
            e.getValue().removeIf(d -> d.name != null && d.name.equalsIgnoreCase(name));
            removed += before - e.getValue().size();
        }
        if (removed > 0) {
            save();
        }
        return removed;
    }

    public synchronized void pruneStale(final Instant now) {
        // Example: with now at 3,000,000 the cutoff is 408,000, so a device last seen at 400,000
        // is removed; the test is strict, so one seen exactly 30 days ago stays.
        final long cutoff = now.getEpochSecond() - STALE_AFTER_SECONDS;
        boolean changed = false;
        for (final List<Device> mine : byPlayer.values()) {
            if (mine.removeIf(d -> d.lastSeen < cutoff)) {
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    /**
     * Refreshes every device of the player to the same time; a player with no devices causes no
     * write.
     */
    public synchronized void touch(final UUID player, final Instant now) {
        final List<Device> mine = byPlayer.get(player);
        if (mine == null || mine.isEmpty()) {
            return;
        }
        for (final Device d : mine) {
            d.lastSeen = now.getEpochSecond();
        }
        save();
    }

    /**
     * Returns a new list, but the Device objects in it are the registry's own mutable instances.
     */
    public synchronized List<Device> all() {
        final List<Device> out = new ArrayList<>();
        for (final List<Device> mine : byPlayer.values()) {
            out.addAll(mine);
        }
        return out;
    }

    /**
     * Gives the caller a copy of the list, so later changes to the registry do not show in it.
     */
    public synchronized List<Device> devicesOf(final UUID player) {
        return new ArrayList<>(byPlayer.getOrDefault(player, new ArrayList<>()));
    }

    private static Device find(final List<Device> mine, final String deviceId) {
        if (mine == null) {
            return null;
        }
        for (final Device d : mine) {
            if (d.deviceId.equals(deviceId)) {
                return d;
            }
        }
        return null;
    }

    /**
     * A missing or blank file means an empty registry. Every field except apnsEnv is required, and
     * a missing one throws to the constructor; name, pushToken and pushKey may be JSON null.
     */
    private void load() throws IOException {
        if (!file.exists()) {
            return;
        }
        final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (text.trim().isEmpty()) {
            return;
        }
        // The top level must be an array; getAsJsonArray throws otherwise, and the constructor
        // handles it.
        final JsonArray arr = new JsonParser().parse(text).getAsJsonArray();
        for (int i = 0; i < arr.size(); i++) {
            final JsonObject o = arr.get(i).getAsJsonObject();
            final Device d = new Device();
            d.player = UUID.fromString(o.get("player").getAsString());
            d.name = o.get("name").isJsonNull() ? null : o.get("name").getAsString();
            d.deviceId = o.get("deviceId").getAsString();
            d.platform = o.get("platform").getAsString();
            d.pushToken = o.get("pushToken").isJsonNull() ? null : o.get("pushToken").getAsString();
            // apnsEnv may be absent, which matches save writing it only when it is non-null.
            d.apnsEnv = o.has("apnsEnv") && !o.get("apnsEnv").isJsonNull()
                    ? o.get("apnsEnv").getAsString() : null;
            d.pushKey = o.get("pushKey").isJsonNull() ? null : o.get("pushKey").getAsString();
            d.lastSeen = o.get("lastSeen").getAsLong();
            byPlayer.computeIfAbsent(d.player, k -> new ArrayList<>()).add(d);
        }
    }

    /**
     * Writes the whole registry through PushKeyStore.writeAtomic. On an I/O error it only prints
     * to stderr, so memory and the file can differ until the next successful save.
     */
    private void save() {
        try {
            final File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            final JsonArray arr = new JsonArray();
            for (final Device d : all()) {
                final JsonObject o = new JsonObject();
                o.addProperty("player", d.player.toString());
                // Gson stores a null string as JSON null, which load reads back as null for name,
                // pushToken and pushKey.
                o.addProperty("name", d.name);
                o.addProperty("deviceId", d.deviceId);
                o.addProperty("platform", d.platform);
                o.addProperty("pushToken", d.pushToken);
                if (d.apnsEnv != null) {
                    o.addProperty("apnsEnv", d.apnsEnv);
                }
                o.addProperty("pushKey", d.pushKey);
                o.addProperty("lastSeen", d.lastSeen);
                arr.add(o);
            }
            PushKeyStore.writeAtomic(file, arr.toString().getBytes(StandardCharsets.UTF_8),
                    Logger.getLogger(StaffRegistry.class.getName()));
        } catch (IOException e) {
            System.err.println("[TordaZo] could not write " + file + ": " + e.getMessage());
        }
    }
}
