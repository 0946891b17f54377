/*
 * Checks the parsing helpers for addresses, server names, delays, version comparison and command
 * permission nodes, one case per assertion.
 */
package app.tordazo.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules for what operators type: addresses, names, delays, versions and help nodes. */
class ParsingRulesTest {

    @Test
    void addressesSplitAtTheLastColonAndNormaliseTheHost() {
        // Spaces and a trailing dot are removed and the host is lowercased; the port follows the
        // last colon, and 25565 applies when none is given.
        Addresses.Address a = Addresses.parse(" Mc.Example.com.:25566 ");
        assertEquals("mc.example.com", a.host);
        assertEquals(25566, a.port);
        assertEquals(25565, Addresses.parse("play.example.com").port);
        assertEquals("a.b:1", Addresses.key("A.B.", 1));
        // An empty port, a port over 65535 and a host that is empty once its dot is dropped are
        // all refused.
        assertThrows(IllegalArgumentException.class, () -> Addresses.parse("host:"));
        assertThrows(IllegalArgumentException.class, () -> Addresses.parse("host:70000"));
        assertThrows(IllegalArgumentException.class, () -> Addresses.parse(".:25565"));
    }

    @Test
    void serverNamesFollowTheRule() {
        // The decomposed e with a combining accent comes back as one composed character.
        assertEquals("Caf\u00e9 & Co", ServerNameRule.check("Cafe\u0301 & Co").name);
        assertEquals("names cannot contain colour codes (\u00a7 or &6)", ServerNameRule.check("Gold&Co").reason);
        assertEquals("leading, trailing or double spaces are not allowed", ServerNameRule.check("My  Server").reason);
        assertEquals("include at least one letter", ServerNameRule.check("123").reason);
        assertEquals("emoji and other special symbols are not allowed", ServerNameRule.check("Fun \uD83D\uDE00").reason);
        assertEquals("allowed punctuation is . - _ ' & ! : + ( ) | ,", ServerNameRule.check("a#b").reason);
    }

    @Test
    void delaysAreDaysHoursMinutesUpToThirtyDays() {
        assertEquals(5400, NotifyCommand.parseDuration("90m"));
        // 1d12h is 86400 + 43200 = 129600 seconds; 30d is the ceiling, so 30d1m fails.
        assertEquals(129600, NotifyCommand.parseDuration("1d12h"));
        assertEquals(2592000, NotifyCommand.parseDuration("30d"));
        assertEquals(-1, NotifyCommand.parseDuration("30d1m"));
        assertEquals(-1, NotifyCommand.parseDuration(""));
        // Units must run days, hours, minutes in that order.
        assertEquals(-1, NotifyCommand.parseDuration("12h1d"));
    }

    @Test
    void onlyAHigherReadableVersionIsNewer() {
        assertTrue(Versions.isNewer("1.10.0", "1.9.3"));
        // Equal versions written with different part counts are not newer, and neither is a null
        // or non-numeric one.
        assertFalse(Versions.isNewer("1.2", "1.2.0"));
        assertFalse(Versions.isNewer("1.1.9", "1.2"));
        assertFalse(Versions.isNewer(null, "1.0"));
        assertFalse(Versions.isNewer("latest", "1.0"));
    }

    @Test
    void eachCommandFormNeedsTheNodeTheHelpPageLists() {
        assertEquals("tordazo.subscribe", TordaZoCommand.permission(new String[] {"subscribe", "news"}));
        assertEquals("tordazo.notify", TordaZoCommand.permission(new String[] {"notify", "player"}));
        // Subcommand words are matched without regard to case.
        assertEquals("tordazo.admin", TordaZoCommand.permission(new String[] {"NOTIFY", "Rotate"}));
        assertEquals("tordazo.staff", TordaZoCommand.permission(new String[] {"staff", "play.example.com"}));
        assertEquals("tordazo.admin", TordaZoCommand.permission(new String[] {"staff", "remove", "x"}));
        assertEquals("tordazo.admin", TordaZoCommand.permission(new String[] {"appeal"}));
    }
}
