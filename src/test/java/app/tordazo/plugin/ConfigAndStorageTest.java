/*
 * Unit tests that build each config and storage class straight from YAML text or from files in a
 * temporary directory, with no running server. A logger whose only handler collects message text
 * into a list lets the tests assert on the exact warnings those classes log. JUnit makes a new
 * test instance per method, so each test gets its own directory, logger and empty warnings list.
 * Persistence is checked by writing with one instance and reading with a second built on the same
 * file.
 */
package app.tordazo.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config.yml settings that are dropped when bad, and the files the plugin keeps. */
class ConfigAndStorageTest {

    /**
     * JUnit creates this directory afresh for each test and deletes it afterwards; every
     * credential, schedule and state file lives in it.
     */
    @TempDir
    Path dir;
    /**
     * Messages in the order they were logged; the address test reads index 0, so nothing may log
     * earlier in that test.
     */
    final List<String> warnings = new ArrayList<>();
    final Logger logger = Logger.getAnonymousLogger();

    {
        // Keeps records away from the parent handlers, so the list is their only destination and
        // nothing reaches the console.
        logger.setUseParentHandlers(false);
        // getAnonymousLogger gives a new logger on each call, so this handler is attached once per
        // test instance and handlers never pile up.
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Stores the raw message, unformatted; assertions compare it against the full
                // text, including the "[TordaZo]" prefix.
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * loadFromString throws on malformed text, which fails the test before any config class sees
     * it.
     */
    static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        return yaml;
    }

    @Test
    void notifyConfigDropsBadTopicsAndKeepsTen() throws Exception {
        // enabled is the quoted string 'yes', not a YAML boolean, and the test expects it to read
        // as disabled. zero (limit 0), noname (no name) and the second vip (same id) are dropped.
        // That keeps player and vip; the first eight of the ten t-entries bring the count to ten,
        // so t8 and t9 are left out.
        StringBuilder text = new StringBuilder("notifications:\n  enabled: 'yes'\n  topics:\n"
                + "  - {id: player, name: P, max-per-day: 1}\n"
                + "  - {id: zero, name: Z, max-per-day: 0}\n"
                + "  - {id: noname, max-per-day: 1}\n"
                + "  - {id: vip, name: VIP, max-per-day: 2, permission: server.vip, listed: false}\n"
                + "  - {id: vip, name: Again, max-per-day: 2}\n");
        for (int i = 0; i < 10; i++) {
            text.append("  - {id: t").append(i).append(", name: T, max-per-day: 1}\n");
        }
        // The config gets a key-lookup function rather than the YAML object itself.
        NotifyConfig config = new NotifyConfig(yaml(text.toString())::get, logger);
        assertFalse(config.enabled);
        // skip-if-online is absent from the text, so this checks its default.
        assertTrue(config.skipIfOnline);
        assertEquals(10, config.topics.size());
        // A permission makes the topic restricted; listed: false is kept as written.
        assertTrue(config.find("vip").restricted());
        assertFalse(config.find("vip").listed);
        assertNull(config.find("t9"));
        // The first vip is the one kept; the later entry with the same id is logged with this
        // exact text.
        assertTrue(warnings.contains("[TordaZo] duplicate notification topic id 'vip' dropped"));
        // startsWith, because a reason follows the topic name.
        assertTrue(warnings.stream().anyMatch(w -> w.startsWith("[TordaZo] notification topic 'zero' dropped")));
    }

    @Test
    void staffConfigDropsBadActionsAndDefaultsWithoutASection() throws Exception {
        // Only the first action survives: slash has a command starting with '/', odd has the
        // unknown target world, and the second kick repeats an id. The negative cooldown comes out
        // as 0.
        StaffConfig config = new StaffConfig(yaml("staff:\n  reports: false\n  report-cooldown-seconds: -5\n"
                + "  staff-actions:\n"
                + "  - {id: kick, command: 'kick {player}', confirm: false}\n"
                + "  - {id: slash, command: '/ban {player}'}\n"
                + "  - {id: odd, command: 'x', target: world}\n"
                + "  - {id: kick, command: 'kick again'}\n").getConfigurationSection("staff"), logger);
        assertFalse(config.reportsEnabled());
        assertEquals(0, config.reportCooldownSeconds());
        assertEquals(1, config.getTemplates().size());
        assertEquals("kick", config.getTemplates().get(0).label);
        assertFalse(config.getTemplates().get(0).confirm);
        // A null section gives the defaults: reports on and a 30 second cooldown.
        StaffConfig none = new StaffConfig(null, logger);
        assertTrue(none.reportsEnabled());
        assertEquals(30, none.reportCooldownSeconds());
    }

    @Test
    void pluginConfigWarnsAndGivesNoAddressWhenInvalid() throws Exception {
        // Port 99999 is above 65535, so the whole address is rejected, leaving no address and a
        // warning.
        PluginConfig config = new PluginConfig(yaml("address: 'mc.example.com:99999'\n"), logger);
        assertNull(config.getAddress());
        assertTrue(warnings.get(0).startsWith("[TordaZo] the 'address' in config.yml is not valid"));
        // An invalid address does not turn listing off.
        assertTrue(config.isListing());
        assertEquals(25566, new PluginConfig(yaml("address: h:25566\n"), logger).getAddress().port);
    }

    @Test
    void credentialsKeepTheOtherPartAndAnUnreadableFileThrows() throws Exception {
        File file = dir.resolve("credentials.yml").toFile();
        CredentialStore store = new CredentialStore(file, logger);
        // Before anything is saved the file does not exist and load gives null.
        assertNull(store.load());
        // The secret is saved first, and the later save of id and key must keep it; the colon in
        // "k:ey" checks that the key survives the YAML round trip.
        store.saveNotifySecret(new byte[] {1, 2, 3});
        store.save(42, "k:ey");
        assertEquals(42, store.load().affiliationId);
        assertEquals("k:ey", store.load().key);
        assertArrayEquals(new byte[] {1, 2, 3}, store.loadNotifySecret());
        // An unclosed flow sequence makes load throw IOException, unlike the missing file, which
        // gave null.
        Files.write(file.toPath(), "key: [unclosed".getBytes());
        assertThrows(IOException.class, store::load);
    }

    @Test
    void scheduleBoundsEachPlayerReplacesByKeyPollsInDueOrderAndReloads() {
        File file = dir.resolve("schedule.yml").toFile();
        NotifySchedule schedule = new NotifySchedule(file, logger);
        UUID p = UUID.randomUUID();
        // Due times 99 down to 94 for m1 to m6; every add is accepted.
        for (int i = 1; i <= 6; i++) {
            assertTrue(schedule.add(p, null, "m" + i, 100 - i));
        }
        schedule.add(p, "vote", "old", 500);
        // Same key "vote", so "new" replaces "old" instead of adding. Five entries per player
        // remain: m1 and m2 are gone and m3 is first.
        schedule.add(p, "vote", "new", 50);
        assertEquals(5, schedule.entries().size());
        assertEquals("m3", schedule.entries().get(0).text);
        // Writes the schedule out so that a second instance can read it from the file.
        schedule.flush();
        NotifySchedule reloaded = new NotifySchedule(file, logger);
        // Due at 94 or earlier: "new" (50) and m6 (94) come out earliest-due first; m4 is due at
        // 96, so nothing is left at 95 after m5.
        assertEquals("new", reloaded.pollDue(94).text);
        assertEquals("m6", reloaded.pollDue(94).text);
        assertEquals("m5", reloaded.pollDue(95).text);
        assertNull(reloaded.pollDue(95));
    }

    @Test
    void premiumFollowsOnlinePlayersAndIsKeptWhileNobodyIsOnline() {
        NotifyStateFile state = new NotifyStateFile(dir.resolve("state.yml").toFile(), logger);
        List<org.bukkit.entity.Player> online = new ArrayList<>();
        // The supplier is asked on each call, so the changes the test makes to the list take
        // effect.
        PremiumDetector detector = new PremiumDetector(state, () -> online);
        // With nobody online and nothing stored, the answer follows the argument.
        assertTrue(detector.premium(true));
        assertFalse(detector.premium(false));
        // A UUID made from "OfflinePlayer:" plus the name, the form offline-mode servers use,
        // turns the answer to false.
        online.add(Fakes.player(UUID.nameUUIDFromBytes("OfflinePlayer:x".getBytes()), "x", true));
        assertFalse(detector.premium(false));
        // A random version 4 UUID, the form online accounts have, turns it to true.
        online.set(0, Fakes.player(UUID.randomUUID(), "y", true));
        assertTrue(detector.premium(false));
        online.clear();
        // A new detector on the same state file, with nobody online, still answers true: the last
        // answer was stored in the file.
        assertTrue(new PremiumDetector(new NotifyStateFile(dir.resolve("state.yml").toFile(), logger),
                () -> online).premium(false));
    }
}
