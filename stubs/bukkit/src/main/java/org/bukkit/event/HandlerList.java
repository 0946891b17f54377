// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The handlers registered for one event type, each with the plugin that owns it. */
public class HandlerList {
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();

    public void register(Object owner, Consumer<Event> handler) {
        handlers.add(new Object[] {owner, handler});
    }

    public void unregisterAll(Object owner) {
        handlers.removeIf(h -> h[0] == owner);
    }

    @SuppressWarnings("unchecked")
    public void call(Event event) {
        for (Object[] h : handlers) {
            ((Consumer<Event>) h[1]).accept(event);
        }
    }
}
