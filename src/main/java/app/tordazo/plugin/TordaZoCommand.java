package app.tordazo.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /tordazo <subcommand>}: hands args, unchanged, to the subcommand's executor behind the
 * permission the help page lists for it, and shows the help page otherwise. Also runs
 * {@code /tordazo alert} and {@code /report}.
 */
class TordaZoCommand implements CommandExecutor, TabCompleter {

    private final Map<String, CommandExecutor> subcommands;
    private final SubscribeCommand subscribe;
    private final AlertService alerts;
    private final StaffConfig staffConfig;
    private final NotifyConfig notifyConfig;

    TordaZoCommand(Map<String, CommandExecutor> subcommands, SubscribeCommand subscribe,
                   AlertService alerts, StaffConfig staffConfig, NotifyConfig notifyConfig) {
        this.subcommands = subcommands;
        this.subscribe = subscribe;
        this.alerts = alerts;
        this.staffConfig = staffConfig;
        this.notifyConfig = notifyConfig;
        subcommands.put("subscribe", subscribe);
        subcommands.put("alert", (sender, command, label, args) -> alert(sender, args));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if ("report".equals(command.getName())) {
            report(sender, args);
            return true;
        }
        CommandExecutor executor = args.length == 0 ? null : subcommands.get(args[0].toLowerCase(Locale.ROOT));
        if (executor == null) {
            help(sender);
            return true;
        }
        if (!sender.hasPermission(permission(args))) {
            Msg.error(sender, "You don't have permission to use /" + label + " " + args[0] + ".");
            return true;
        }
        return executor.onCommand(sender, command, label, args);
    }

    /** The node HelpPage lists for the form of the command that args give. */
    static String permission(String[] args) {
        String second = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "subscribe":
                return "tordazo.subscribe";
            case "notify":
                return second.equals("rotate") ? "tordazo.admin" : "tordazo.notify";
            case "staff":
                return second.equals("list") || second.equals("remove") ? "tordazo.admin" : "tordazo.staff";
            default:
                return "tordazo.admin";
        }
    }

    private void help(CommandSender sender) {
        Msg.header(sender, "TordaZo");
        for (HelpPage.Entry e : HelpPage.visible(
                HelpPage.entries(staffConfig.reportsEnabled(), notifyConfig.enabled), sender::hasPermission)) {
            if (!NotifyMessages.clickable(sender, ChatColor.GRAY + e.description + ": ", e.usage,
                    ClickEvent.Action.SUGGEST_COMMAND, e.suggest, e.description)) {
                sender.sendMessage(ChatColor.YELLOW + e.usage + ChatColor.GRAY + " - " + e.description);
            }
        }
    }

    private boolean alert(CommandSender sender, String[] args) {
        String text = NotifyCommand.join(args, 1).trim();
        if (text.isEmpty()) {
            Msg.warn(sender, "Usage: /tordazo alert <text>");
            return true;
        }
        alerts.raise(alerts.create("staffAlert", sender.getName(), text, null));
        Msg.ok(sender, "Alert sent to the staff.");
        return true;
    }

    private void report(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            Msg.error(sender, "Only players can report someone.");
            return;
        }
        if (args.length == 0) {
            Msg.warn(sender, "Usage: /report <player> [reason]");
            return;
        }
        Player player = (Player) sender;
        switch (alerts.tryReport(player.getUniqueId(), args[0], NotifyCommand.join(args, 1), player.getName())) {
            case ACCEPTED:
                Msg.ok(sender, "Thanks, the staff got your report about " + args[0] + ".");
                break;
            case DISABLED:
                Msg.error(sender, "Reports are not enabled on this server.");
                break;
            case COOLDOWN:
                Msg.warn(sender, "You sent a report a moment ago. Wait a little before the next one.");
                break;
            default:
                Msg.error(sender, "'" + args[0] + "' is not a player name.");
                break;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!"tordazo".equals(command.getName()) || args.length != 2 || !args[0].equalsIgnoreCase("subscribe")
                || !sender.hasPermission("tordazo.subscribe")) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (String option : subscribe.completions(sender)) {
            if (option.startsWith(args[1].toLowerCase(Locale.ROOT))) {
                out.add(option);
            }
        }
        return out;
    }
}
