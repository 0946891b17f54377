// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/** The loaded plugins, and the events delivered to their listeners. */
public class PluginManager {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<HandlerList> lists = new ArrayList<>();

    /** Adds a loaded plugin, found by its name from then on. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    public List<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    /** Each public @EventHandler method that takes one event receives that event type. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (method.getAnnotation(EventHandler.class) == null || params.length != 1
                    || !Event.class.isAssignableFrom(params[0])) {
                continue;
            }
            HandlerList list;
            try {
                list = (HandlerList) params[0].getMethod("getHandlerList").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(params[0].getName() + " has no static getHandlerList()", e);
            }
            method.setAccessible(true);
            synchronized (lists) {
                if (!lists.contains(list)) {
                    lists.add(list);
                }
            }
            list.register(plugin, event -> {
                if (!params[0].isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(listener, event);
                } catch (InvocationTargetException e) {
                    plugin.getLogger().log(Level.SEVERE, "Could not pass " + params[0].getSimpleName()
                            + " to " + plugin.getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    public void callEvent(Event event) {
        event.getHandlers().call(event);
    }

    /** Drops a disabled plugin's listeners. */
    public void unregisterAll(Plugin plugin) {
        synchronized (lists) {
            for (HandlerList list : lists) {
                list.unregisterAll(plugin);
            }
        }
    }
}
