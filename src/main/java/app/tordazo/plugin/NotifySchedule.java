package app.tordazo.plugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Scheduled personal notifications, kept in one file so they survive a restart.
 */
public class NotifySchedule extends NotifyDataFile {

    /** Most entries kept per player; the oldest-added is dropped beyond it. */
    public static final int MAX_PER_PLAYER = 5;

    /** Most entries kept in total; the one due latest is dropped beyond it. */
    public static final int MAX_TOTAL = 10_000;

    /**
     * One scheduled message. {@code key}, when set, replaces an earlier entry for the same
     * player with the same key.
     */
    public static final class Entry {

        public final UUID player;
        public final String key;
        public final String text;
        public final long due;

        Entry(UUID player, String key, String text, long due) {
            this.player = player;
            this.key = key;
            this.text = text;
            this.due = due;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public NotifySchedule(File file, Logger logger) {
        super(file, logger);
        // Entries without a player string, text or numeric due are skipped; key is optional.
        for (Map<?, ?> raw : read().getMapList("entries")) {
            Object player = raw.get("player");
            String key = string(raw.get("key"));
            String text = string(raw.get("text"));
            Object due = raw.get("due");
            if (!(player instanceof String) || text == null || !(due instanceof Number)) {
                continue;
            }
            try {
                // UUID.fromString throws IllegalArgumentException on a malformed id.
                entries.add(new Entry(UUID.fromString((String) player), key, text,
                        ((Number) due).longValue()));
            } catch (IllegalArgumentException skipped) {
                // one hand-edited entry must not cost the rest of the queue
            }
        }
    }

    private static String string(Object value) {
        // YAML binary values load as byte[], so they are decoded as UTF-8 text.
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value instanceof String ? (String) value : null;
    }

    /**
     * Returns whether the new entry is still kept: the total bound can drop it.
     */
    public synchronized boolean add(UUID player, String key, String text, long due) {
        // A new entry with this key replaces the old one.
        if (key != null) {
            // Runs backwards so each removal doesn't shift entries not yet visited.
            for (int i = entries.size() - 1; i >= 0; i--) {
                Entry e = entries.get(i);
                if (e.player.equals(player) && key.equals(e.key)) {
                    entries.remove(i);
                }
            }
        }
        Entry added = new Entry(player, key, text, due);
        entries.add(added);
        dirty = true;

        // Bound the player first by dropping their oldest-added entry, then the total by
        // dropping the entry due latest.
        int mine = 0;
        // List order is add order, so the first match is this player's oldest-added. A key
        // replacement re-appends, so it counts as newest.
        int oldest = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).player.equals(player)) {
                mine++;
                if (oldest < 0) {
                    oldest = i;
                }
            }
        }
        // Removes at most one. The bound holds as long as the player was within it before this
        // add. A player's 6th entry drops their first.
        if (mine > MAX_PER_PLAYER) {
            entries.remove(oldest);
        }
        if (entries.size() > MAX_TOTAL) {
            int latest = 0;
            for (int i = 1; i < entries.size(); i++) {
                // On equal due times the later-added entry is dropped.
                if (entries.get(i).due >= entries.get(latest).due) {
                    latest = i;
                }
            }
            // Returns false only when the new entry itself was due latest and got dropped.
            return entries.remove(latest) != added;
        }
        return true;
    }

    /**
     * Removes and returns the entry due soonest at or before {@code now}, or null if none is due.
     */
    public synchronized Entry pollDue(long now) {
        int soonest = -1;
        for (int i = 0; i < entries.size(); i++) {
            long due = entries.get(i).due;
            // Strict "<" keeps the earliest-added among entries due at the same time.
            if (due <= now && (soonest < 0 || due < entries.get(soonest).due)) {
                soonest = i;
            }
        }
        if (soonest < 0) {
            return null;
        }
        dirty = true;
        return entries.remove(soonest);
    }

    public synchronized List<Entry> entries() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<>(entries);
    }

    /** Removes every entry. */
    public synchronized void clear() {
        entries.clear();
        dirty = true;
    }

    @Override
    void write(YamlConfiguration yaml) {
        List<Map<String, Object>> out = new ArrayList<>(entries.size());
        for (Entry e : entries) {
            Map<String, Object> raw = new LinkedHashMap<>();
            raw.put("player", e.player.toString());
            // The key is omitted when null; the constructor reads a missing key back as null.
            if (e.key != null) {
                raw.put("key", e.key);
            }
            raw.put("text", e.text);
            raw.put("due", e.due);
            out.add(raw);
        }
        yaml.set("entries", out);
    }
}
