/*
 * Supplies the per-run facts that HeartbeatTask copies into each heartbeat body; they are read on
 * every run, so the values can change between heartbeats.
 */
package app.tordazo.plugin;

/**
 * The live facts about this server the plugin reports to TordaZo with each
 * heartbeat: its name, whether the server is premium, and which Minecraft and
 * plugin versions it runs.
 */
public interface ServerFacts {

    /** The listing name, or null when none is set. */
    String name();

    /** Whether the server is running in online (premium) mode. */
    boolean premium();

    /** The Minecraft version the server runs, e.g. "1.21.4". */
    String gameVersion();

    /** This plugin's own version, e.g. "1.0.0". */
    String pluginVersion();

    /**
     * The name, with a fallback for when none is set.
     *
     * @param fallback returned when no name is set.
     * @return the name, or {@code fallback} when it is not set.
     */
    default String nameOr(String fallback) {
        // Example: with no name set, nameOr("") returns "", which is what a heartbeat then sends.
        String name = name();
        return name == null ? fallback : name;
    }
}
