// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The plugin channels: incoming ones with their listeners, and the outgoing ones. */
public class Messenger {
    private final List<Object[]> incoming = new CopyOnWriteArrayList<>();
    private final List<Object[]> outgoing = new CopyOnWriteArrayList<>();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Object[] {plugin, channel, listener});
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(new Object[] {plugin, channel});
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        for (Object[] o : outgoing) {
            if (o[0] == plugin && o[1].equals(channel)) {
                return true;
            }
        }
        return false;
    }

    /** Hands a message from the player's client to each listener of that channel; false when none. */
    public boolean dispatchIncomingMessage(Player source, String channel, byte[] message) {
        boolean any = false;
        for (Object[] in : incoming) {
            if (in[1].equals(channel) && ((Plugin) in[0]).isEnabled()) {
                ((PluginMessageListener) in[2]).onPluginMessageReceived(channel, source, message);
                any = true;
            }
        }
        return any;
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(in -> in[0] == plugin);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.removeIf(o -> o[0] == plugin);
    }
}
