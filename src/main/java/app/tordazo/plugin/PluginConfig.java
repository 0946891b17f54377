package app.tordazo.plugin;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The server-listing settings of config.yml, read on each call.
 */
class PluginConfig {

    /** Where NotifyConfig reads its values; {@code FileConfiguration::get} fits. */
    interface ConfigSource {
        Object get(String path);
    }

    private final ConfigurationSection config;
    private final Logger logger;

    PluginConfig(ConfigurationSection config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    /** The {@code address:} players join with, or null when unset or invalid (with a warning). */
    Addresses.Address getAddress() {
        String address = config.getString("address");
        if (address == null || address.trim().isEmpty()) {
            return null;
        }
        try {
            return Addresses.parse(address);
        } catch (IllegalArgumentException e) {
            logger.warning("[TordaZo] the 'address' in config.yml is not valid (" + e.getMessage()
                    + "), use host or host:port");
            return null;
        }
    }

    List<String> getLanguages() {
        return config.getStringList("languages");
    }

    /** Listed in the app unless {@code listing: false}. */
    boolean isListing() {
        return config.getBoolean("listing", true);
    }

    List<String> getVoteLinks() {
        return config.getStringList("vote-links");
    }
}
