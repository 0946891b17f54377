/*
 * Handles the staff subcommand, where args[0] is the subcommand word and options start at args[1].
 * "list" and "remove <name>" work for any sender and act on the service's device registry. Any
 * other form must be run by a player: it takes a server address from args[1] or, failing that,
 * from the plugin config, starts an enrolment for that player and prints the link it returns. The
 * injected Clock is used only to work out how long ago each listed device was seen. Every path
 * returns true, so Bukkit never prints the command's usage text.
 */
package app.tordazo.plugin;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class StaffCommand implements CommandExecutor {

    private final Plugin plugin;
    private final PluginConfig config;
    private final StaffService service;
    private final Clock clock;

    public StaffCommand(final Plugin plugin, final PluginConfig config, final StaffService service,
            final Clock clock) {
        this.plugin = plugin;
        this.config = config;
        this.service = service;
        this.clock = clock;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label,
            final String[] args) {
        // "list" and "remove" are checked before the Player test, so the console can use them.
        if (args.length >= 2 && args[1].equalsIgnoreCase("list")) {
            list(sender);
            return true;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("remove")) {
            if (args.length < 3) {
                Msg.warn(sender, "Usage: /" + label + " staff remove <name>");
                return true;
            }
            // The match is made against stored names across every player, so all phones under that
            // name go at once. Two matches print "Removed 2 phones of <name>."
            final int removed = this.service.registry().removeByName(args[2]);
            if (removed == 0) {
                Msg.warn(sender, "No enrolled phone found for '" + args[2] + "'. See /" + label + " staff list.");
            } else {
                Msg.ok(sender, "Removed " + removed + (removed == 1 ? " phone" : " phones") + " of " + args[2] + ".");
            }
            return true;
        }

        // Enrolment is keyed to the sender's UUID, so only a player can start one.
        if (!(sender instanceof Player)) {
            Msg.error(sender, "Run /" + label + " staff in-game: the enrolment is tied to your player account.");
            return true;
        }

        final Addresses.Address address;
        // Any second argument other than "list" or "remove" is read as host or host:port, and the
        // parser's message is shown when it fails.
        if (args.length >= 2) {
            try {
                address = Addresses.parse(args[1]);
            } catch (IllegalArgumentException e) {
                Msg.error(sender, "'" + args[1] + "' is not a valid address (" + e.getMessage()
                        + "). Use host or host:port.");
                return true;
            }
        } else {
            address = this.config.getAddress();
            if (address == null) {
                Msg.warn(sender, "This server's address is not set. Add 'address: host[:port]' to plugins/TordaZo/"
                        + "config.yml,");
                Msg.detail(sender, "or run /" + label + " staff host[:port].");
                return true;
            }
        }

        final Player player = (Player) sender;
        // Host and port come from whichever address was resolved above.
        final String link = this.service.startEnrolment(player.getUniqueId(), address.host, address.port);
        Msg.ok(sender, "Open this link on the phone you want to enrol for staff alerts:");
        Msg.link(sender, link);
        Msg.detail(sender, "The phone needs the TordaZo app. The link works once and expires in 15 minutes.");
        return true;
    }

    private void list(final CommandSender sender) {
        // Case-insensitive keys merge names that differ only in case into one row, which keeps the
        // first spelling seen, and they sort the rows alphabetically.
        final Map<String, List<StaffRegistry.Device>> byName =
                new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (final StaffRegistry.Device d : this.service.registry().all()) {
            // Devices with a null or empty name are grouped together under "(unknown)".
            final String name = d.name == null || d.name.isEmpty() ? "(unknown)" : d.name;
            byName.computeIfAbsent(name, k -> new ArrayList<>()).add(d);
        }
        Msg.header(sender, "Staff phones");
        if (byName.isEmpty()) {
            Msg.info(sender, "No phone is enrolled yet. Staff run /tordazo staff to enrol one.");
            return;
        }
        // Epoch seconds, the same unit as Device.lastSeen.
        final long now = this.clock.instant().getEpochSecond();
        for (final Map.Entry<String, List<StaffRegistry.Device>> e : byName.entrySet()) {
            final StringBuilder phones = new StringBuilder();
            for (final StaffRegistry.Device d : e.getValue()) {
                if (phones.length() > 0) {
                    phones.append(", ");
                }
                // Builds a row value such as "android (seen 5 min ago), phone (seen just now)"; a
                // null platform prints as "phone".
                phones.append(d.platform == null ? "phone" : d.platform)
                      .append(" (seen ").append(ago(now - d.lastSeen)).append(")");
            }
            Msg.row(sender, e.getKey(), ChatColor.WHITE.toString() + phones);
        }
        Msg.detail(sender, "Remove one with /tordazo staff remove <name>.");
    }

    /**
     * Integer division truncates, and each unit starts at two of itself, so counts are never below
     * 2. 7199 gives "119 min ago", 7200 gives "2 h ago" and 172800 gives "2 days ago". A negative
     * age, with lastSeen ahead of the clock, gives "just now".
     */
    static String ago(final long seconds) {
        if (seconds < 120) {
            return "just now";
        }
        if (seconds < 2 * 3600) {
            return (seconds / 60) + " min ago";
        }
        if (seconds < 2 * 86400) {
            return (seconds / 3600) + " h ago";
        }
        return (seconds / 86400) + " days ago";
    }
}
