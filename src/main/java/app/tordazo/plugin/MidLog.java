package app.tordazo.plugin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * The notifications sent lately, by message id, so an "opened" report can be checked against
 * them. Held in memory, at most {@value #MAX_ENTRIES} entries and {@value #MAX_AGE_SECONDS} s old.
 */
class MidLog {

    static final int MAX_ENTRIES = 10_000;
    static final long MAX_AGE_SECONDS = 7L * 86400L;

    /** One sent notification. */
    static final class Entry {
        final String kind;
        final String topicId;
        final UUID uuid;
        final long ts;

        Entry(String kind, String topicId, UUID uuid, long ts) {
            this.kind = kind;
            this.topicId = topicId;
            this.uuid = uuid;
            this.ts = ts;
        }
    }

    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    private final LongSupplier clockSeconds;

    MidLog(LongSupplier clockSeconds) {
        this.clockSeconds = clockSeconds;
    }

    synchronized void put(String mid, String kind, String topicId, UUID uuid, long ts) {
        entries.put(mid, new Entry(kind, topicId, uuid, ts));
        long oldest = clockSeconds.getAsLong() - MAX_AGE_SECONDS;
        Iterator<Entry> it = entries.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (entries.size() <= MAX_ENTRIES && e.ts > oldest) {
                break;
            }
            it.remove();
        }
    }

    /** The entry, or null when unknown or too old. */
    synchronized Entry get(String mid) {
        Entry e = entries.get(mid);
        return e == null || e.ts <= clockSeconds.getAsLong() - MAX_AGE_SECONDS ? null : e;
    }

    synchronized void clear() {
        entries.clear();
    }
}
