// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** An online player. */
public interface Player extends CommandSender, OfflinePlayer {
    @Override
    UUID getUniqueId();

    /** Sends a plugin message to the player's client on an outgoing channel the plugin registered. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);

    Spigot spigot();

    /** Chat components. */
    abstract class Spigot {
        public abstract void sendMessage(BaseComponent... components);
    }
}
