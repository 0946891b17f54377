// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.event;

/** Something that happened; subclasses keep a static HandlerList. */
public abstract class Event {
    public abstract HandlerList getHandlers();
}
