// Stand-in for a Minecraft server, not the real thing: the console server's plugin channels.
package standin.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

/** The plugin channels: incoming ones with their listeners, and the outgoing ones. */
public class ServerMessenger implements Messenger {
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();
    private final List<Object[]> outgoing = new CopyOnWriteArrayList<>();

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel,
            PluginMessageListener listener) {
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(plugin, channel, listener);
        incoming.add(registration);
        return registration;
    }

    @Override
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
        for (PluginMessageListenerRegistration in : incoming) {
            if (in.getChannel().equals(channel) && in.getPlugin().isEnabled()) {
                in.getListener().onPluginMessageReceived(channel, source, message);
                any = true;
            }
        }
        return any;
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(in -> in.getPlugin() == plugin);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.removeIf(o -> o[0] == plugin);
    }
}
