package app.tordazo.plugin;

import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Listens on the plugin channel used to complete verification. The channel name
 * depends on the server version, see {@link #channelNameFor(String)}. A message only
 * takes effect if a verification is pending for the sending player.
 */
public class VerifyChannelListener implements PluginMessageListener {

    /** Channel name for 1.13 and later. */
    public static final String MODERN_CHANNEL = "tordazo:verify";

    /** Channel name for servers before 1.13. */
    public static final String LEGACY_CHANNEL = "CC|Verify";

    private final VerificationService service;
    private final Logger logger;
    private final String channel;
    /** Run after a message completes verification; may be null. */
    private final Runnable onVerified;

    /**
     * @param channel the channel registered for this server's version - see
     *                {@link #channelNameFor(String)}; this listener only reacts to it.
     */
    public VerifyChannelListener(VerificationService service, Logger logger, String channel) {
        this(service, logger, channel, null);
    }

    public VerifyChannelListener(VerificationService service, Logger logger, String channel,
                                 Runnable onVerified) {
        this.service = service;
        this.logger = logger;
        this.channel = channel;
        this.onVerified = onVerified;
    }

    /**
     * The channel name to register for the given Bukkit version string: the modern
     * form for 1.13 and later, the legacy form before that.
     */
    public static String channelNameFor(String bukkitVersion) {
        return isModernChannel(bukkitVersion) ? MODERN_CHANNEL : LEGACY_CHANNEL;
    }

    /**
     * True for 1.13 and every later release; any major above 1 is newer. A null or
     * unparseable version is treated as modern.
     */
    public static boolean isModernChannel(String bukkitVersion) {
        if (bukkitVersion == null) return true;
        // Example: "1.12.2-R0.1-SNAPSHOT" becomes "1.12.2", major 1, minor 12, so legacy. "1.13"
        // and "2.0" are modern; "1" has minor 0 and is legacy.
        String v = bukkitVersion.split("-", 2)[0].trim(); // drop a "-R0.1" style suffix
        String[] parts = v.split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return major > 1 || (major == 1 && minor >= 13);
        } catch (NumberFormatException e) {
            // A non-numeric major or minor, such as "abc", lands here and is treated as modern.
            return true;
        }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Bukkit can call this for every channel the listener is registered on; only the
        // configured one is handled.
        if (!this.channel.equals(channel)) return;
        // The service checks token, sender and expiry; this method only logs the result and runs
        // the callback.
        boolean ok = service.onChannelMessage(player.getUniqueId(), message);
        if (ok) {
            logger.info("[TordaZo] Verification completed - this server is now affiliated. "
                    + "Credentials stored in plugins/TordaZo/credentials.yml.");
            // Runs only after a message has completed verification.
            if (onVerified != null) {
                onVerified.run();
            }
        } else {
            // One log line covers every rejection, since the service only returns false without
            // saying which check failed.
            logger.info("[TordaZo] Ignored a verify channel message (no pending token, "
                    + "token expired, or sender is not the operator).");
        }
    }
}
