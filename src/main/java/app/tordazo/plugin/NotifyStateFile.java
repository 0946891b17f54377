package app.tordazo.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A small state file holding the last notice state with its end time, and a
 * cached premium flag.
 *
 * <p>A missing or mangled file reads as nothing remembered.
 */
class NotifyStateFile extends NotifyDataFile {

    private String state;
    private Long until;
    private Boolean premium;

    NotifyStateFile(File file, Logger logger) {
        super(file, logger);
        YamlConfiguration saved = read();
        state = saved.getString("state");
        Object rawUntil = saved.get("until");
        // Any numeric type is accepted, since YAML may load the value as an Integer or a Long.
        // Anything else reads as null.
        until = rawUntil instanceof Number ? ((Number) rawUntil).longValue() : null;
        // Tri-state: null when no flag is saved.
        Object rawPremium = saved.get("premium");
        // Only a real boolean counts; a quoted "true" reads as null.
        premium = rawPremium instanceof Boolean ? (Boolean) rawPremium : null;
    }

    synchronized String state() {
        return state;
    }

    synchronized Long until() {
        return until;
    }

    synchronized void setNotice(String state, Long until) {
        this.state = state;
        this.until = until;
        dirty = true;
    }

    /** Null when no premium flag is saved. */
    synchronized Boolean premium() {
        return premium;
    }

    synchronized void setPremium(boolean premium) {
        this.premium = premium;
        dirty = true;
    }

    @Override
    void write(YamlConfiguration yaml) {
        yaml.set("state", state);
        // A null value removes the key in Bukkit's YamlConfiguration, so it reads back as null.
        yaml.set("until", until);
        yaml.set("premium", premium);
    }
}
