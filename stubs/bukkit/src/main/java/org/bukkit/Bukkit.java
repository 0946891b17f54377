// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server. */
public final class Bukkit {
    /**
     * The setServer below overwrites a server that is already set, whereas Bukkit throws
     * UnsupportedOperationException when a second server is set.
     */
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Set once by the host when it starts. */
    public static void setServer(Server running) { server = running; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static ServicesManager getServicesManager() { return server.getServicesManager(); }

    public static Messenger getMessenger() { return server.getMessenger(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }

    public static boolean getOnlineMode() { return server.getOnlineMode(); }

    public static String getBukkitVersion() { return server.getBukkitVersion(); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
}
