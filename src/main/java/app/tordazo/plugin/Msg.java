package app.tordazo.plugin;

import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * The chat helpers every command answers through: one prefix and one colour per kind of line.
 */
final class Msg {

    /** Starts every plugin line. */
    static final String PREFIX = ChatColor.DARK_AQUA + "[TordaZo] ";

    private Msg() {}

    static void ok(CommandSender to, String text) {
        to.sendMessage(PREFIX + ChatColor.GREEN + text);
    }

    static void info(CommandSender to, String text) {
        to.sendMessage(PREFIX + ChatColor.WHITE + text);
    }

    static void warn(CommandSender to, String text) {
        to.sendMessage(PREFIX + ChatColor.YELLOW + text);
    }

    static void error(CommandSender to, String text) {
        to.sendMessage(PREFIX + ChatColor.RED + text);
    }

    /** A follow-up line under one of the above. */
    static void detail(CommandSender to, String text) {
        to.sendMessage(ChatColor.GRAY + text);
    }

    /** A link: a click opens it for a player; others get the address as a line. */
    static void link(CommandSender to, String url) {
        if (!NotifyMessages.clickable(to, PREFIX, url, ClickEvent.Action.OPEN_URL, url, "Open the link")) {
            to.sendMessage(PREFIX + ChatColor.AQUA + url);
        }
    }

    static void header(CommandSender to, String title) {
        to.sendMessage(ChatColor.GOLD + "--- " + title + " ---");
    }

    static void row(CommandSender to, String label, String value) {
        to.sendMessage(ChatColor.GRAY + label + ": " + ChatColor.WHITE + value);
    }

    static String good(String text) {
        return ChatColor.GREEN + text + ChatColor.WHITE;
    }

    static String bad(String text) {
        return ChatColor.RED + text + ChatColor.WHITE;
    }

    static String unknown(String text) {
        return ChatColor.GRAY + text + ChatColor.WHITE;
    }
}
