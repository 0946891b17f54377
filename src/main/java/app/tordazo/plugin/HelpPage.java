/*
 * Defines the help listing as an ordered list of command entries, each pairing the text shown, the
 * text a suggest click inserts, a description and the permission node that gates it. entries
 * builds the full list for the current feature switches, and visible then filters it per sender
 * through a permission predicate while keeping the order.
 */
package app.tordazo.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The help listing, as a set of entries and the rule for which ones a sender
 * gets to see.
 */
final class HelpPage {

    /** One line on the page, already split into what is shown and what is inserted. */
    static final class Entry {
        /** What the player sees. */
        final String usage;
        /** What the suggest click places in chat, ready to finish and send. */
        final String suggest;
        final String description;
        /** The node a sender needs, or null for anyone. */
        final String permission;

        /**
         * Fields are stored as given; a null permission is what makes an entry visible to every
         * sender in visible.
         */
        Entry(String usage, String suggest, String description, String permission) {
            this.usage = usage;
            this.suggest = suggest;
            this.description = description;
            this.permission = permission;
        }
    }

    private HelpPage() {}

    /**
     * The entries in the order they are shown. The subscribe entry is only
     * listed when notifications are enabled, and the report entry only when
     * reports are enabled.
     */
    static List<Entry> entries(boolean reportsEnabled, boolean notificationsEnabled) {
        // Built fresh on each call, so callers may filter or change the result freely; the order
        // of the add calls is the order on the page.
        List<Entry> all = new ArrayList<>();
        // suggest ends with a space where the player still has to type an argument, e.g.
        // "/tordazo verify ", and has none where the command is complete as it stands.
        all.add(new Entry(
                "/tordazo verify [host[:port]]",
                "/tordazo verify ",
                "Prove you own this server to get it listed in the TordaZo app",
                "tordazo.admin"));
        all.add(new Entry(
                "/tordazo status",
                "/tordazo status",
                "Show whether the server is verified and listed",
                "tordazo.admin"));
        all.add(new Entry(
                "/tordazo name [text]",
                "/tordazo name ",
                "Set the name this server is listed under in the TordaZo app",
                "tordazo.admin"));
        // The bare staff form has its own node, unlike its list and remove forms below, which need
        // tordazo.admin.
        all.add(new Entry(
                "/tordazo staff [host[:port]]",
                "/tordazo staff",
                "Get a link to enrol your phone for staff alerts",
                "tordazo.staff"));
        all.add(new Entry(
                "/tordazo staff list",
                "/tordazo staff list",
                "List the phones enrolled for staff alerts",
                "tordazo.admin"));
        all.add(new Entry(
                "/tordazo staff remove <name>",
                "/tordazo staff remove ",
                "Remove a staff member's enrolled phones",
                "tordazo.admin"));
        all.add(new Entry(
                "/tordazo alert <text>",
                "/tordazo alert ",
                "Send an alert to every enrolled staff phone",
                "tordazo.admin"));
        // Left out of the list entirely when off, not just hidden by permission, so no sender sees
        // it whatever nodes they hold.
        if (notificationsEnabled) {
            all.add(new Entry(
                    "/tordazo subscribe [topic]",
                    "/tordazo subscribe",
                    "Get this server's notifications on your phone",
                    "tordazo.subscribe"));
        }
        all.add(new Entry(
                "/tordazo notify <topic> <text>",
                "/tordazo notify ",
                "Send a notification to a topic's subscribers",
                "tordazo.notify"));
        // The --in forms in the description are only text here; nothing in this list parses or
        // checks them.
        all.add(new Entry("/tordazo notify player <name> [--in <duration>] <text>",
                "/tordazo notify player ",
                "Send a personal notification now or later (--in 90m, 24h or 1d12h, up to 30d)",
                "tordazo.notify"));
        all.add(new Entry("/tordazo notify link <topic>",
                "/tordazo notify link ",
                "Print a topic's public link for Discord or a website",
                "tordazo.notify"));
        all.add(new Entry("/tordazo notify rotate",
                "/tordazo notify rotate",
                "Remove every phone subscription and start over",
                "tordazo.admin"));
        all.add(new Entry("/tordazo appeal <text>",
                "/tordazo appeal ",
                "Ask for a review when notifications are paused",
                "tordazo.admin"));
        // The only entry with a null permission, so once reports are enabled every sender sees it.
        if (reportsEnabled) {
            all.add(new Entry(
                    "/report <player> [reason]",
                    "/report ",
                    "Report a player to the server staff",
                    null));
        }
        return all;
    }

    /** The subset of {@code all} {@code hasPermission} allows, order kept. */
    static List<Entry> visible(List<Entry> all, Predicate<String> hasPermission) {
        // A null permission short-circuits the predicate, so hasPermission is only ever asked
        // about real node names.
        List<Entry> out = new ArrayList<>();
        for (Entry e : all) {
            if (e.permission == null || hasPermission.test(e.permission)) out.add(e);
        }
        return out;
    }
}
