// Stand-in for a Minecraft server, not the real thing: the console server's services manager.
package standin.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Services that plugins offer each other, one provider per type (the highest priority wins). */
public class ServerServicesManager implements ServicesManager {
    private final Map<Class<?>, Object[]> providers = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        Object[] old = providers.get(service);
        if (old == null || ((ServicePriority) old[2]).compareTo(priority) <= 0) {
            providers.put(service, new Object[] {provider, plugin, priority});
        }
    }

    @Override
    public <T> T load(Class<T> service) {
        Object[] entry = providers.get(service);
        return entry == null ? null : service.cast(entry[0]);
    }

    /** Drops what a plugin registered, when it is disabled. */
    public void unregisterAll(Plugin plugin) {
        providers.values().removeIf(entry -> entry[1] == plugin);
    }
}
