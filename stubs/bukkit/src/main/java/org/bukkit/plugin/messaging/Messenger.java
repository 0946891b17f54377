// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** The plugin channels: incoming ones with their listeners, and the outgoing ones. */
public interface Messenger {
    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel,
            PluginMessageListener listener);

    void registerOutgoingPluginChannel(Plugin plugin, String channel);
}
