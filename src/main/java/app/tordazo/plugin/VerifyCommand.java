package app.tordazo.plugin;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * {@code /tordazo verify [host[:port]]}: the server-to-TordaZo verification.
 * <ol>
 *   <li>asks the verification service for a verification link;</li>
 *   <li>displays it; the operator opens it on their phone with the TordaZo
 *       app to verify the server.</li>
 * </ol>
 *
 * <p>It requires a player, as the verification is tied to the player account.
 * The address comes from the configured {@code address:} in {@code config.yml}
 * or an explicit {@code host[:port]} argument.
 */
public class VerifyCommand implements CommandExecutor {

    public static final String PERMISSION = "tordazo.admin";

    private final Plugin plugin;
    private final PluginConfig config;
    private final VerificationService service;

    public VerifyCommand(Plugin plugin, PluginConfig config, VerificationService service) {
        this.plugin = plugin;
        this.config = config;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The verification is tied to the operator's account, so it only works from a player.
        if (!(sender instanceof Player)) {
            Msg.error(sender, "Run /" + label + " verify in-game as the server operator: the verification is tied to your player account.");
            // Returning true on every path keeps Bukkit from printing the plugin.yml usage line,
            // since each path sends its own message.
            return true;
        }
        // An explicit address overrides the configured one.
        final Addresses.Address address;
        // args[0] is the subcommand itself ("verify"), so the optional address is args[1]; any
        // further arguments are ignored.
        if (args.length >= 2) {
            try {
                address = Addresses.parse(args[1]);
            } catch (IllegalArgumentException e) {
                Msg.error(sender, "'" + args[1] + "' is not a valid address (" + e.getMessage() + "). Use host or host:port.");
                return true;
            }
        } else {
            address = config.getAddress();
            if (address == null) {
                Msg.warn(sender, "This server's address is not set. Add 'address: host[:port]' to plugins/TordaZo/config.yml,");
                Msg.detail(sender, "or run /" + label + " verify host[:port].");
                return true;
            }
        }

        // The instanceof check above guarantees this cast; the player is captured for use on the
        // worker thread.
        final Player player = (Player) sender;
        Msg.info(sender, "Requesting a verification link...");
        // Network call off the main thread, messages back on it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs on an async worker, so the result and any error are handed back
                    // through runTask before messaging the sender.
                    final String link = service.start(player.getUniqueId(), address.host, address.port);
                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            Msg.ok(sender, "Open this link on your phone with the TordaZo app to verify this server:");
                            Msg.link(sender, link);
                            Msg.detail(sender, "Once the app confirms it, /" + label + " status shows the server as verified.");
                        }
                    });
                } catch (IOException e) {
                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            Msg.error(sender, "Could not start the verification: " + describe(e) + ".");
                        }
                    });
                }
            }
        });
        // The actual reply comes later from the scheduled tasks; this only acknowledges the
        // command.
        return true;
    }

    /**
     * HTTP 429 gets a retry hint, other HTTP statuses are shown by number, and any other
     * IOException is reported as a network error.
     */
    private static String describe(IOException e) {
        if (e instanceof BackendClient.HttpException) {
            int status = ((BackendClient.HttpException) e).getStatus();
            if (status == 429) return "TordaZo is rate-limiting verification requests (HTTP 429) - wait a minute and try again";
            return "TordaZo answered HTTP " + status;
        }
        return "network error while contacting TordaZo";
    }
}
