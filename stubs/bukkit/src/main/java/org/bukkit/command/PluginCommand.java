// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command declared in a plugin.yml, run by the executor the plugin sets. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin owner) {
        super(name);
        this.usage = usage;
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the command; a false answer from the executor sends the usage line. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null || !owner.isEnabled()) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return out == null ? Collections.<String>emptyList() : out;
    }
}
