// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
