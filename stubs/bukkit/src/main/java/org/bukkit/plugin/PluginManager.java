// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** The loaded plugins, and the events delivered to their listeners. */
public interface PluginManager {
    /** The plugin with this name, or null. */
    Plugin getPlugin(String name);

    /** Each public @EventHandler method that takes one event receives that event type. */
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
