// Stand-in for a Minecraft server, not the real thing: the console server's plugin manager.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** The loaded plugins, and the events delivered to their listeners. */
public class ServerPluginManager implements PluginManager {
    private final Map<String, Plugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<HandlerList> lists = new ArrayList<>();

    /** Adds a loaded plugin, found by its name from then on. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    public List<Plugin> getPlugins() {
        synchronized (plugins) {
            return new ArrayList<>(plugins.values());
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are searched here, and a disabled plugin is not refused; Bukkit also
        // finds the class's own non-public handler methods and throws when the plugin is not
        // enabled.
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
            // The handler's priority and ignoreCancelled settings are never read here, unlike
            // Bukkit, which orders handlers by priority and skips cancelled events when asked.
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

    @Override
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
