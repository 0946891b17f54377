// Stand-in for the Bukkit API, not the real thing: only the members the TordaZo plugin calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/** A loaded plugin. */
public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    FileConfiguration getConfig();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();
}
