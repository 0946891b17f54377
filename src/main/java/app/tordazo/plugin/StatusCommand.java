/*
 * Prints a status report for the sender. When notifications are enabled and the plugin is
 * verified, onCommand hands a HeartbeatTask.run to the async executor and then schedules print on
 * the main-thread executor, so the network call stays off the server thread while messages go out
 * from it. Otherwise it prints at once from the recorded state. print reads everything from
 * HeartbeatTask's recorded fields, and printNotifications matches the per-topic counts to
 * configured topics by recomputing each topic ref from the instance secret.
 */
package app.tordazo.plugin;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * {@code /tordazo status}: shows whether the plugin is verified, whether the
 * server is listed, when the last heartbeat ran and what it said. For a
 * verified server with notifications enabled, it runs a heartbeat first, so
 * the notification numbers shown are current.
 */
public class StatusCommand implements CommandExecutor {

    private final HeartbeatTask heartbeat;
    private final Supplier<NotifyConfig> notifications;
    private final CredentialStore credentials;
    private final Executor async;
    /**
     * After a refresh, print always runs on this executor; the async executor carries only the
     * heartbeat itself.
     */
    private final Executor mainThread;
    private final NameReminder name;

    StatusCommand(HeartbeatTask heartbeat,
                  Supplier<NotifyConfig> notifications,
                  CredentialStore credentials,
                  Executor async,
                  Executor mainThread,
                  NameReminder name) {
        this.heartbeat = heartbeat;
        this.notifications = notifications;
        this.credentials = credentials;
        this.async = async;
        this.mainThread = mainThread;
        this.name = name;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Read once, and the same object is passed to print, so a refreshed report uses the
        // switches that started it.
        NotifyConfig cfg = notifications.get();
        if (!cfg.enabled || !heartbeat.isVerified()) {
            // Nothing current to fetch: notifications off, or not verified.
            print(sender, label, cfg);
            return true;
        }
        async.execute(() -> {
            // Waits on HeartbeatTask's lock if a scheduled run is already in progress.
            heartbeat.run(); // refreshes lastResult
            mainThread.execute(() -> print(sender, label, cfg));
        });
        return true;
    }

    private void print(CommandSender sender, String label, NotifyConfig cfg) {
        Msg.header(sender, "TordaZo status");
        // Read again here because a refresh may have just run; each call loads the credentials
        // afresh.
        boolean verified = heartbeat.isVerified();
        Msg.row(sender, "Verified", verified ? Msg.good("yes") : Msg.bad("no"));

        BackendClient.HeartbeatResult last = heartbeat.getLastResult();
        if (last != null) {
            Msg.row(sender, "Listed in the app", last.listed
                    ? Msg.good("yes")
                    : Msg.bad("no") + (last.disabled ? " (disabled by TordaZo)" : ""));
        } else {
            Msg.row(sender, "Listed in the app", Msg.unknown("unknown") + " (no heartbeat answer yet)");
        }

        // The initial -1 fails this test, giving "not sent yet".
        if (heartbeat.getLastRunAtMillis() > 0) {
            String outcome;
            // A kept error comes first; a run with neither an error nor a result counts as
            // skipped, e.g. when the runs so far found no credentials.
            if (heartbeat.getLastError() != null) {
                outcome = Msg.bad("failed") + " (" + heartbeat.getLastError() + ")";
            } else if (last != null) {
                outcome = Msg.good("ok");
            } else {
                outcome = "skipped (not verified)";
            }
            Msg.row(sender, "Last heartbeat", outcome);
        } else {
            Msg.row(sender, "Last heartbeat", Msg.unknown("not sent yet"));
        }

        // Null unless the last successful answer advertised a newer version, so a failed last send
        // hides the notice.
        String update = heartbeat.updateAvailable();
        Msg.row(sender, "Plugin", heartbeat.pluginVersion()
                + (update == null ? "" : " - " + Msg.bad("update available: " + update)
                        + " " + HeartbeatTask.RELEASES_URL));

        // The listing name and where it comes from; highlighted when a listed
        // server has none.
        Msg.row(sender, "Name", name.needed() ? Msg.bad(name.statusText()) : name.statusText());

        // Skipped when the last send failed, since lastNotifyStatus is then null.
        if (cfg.enabled && verified && heartbeat.lastNotifyStatus() != null) {
            printNotifications(sender, cfg, heartbeat.lastNotifyStatus());
        }

        if (!verified) {
            Msg.warn(sender, "Run /" + label + " verify to get this server listed in the TordaZo app.");
        }
    }

    /** The notification state and this server's counts. */
    private void printNotifications(CommandSender sender, NotifyConfig cfg, BackendClient.NotifyStatus status) {
        String state;
        // Example: state "paused" with an until time and no reason prints "paused until <time>
        // (reports)"; a paused state without until falls through to the later branches.
        if ("paused".equals(status.state) && status.until != null) {
            state = "paused until " + NotifyMessages.time(status.until)
                    + " (" + (status.reason == null ? "reports" : status.reason) + ")";
        } else if (status.reason != null) {
            state = status.state + " (" + status.reason + ")";
        } else {
            state = status.state;
        }
        sender.sendMessage("Notifications: " + state);
        byte[] secret = secret();
        // Without the secret the topic refs cannot be recomputed, so per-topic lines are dropped
        // while the personal and server totals still print.
        if (secret != null && status.topics != null) {
            for (NotifyConfig.Topic topic : cfg.topics) {
                String ref = NotifyKeys.topicRef(secret, topic.id);
                // Nested scan of configured topics against returned counts: a configured topic
                // with no matching ref prints nothing, and returned refs that match no configured
                // topic are ignored.
                for (BackendClient.TopicStatus counts : status.topics) {
                    if (ref.equals(counts.ref)) {
                        sender.sendMessage("  " + topic.name + ": "
                                + counts.subscribers + " subscribers, "
                                + counts.sentToday + "/" + counts.cap + " in the last 24 h");
                    }
                }
            }
        }
        sender.sendMessage("  Personal: " + status.personalSubscribers + " subscribers, "
                + status.personalSentToday + " in the last 24 h");
        sender.sendMessage("  Server: " + status.serverSentToday + "/" + status.serverCap
                + " topic notifications in the last 24 h");
        if (status.halfCapsUntil != null) {
            sender.sendMessage("  Daily limits are halved until "
                    + NotifyMessages.time(status.halfCapsUntil) + ".");
        }
    }

    /** The instance secret, or null when it cannot be read just now. */
    private byte[] secret() {
        try {
            // Read errors are swallowed here without a log line; the caller treats null as no
            // topic breakdown.
            return credentials.loadNotifySecret();
        } catch (IOException e) {
            return null;
        }
    }
}
