/*
 * Builds and sends the periodic status report to the backend, and keeps its outcome for the status
 * command. start schedules run on an async timer. Each run loads the credentials, assembles a
 * HeartbeatBody from config, ServerFacts and the notifications supplier, and posts it. It then
 * records the result or error, logs a newer plugin version once, and passes the returned
 * notification status to the listener. run is synchronized so a scheduled run and one started by
 * the status command never overlap, and the recorded fields are volatile so readers on other
 * threads see the latest values without taking the lock.
 */
package app.tordazo.plugin;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Sends the heartbeat to the TordaZo backend on a timer. Every run reports
 * the server's name, languages, listing switch, versions, vote links and
 * notification topics, and:
 *
 * <ul>
 *   <li>logs once per version that a newer plugin exists, with a link,</li>
 *   <li>keeps the last answer or error for {@code /tordazo status},</li>
 *   <li>hands the returned notification status to the registered listener.</li>
 * </ul>
 *
 * Until the plugin is verified, the task is a no-op (only a hint to run
 * {@code /tordazo verify}).
 */
public class HeartbeatTask implements Runnable {

    /** Every 1 hour. */
    public static final long PERIOD_TICKS = 20L * 60 * 60;
    /** First heartbeat one second after the task is scheduled. */
    public static final long INITIAL_DELAY_TICKS = 20L;
    /** The same period in minutes. */
    public static final int PERIOD_MINUTES = 60;

    /** Where newer plugin versions are published, linked from the update notice. */
    static final String RELEASES_URL = "https://github.com/example-maintainer/TordaZoPlugin/releases/latest";

    private final BackendClient backend;
    private final CredentialStore credentials;
    private final PluginConfig config;
    private final ServerFacts facts;
    private final Logger logger;

    /**
     * Called on every run, so the feature switch and the stored secret are read fresh each time; a
     * null result leaves the notifications block out of the body.
     */
    private final Supplier<BackendClient.NotifyBlock> notifications;
    /** The listener told about a notification status change. */
    private volatile Consumer<BackendClient.NotifyStatus> notifyListener;

    /**
     * Written only inside the synchronized run and read from other threads without the lock, so
     * volatile makes each write visible. At most one of lastResult and lastError is non-null: a
     * failed send clears lastResult and a successful one clears lastError.
     */
    private volatile BackendClient.HeartbeatResult lastResult;
    private volatile String lastError;
    /**
     * Stays -1 until the first run gets past reading the credentials; a run that finds no
     * credentials still stamps it.
     */
    private volatile long lastRunAtMillis = -1L;
    /** A plugin version this server has already been told about, to log it once. */
    private volatile String announcedPlugin;

    public HeartbeatTask(
            BackendClient backend,
            CredentialStore credentials,
            PluginConfig config,
            ServerFacts facts,
            Logger logger,
            Supplier<BackendClient.NotifyBlock> notifications) {
        // Fails fast at construction, so run and the supplier never have to null-check these.
        if (backend == null || credentials == null || config == null || facts == null || logger == null
                || notifications == null) {
            throw new IllegalArgumentException(
                    "backend, credentials, config, facts, logger and notifications are required");
        }
        this.backend = backend;
        this.credentials = credentials;
        this.config = config;
        this.facts = facts;
        this.logger = logger;
        this.notifications = notifications;
    }

    /**
     * Builds the heartbeat's notifications block from the stored secret and
     * the switches, or returns null when the feature is not used (off, no
     * secret). The instance secret never leaves the server; only refs do.
     */
    static Supplier<BackendClient.NotifyBlock> notifications(CredentialStore credentials, NotifyConfig config, Logger logger) {
        // The lambda reads config.enabled and the stored secret each time it is called, not once
        // when the supplier is built.
        return () -> {
            if (!config.enabled) return null;
            byte[] secret;
            try {
                secret = credentials.loadNotifySecret();
            } catch (IOException e) {
                // A read failure drops the block for this run only and warns again on each later
                // run; the heartbeat itself still goes out.
                logger.warning("[TordaZo] notifications left out of the heartbeat, check credentials.yml: "
                        + e.getMessage());
                return null;
            }
            // With no secret stored the feature is not set up, so the block is omitted rather than
            // sent empty.
            if (secret == null) return null;
            BackendClient.NotifyBlock block = new BackendClient.NotifyBlock();
            block.personal = config.personal;
            for (NotifyConfig.Topic topic : config.topics) {
                BackendClient.TopicDecl decl = new BackendClient.TopicDecl();
                // Each topic is declared only by a ref derived from the secret and the topic id.
                // The status command recomputes the same ref to match the returned counts back to
                // topic names, so both places must derive it the same way.
                decl.ref = NotifyKeys.topicRef(secret, topic.id);
                decl.maxPerDay = topic.maxPerDay;
                decl.restricted = topic.restricted();
                block.topics.add(decl);
            }
            return block;
        };
    }

    /** Registers the listener told about a notification status change. */
    public void setNotifyListener(Consumer<BackendClient.NotifyStatus> listener) {
        notifyListener = listener;
    }

    /** Starts the heartbeat as a repeating async bukkit task. */
    public void start(Plugin plugin) {
        // The delay and period are server ticks at 20 per second: the first run comes 20 ticks
        // after scheduling, then one every 72000 ticks (20 * 60 * 60). The async timer keeps the
        // network call off the main server thread.
        Bukkit.getScheduler()
                .runTaskTimerAsynchronously(plugin, this, INITIAL_DELAY_TICKS, PERIOD_TICKS);
    }

    /**
     * One heartbeat run. Called by the scheduler (off the server thread);
     * failures are logged and kept for status instead of thrown.
     */
    @Override
    public synchronized void run() {
        CredentialStore.Credentials creds;
        try {
            // A read failure returns before lastRunAtMillis is stamped, so the previous result,
            // error and run time all stay as they were.
            creds = credentials.load();
        } catch (IOException e) {
            logger.warning("[TordaZo] could not read credentials.yml ("
                    + e.getMessage() + ") - heartbeat skipped");
            return;
        }
        lastRunAtMillis = System.currentTimeMillis();

        // Unverified: the run counts as having happened but sends nothing and leaves lastResult
        // and lastError untouched.
        if (creds == null) {
            logger.info(
                    "[TordaZo] not verified yet - no heartbeat sent (run /tordazo verify)");
            return;
        }

        BackendClient.HeartbeatBody body = new BackendClient.HeartbeatBody();
        // An unset name is sent as the empty string.
        body.name = facts.nameOr("");
        body.languages = config.getLanguages();
        body.listing = config.isListing();
        body.premium = facts.premium();
        body.gameVersion = facts.gameVersion();
        body.pluginVersion = facts.pluginVersion();
        body.voteLinks = config.getVoteLinks();
        body.notifications = notifications.get();

        try {
            // Authentication uses the stored affiliation id and key passed alongside the body; the
            // body itself carries neither.
            BackendClient.HeartbeatResult r = backend.heartbeat(creds.affiliationId, creds.key, body);
            lastResult = r;
            lastError = null;
            logger.info("[TordaZo] heartbeat sent - listed=" + r.listed + ", disabled=" + r.disabled);
            // A newer plugin is logged once per version.
            announceUpdate(r.latestPlugin);
            // Runs after lastResult is set, so a listener that calls lastNotifyStatus already sees
            // this answer.
            tellListener(r.notifications);
        } catch (BackendClient.HttpException e) {
            lastResult = null;
            // Only the status code is kept, e.g. "HTTP 503", which the status command prints after
            // "failed".
            lastError = "HTTP " + e.getStatus();
            if (e.getStatus() == 401) {
                // The key itself is never written to the log.
                logger.warning("[TordaZo] key rejected, run /tordazo verify again");
            } else {
                logger.warning("[TordaZo] heartbeat failed with HTTP " + e.getStatus());
            }
        } catch (IOException e) {
            // The exception message is neither logged nor kept; the status command only shows
            // "network error".
            lastResult = null;
            lastError = "network error";
            logger.warning("[TordaZo] heartbeat failed: network error while contacting TordaZo");
        }
    }

    /** Logs {@code latest} once per version when it is newer than the running build. */
    private void announceUpdate(String latest) {
        // Example: with 1.1.0 running and the backend answering 1.2.0, the first run logs and
        // remembers 1.2.0, and later runs answering 1.2.0 return here. A later 1.3.0 is logged
        // again.
        if (latest == null || latest.equals(announcedPlugin)) return;
        if (!Versions.isNewer(latest, facts.pluginVersion())) return;
        announcedPlugin = latest;
        logger.info("[TordaZo] A newer TordaZo plugin is available: " + latest
                + " (this server runs " + facts.pluginVersion() + "). " + RELEASES_URL);
    }

    /** The version this plugin identifies itself as in heartbeats. */
    public String pluginVersion() {
        return facts.pluginVersion();
    }

    /**
     * The newer plugin version the backend advertised, or null when this
     * server is up to date. Unlike the once-per-version console notice, this
     * can be asked for at any time.
     */
    public String updateAvailable() {
        // Copied to a local so the null check and the field read use the same object even if a
        // heartbeat replaces lastResult meanwhile. Because a failed send clears lastResult, no
        // update is reported again until the next successful heartbeat.
        BackendClient.HeartbeatResult result = lastResult;
        String latest = result == null ? null : result.latestPlugin;
        return Versions.isNewer(latest, facts.pluginVersion()) ? latest : null;
    }

    /** Tells the listener about a status change, dropping anything it throws. */
    private void tellListener(BackendClient.NotifyStatus status) {
        // Read once into a local so one listener is used throughout the call; nothing is called
        // when the answer carried no notification status.
        Consumer<BackendClient.NotifyStatus> listener = notifyListener;
        if (listener == null || status == null) return;
        try {
            // A throwing listener is logged and swallowed, so it cannot escape run after
            // lastResult has already been recorded.
            listener.accept(status);
        } catch (RuntimeException e) {
            logger.warning("[TordaZo] could not handle the notification status: " + e);
        }
    }

    /** The most recent notification status the backend returned, if any. */
    public BackendClient.NotifyStatus lastNotifyStatus() {
        // Null both before the first successful send and after any failed one, since failures
        // clear lastResult.
        BackendClient.HeartbeatResult result = lastResult;
        return result == null ? null : result.notifications;
    }

    /** True when the plugin holds a key and can run a heartbeat. */
    public boolean isVerified() {
        try {
            // Calls credentials.load on every call rather than caching, so the answer follows the
            // stored credentials straight away; a read error counts as not verified.
            return credentials.load() != null;
        } catch (IOException e) {
            logger.warning("[TordaZo] could not read credentials.yml (" + e.getMessage() + ")");
            return false;
        }
    }

    /** The most recent successful heartbeat response, or null. */
    public BackendClient.HeartbeatResult getLastResult() {
        return lastResult;
    }

    /** A short description of the most recent failure, or null if it worked. */
    public String getLastError() {
        return lastError;
    }

    /** When the heartbeat last ran, in millis since the epoch, or -1. */
    public long getLastRunAtMillis() {
        return lastRunAtMillis;
    }
}
