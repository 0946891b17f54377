// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.configuration.file;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration that reads and writes a text form. */
public abstract class FileConfiguration extends MemorySection {
    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
