// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {
    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    Messenger getMessenger();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    /** The online player with this name, any case, or null. */
    Player getPlayerExact(String name);

    /** A player by name, online or not; {@link OfflinePlayer#hasPlayedBefore()} tells if known. */
    OfflinePlayer getOfflinePlayer(String name);

    boolean getOnlineMode();

    String getBukkitVersion();

    /** The address the server is bound to, "" for every interface. */
    String getIp();

    int getPort();

    ConsoleCommandSender getConsoleSender();

    /** A command some plugin.yml declares, by name or alias, or null. */
    PluginCommand getPluginCommand(String name);
}
