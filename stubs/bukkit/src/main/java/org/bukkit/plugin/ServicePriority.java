// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.plugin;

/** Which provider of a service wins. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
