/*
 * Builds staff alerts from raw input, keeps every raised alert in an in-memory list, and delivers
 * each one in two ways: a direct channel message to each linked device whose player is online and
 * holds the permission, and a push fan-out handed to an executor. Player reports enter through
 * tryReport, which passes the enable, name and per-reporter cooldown checks and then calls create
 * followed by raise. The alert list and the cooldown map are the only mutable state, and both are
 * guarded by the instance lock. Channel delivery and the push both swallow their failures, so
 * raise never throws because of a device or the backend.
 */
package app.tordazo.plugin;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

/**
 * Raising an {@link Alert}: sanitize the message, keep it in the bounded recent buffer, send it
 * to every online linked device with the staff permission ({@code "t":"alert"} over its
 * channel), and fan out a push through the backend via the push executor, best-effort.
 *
 * <p>PushClient, ChannelMessenger and ServerFacts are injected, so the staff path can run
 * without a backend or a Bukkit server.
 */
public class AlertService {

    /** Accepted player names: 1-16 letters, digits or underscores, with an optional leading {@code .}. */
    public static final Pattern PLAYER_NAME = Pattern.compile("^\\.?[A-Za-z0-9_]{1,16}$");

    /**
     * Stored text is cut to this many chars after sanitizing, so the push body below is always at
     * most half of it.
     */
    private static final int MAX_TEXT = 200;  // alert text length cap
    private static final int MAX_BODY = 100;  // the short push body
    private static final int MAX_RECENT = 20;
    /**
     * One hour in milliseconds (3,600,000); recent() compares it against alert timestamps
     * converted from seconds.
     */
    private static final long RECENT_WINDOW_MS = 60 * 60 * 1000L;

    /** Tells which players are online and which of them hold the staff permission. */
    public interface PermissionCheck {
        boolean isOnline(UUID player);

        boolean isOnlineWithPermission(UUID player);
    }

    /** Sends one alert payload over a member's channel. */
    public interface ChannelMessenger {
        void send(UUID player, JsonObject payload);
    }

    /** Resolves a typed target name to an exactly-named online player, if any. */
    public interface NameResolver {
        /** @return the exact online name for {@code typed}, or {@code null} if there isn't one */
        String exactOnlineName(String typed);
    }

    private final StaffRegistry registry;
    private final PushClient push;
    private final ChannelMessenger messenger;
    private final ServerFacts facts;
    private final Addresses.Address address;
    private final StaffConfig staffConfig;
    private final Clock clock;
    private final PermissionCheck perms;
    private final NameResolver names;
    private final Executor pushExecutor;
    /**
     * Supplies the 8 random bytes behind each alert id.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Appended by raise and read by recent, both under the instance lock; raise keeps only the
     * newest 20, and recent skips the older ones among them.
     */
    private final List<Alert> alerts = new ArrayList<>();
    /**
     * Pruned on each tryReport, so it only holds reporters whose last accepted report is still
     * inside the cooldown.
     */
    private final Map<UUID, Long> lastReportAt = new HashMap<>(); // reporter → last accepted, ms (transient)

    /** Creates a service whose push fan-out runs <em>inline</em> on the calling thread. */
    public AlertService(StaffRegistry registry, PushClient push, ChannelMessenger messenger,
                        ServerFacts facts, Addresses.Address address, StaffConfig staffConfig,
                        Clock clock, PermissionCheck perms, NameResolver names) {
        // Runnable::run executes the push task immediately, so with this constructor raise returns
        // only after PushClient.send has finished.
        this(registry, push, messenger, facts, address, staffConfig, clock, perms, names, Runnable::run);
    }

    public AlertService(StaffRegistry registry, PushClient push, ChannelMessenger messenger,
                        ServerFacts facts, Addresses.Address address, StaffConfig staffConfig,
                        Clock clock, PermissionCheck perms, NameResolver names,
                        Executor pushExecutor) {
        this.registry = registry;
        this.push = push;
        this.messenger = messenger;
        this.facts = facts;
        this.address = address;
        this.staffConfig = staffConfig;
        this.clock = clock;
        this.perms = perms;
        this.names = names;
        this.pushExecutor = pushExecutor;
    }

    /**
     * Builds a new alert: fresh 16-hex {@code aid}, Unix-second {@code ts}, sanitized text, and a
     * target that is kept only if it matches {@link #PLAYER_NAME}.
     */
    public Alert create(String source, String from, String text, String target) {
        // 8 bytes give 16 hex chars; %02x turns a negative byte into its unsigned two-digit form
        // (-1 becomes "ff"), so the id length is fixed.
        byte[] b = new byte[8];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder(16);
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        String clean = sanitize(text);
        // A target that is null or fails the name pattern becomes "" rather than being rejected;
        // for example "Steve!" is stored as an empty target.
        String t = (target != null && PLAYER_NAME.matcher(target).matches()) ? target : "";
        // ts is whole Unix seconds from the injected clock, so a fixed clock makes ids the only
        // varying field in tests.
        return new Alert(hex.toString(), clock.instant().getEpochSecond(), source, from, clean, t);
    }

    /** Control characters stripped (newlines and tabs included), trimmed, capped at 200 chars. */
    private static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isISOControl(c)) { // NUL, BEL, ESC, CR, DEL... but also \n, \t
                sb.append(c);
            }
        }
        // Trimming happens after control characters are removed, so a text of only tabs and spaces
        // ends up "".
        String s = sb.toString().trim();
        // The cap counts UTF-16 chars, not code points, so a surrogate pair can be split at
        // position 200.
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }

    /** Alerts from the last hour, newest first, at most 20; transient. */
    public synchronized List<Alert> recent() {
        // Example: at clock 10,000,000 ms the cutoff is 6,400,000, so an alert with ts 6400 s
        // (6,400,000 ms) is still included.
        long cutoff = clock.millis() - RECENT_WINDOW_MS;
        List<Alert> out = new ArrayList<>();
        // Walks from the end because alerts are appended in raise order, which yields newest first
        // and stops after 20 matches.
        for (int i = alerts.size() - 1; i >= 0 && out.size() < MAX_RECENT; i--) {
            if (alerts.get(i).ts * 1000L >= cutoff) {
                out.add(alerts.get(i));
            }
        }
        return out;
    }

    /**
     * Raise a staff alert: send it to every online staff-permission member's channel (the same
     * {@code alert} payload as the recent buffer), and hand the push fan-out to the push executor.
     */
    public void raise(Alert a) {
        // The list is touched under the lock, but delivery runs outside it so slow messengers do
        // not block recent() or tryReport.
        synchronized (this) {
            alerts.add(a);
            if (alerts.size() > MAX_RECENT) {
                alerts.remove(0);
            }
        }
        // Online members without the permission are dropped from the registry
        for (StaffRegistry.Device d : registry.all()) {
            UUID player = d.player;
            // An offline player is skipped but stays registered, so their device still gets the
            // push below.
            if (!perms.isOnline(player)) {
                continue; // Offline: only the push fan-out reaches them
            }
            if (!perms.isOnlineWithPermission(player)) {
                // Removing here also keeps the device out of the push-target snapshot, which is
                // taken after this loop.
                registry.remove(player);
                continue;
            }
            // A fresh JSON object is built per device, so adding "t" never changes a shared
            // payload.
            JsonObject msg = a.toJson();
            msg.addProperty("t", "alert");
            try {
                messenger.send(player, msg);
            } catch (Exception ignored) {
                // Delivery is best-effort
            }
        }

        // Push payload for the backend fan-out.
        JsonObject plaintext = new JsonObject();
        plaintext.addProperty("title", facts.nameOr(address.host));
        // The push body is the first 100 chars of the already-sanitized text, while the full text
        // still travels in the "text" field.
        String body = a.text.length() > MAX_BODY ? a.text.substring(0, MAX_BODY) : a.text;
        plaintext.addProperty("body", body);
        plaintext.addProperty("kind", "staffAlert");
        plaintext.addProperty("aid", a.aid);
        plaintext.addProperty("host", address.host);
        plaintext.addProperty("port", address.port);
        plaintext.addProperty("ts", a.ts);
        plaintext.addProperty("source", a.source);
        plaintext.addProperty("from", a.from);
        plaintext.addProperty("target", a.target);
        plaintext.addProperty("text", a.text);

        // Snapshot the fan-out set up front: the worker must not touch the (mutable) registry.
        List<PushClient.PushTarget> targets = new ArrayList<>();
        // Only devices with a non-empty push token become targets; a device known only through its
        // channel gets no push.
        for (StaffRegistry.Device d : registry.all()) {
            if (d.pushToken != null && !d.pushToken.isEmpty()) {
                targets.add(new PushClient.PushTarget(d.deviceId, d.platform, d.pushToken, d.apnsEnv, d.pushKey));
            }
        }
        // The report flag is true only for alerts whose source is exactly "report", as created by
        // tryReport.
        boolean report = "report".equals(a.source);
        try {
            pushExecutor.execute(() -> {
                try {
                    // Runs on the executor's thread; it uses only the captured targets and
                    // payload, never the registry.
                    push.send(targets, plaintext, report);
                } catch (Exception e) { // best-effort
                    System.err.println("[TordaZo] push fan-out failed: " + e.getMessage());
                }
            });
        } catch (RuntimeException e) {
            // An executor that refuses the task (for example a shut-down pool throwing
            // RejectedExecutionException) skips the push but keeps the channel delivery already
            // done.
            System.err.println("[TordaZo] push fan-out skipped: " + e.getMessage());
        }
    }

    /**
     * Player report intake: enabled, name-shape and cooldown checks, then an {@code alert} with
     * {@code source:"report"}. An online target is normalized to its exact name; otherwise the
     * typed name is reported.
     */
    public ReportResult tryReport(UUID reporter, String targetName, String reason, String reporterName) {
        // The checks run in a fixed order: disabled first, then name shape, then cooldown, so a
        // bad name never consumes the reporter's cooldown.
        if (!staffConfig.reportsEnabled()) {
            return ReportResult.DISABLED;
        }
        if (targetName == null || !PLAYER_NAME.matcher(targetName).matches()) {
            return ReportResult.BAD_NAME;
        }
        long now = clock.millis();
        synchronized (this) {
            // Example: a 30 s cooldown gives 30,000 ms; with a last report at 100,000 ms, a report
            // at 120,000 gets COOLDOWN, while at 130,000 the entry is pruned and the report is
            // accepted. With a cooldown of 0 every entry is pruned and no one is ever gated.
            long cooldownMs = staffConfig.reportCooldownSeconds() * 1000L;
            // Keep the cooldown map bounded: entries past the window no longer gate anyone
            Iterator<Map.Entry<UUID, Long>> it = lastReportAt.entrySet().iterator();
            while (it.hasNext()) {
                if (it.next().getValue() <= now - cooldownMs) {
                    it.remove();
                }
            }
            Long last = lastReportAt.get(reporter);
            if (last != null && now - last < cooldownMs) {
                return ReportResult.COOLDOWN;
            }
            // The timestamp is recorded before raise runs, so the cooldown applies even if
            // delivery later fails.
            lastReportAt.put(reporter, now);
        }
        String exact = names.exactOnlineName(targetName); // null = offline: report the typed name
        String target = exact != null ? exact : targetName;
        // A blank or null reason becomes "Reported <target>". A given reason is not trimmed here,
        // but create still sanitizes and caps it.
        String text = (reason == null || reason.trim().isEmpty()) ? "Reported " + target : reason;
        // create checks the target against the name pattern again, so a resolved exact name that
        // does not fit the pattern is stored as "".
        raise(create("report", reporterName, text, target));
        return ReportResult.ACCEPTED;
    }

    /**
     * Reads the map size under the same lock the pruning uses; it is package-private and not used
     * elsewhere in this class.
     */
    synchronized int lastReportAtSize() {
        return lastReportAt.size();
    }

    /** Outcome of a report attempt. */
    public enum ReportResult {ACCEPTED, DISABLED, COOLDOWN, BAD_NAME}
}
