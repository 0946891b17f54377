// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
