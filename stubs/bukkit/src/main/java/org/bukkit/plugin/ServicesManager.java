// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Services that plugins offer each other, one provider per type (the highest priority wins). */
public class ServicesManager {
    private final Map<Class<?>, Object[]> providers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        Object[] old = providers.get(service);
        if (old == null || ((ServicePriority) old[2]).compareTo(priority) <= 0) {
            providers.put(service, new Object[] {provider, plugin, priority});
        }
    }

    /** The provider, or null. */
    public <T> T load(Class<T> service) {
        Object[] entry = providers.get(service);
        return entry == null ? null : service.cast(entry[0]);
    }

    /** Drops what a plugin registered, when it is disabled. */
    public void unregisterAll(Plugin plugin) {
        providers.values().removeIf(entry -> entry[1] == plugin);
    }
}
