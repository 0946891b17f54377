// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;

/** A tree of values addressed by dotted paths ("notifications.enabled"). */
public interface ConfigurationSection {
    /** The value, a nested section for a mapping, or null. */
    Object get(String path);

    String getString(String path);

    boolean getBoolean(String path, boolean def);

    int getInt(String path, int def);

    /** The list's items as strings; empty when missing. */
    List<String> getStringList(String path);

    /** The list's mapping items; empty when missing. */
    List<Map<?, ?>> getMapList(String path);

    ConfigurationSection getConfigurationSection(String path);

    /** Sets a value; null removes it. */
    void set(String path, Object value);
}
