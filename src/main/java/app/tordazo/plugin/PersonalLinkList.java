package app.tordazo.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Who personal messages may reach: the players who got a personal link.
 * Stored as a list of UUIDs under "players".
 */
public class PersonalLinkList extends NotifyDataFile {

    /**
     * Insertion order keeps the written file stable, and a duplicate UUID is kept once.
     */
    private final Set<UUID> players = new LinkedHashSet<>();

    public PersonalLinkList(File file, Logger logger) {
        super(file, logger);
        // A missing "players" key yields an empty list, and the set starts empty.
        for (String id : read().getStringList("players")) {
            try {
                players.add(UUID.fromString(id));
            } catch (IllegalArgumentException skip) {
                // A mangled entry is skipped; the rest of the file still loads.
            }
        }
    }

    public synchronized void add(UUID player) {
        // Marked dirty only on a real change, so adding a known player does not rewrite the file.
        if (players.add(player)) {
            dirty = true;
        }
    }

    public synchronized boolean contains(UUID player) {
        return players.contains(player);
    }

    public synchronized List<UUID> entries() {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new ArrayList<>(players);
    }

    public synchronized void clear() {
        players.clear();
        dirty = true;
    }

    @Override
    void write(YamlConfiguration yaml) {
        List<String> ids = new ArrayList<>(players.size());
        for (UUID player : players) {
            ids.add(player.toString());
        }
        yaml.set("players", ids);
    }
}
