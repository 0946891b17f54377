/*
 * Supplies ServerFacts from the running server: the name, the premium flag, the game version and
 * the plugin version. The name comes from a configured value when that value passes
 * ServerNameRule, otherwise from the value saved by the name command in ServerNameFile; nameSource
 * reports which source wins, using the same order. An invalid config name is logged once per
 * distinct value, and the last warned value is kept in a volatile field so every calling thread
 * sees it.
 */
package app.tordazo.plugin;

import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Server data read from {@code Bukkit.*}, the plugin and the configured or chosen server name.
 */
public class BukkitServerFacts implements ServerFacts {

    private final Plugin plugin;
    private final PremiumDetector premium;
    private final ServerNameFile nameFile;
    private final Supplier<String> configuredName;
    private final Logger logger;

    /**
     * The config value we last reported as invalid - warns once per value, not per call.
     */
    private volatile String warnedConfigName;

    BukkitServerFacts(Plugin plugin, PremiumDetector premium, ServerNameFile nameFile) {
        // The supplier calls plugin.getConfig() on every use, so the name is read fresh each time
        // instead of being cached at construction.
        this(plugin, premium, nameFile, () -> plugin.getConfig().getString("name"), plugin.getLogger());
    }

    /**
     * Any config source. In the server {@code configuredName} reads {@code config.yml}.
     */
    BukkitServerFacts(Plugin plugin,
                      PremiumDetector premium,
                      ServerNameFile nameFile,
                      Supplier<String> configuredName,
                      Logger logger) {
        this.plugin = plugin;
        this.premium = premium;
        this.nameFile = nameFile;
        this.configuredName = configuredName;
        this.logger = logger;
    }

    /**
     * The configured name, else the one set by command; a config name failing
     * {@link ServerNameRule} is ignored with a warning and falls back to the command name.
     */
    @Override
    public String name() {
        String configured = configuredName.get();
        // A blank config value skips both the check and the warning and goes straight to the
        // command name.
        if (configured != null && !configured.trim().isEmpty()) {
            ServerNameRule.Result r = ServerNameRule.check(configured.trim());
            if (r.ok()) {
                // The name ServerNameRule returns is used, not the raw config string, so the
                // trimmed form is what is reported.
                return r.name;
            }
            // The untrimmed value is compared, so editing it to another invalid value warns again,
            // while repeated calls with the same value stay silent.
            if (!configured.equals(warnedConfigName)) {
                warnedConfigName = configured;
                logger.warning("[TordaZo] the 'name' in config.yml is not valid (" + r.reason
                        + ") and is ignored. Fix it, or remove it and run /tordazo name <text>.");
            }
        }
        return nameFile.load();
    }

    /**
     * Where {@link #name()} comes from right now: {@code config}, {@code command} or
     * {@code null}. Same order as in {@link #name()} - a valid config name wins.
     */
    public String nameSource() {
        String configured = configuredName.get();
        // A valid config value is trimmed here just as in name(), so both methods agree on which
        // source wins.
        if (configured != null && ServerNameRule.check(configured.trim()).ok()) {
            return "config";
        }
        // Returns null when neither source has a name, which name() reports by returning
        // nameFile.load() directly.
        return nameFile.load() != null ? "command" : null;
    }

    @Override
    public boolean premium() {
        return premium.premium(org.bukkit.Bukkit.getOnlineMode());
    }

    /**
     * The running game version: the version part of {@code Bukkit.getBukkitVersion()},
     * e.g. {@code 1.21.8-R0.1-SNAPSHOT} → {@code 1.21.8}.
     */
    @Override
    public String gameVersion() {
        String v = org.bukkit.Bukkit.getBukkitVersion();
        if (v == null) {
            return "unknown";
        }
        // Example: "1.21.8-R0.1-SNAPSHOT" splits into "1.21.8"; a version with no dash is returned
        // trimmed as it is.
        String prefix = v.split("-", 2)[0].trim();
        // A value starting with "-" gives an empty prefix, so the whole raw string is returned
        // instead of "".
        return prefix.isEmpty() ? v : prefix;
    }

    /**
     * The plugin version from the plugin description, or {@code unknown}.
     */
    @Override
    public String pluginVersion() {
        String v = plugin.getDescription().getVersion();
        // A plugin description with no version yields "unknown", the same placeholder gameVersion
        // uses.
        return v == null ? "unknown" : v;
    }
}
