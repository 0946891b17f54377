package app.tordazo.plugin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Turns a topic broadcast or a personal message into an encrypted push for
 * the notifications backend. Failures of the send methods are reported through
 * their outcomes and the log, never thrown at the caller.
 *
 * <p>Each delivery keeps one idempotency key for all of its attempts and is
 * retried a bounded number of times after network or server errors.
 */
public class NotifyService {

    /** Outcome of a broadcast, as far as this service could decide or learn it. */
    public static final class SendOutcome {
        public enum Kind {
            /** Accepted by the backend. */
            SENT,
            /** Set aside to be delivered later (personal, scheduled delivery). */
            SCHEDULED,
            /** Personal: that player has not opted in. */
            NOT_ON_LIST,
            /** Personal with skip_if_online: the player is online. */
            SKIPPED_ONLINE,
            /** Nothing to send after cleaning up the input. */
            EMPTY,
            /** Too long to fit in one push; shorten it. */
            TOO_LONG,
            /** Public: the topic is not defined in config.yml. */
            UNKNOWN_TOPIC,
            /** Personal disabled in config.yml. */
            PERSONAL_OFF,
            /** The server is not verified, has no notification secret, or the backend answered 401. */
            NOT_VERIFIED,
            /** Notifications are disabled, the service is stopped, or this Java cannot encrypt. */
            DISABLED,
            /** Backend refused the send, or the schedule was full. */
            REFUSED,
            /** Backend unreachable or the work failed; a retry may still follow. */
            NETWORK
        }

        public final Kind kind;
        /** Reason code for a refusal, when one is known. */
        public final String backendReason;

        SendOutcome(Kind kind, String backendReason) {
            this.kind = kind;
            this.backendReason = backendReason;
        }
    }

    /** Result of asking the backend for an opening link. */
    public static final class LinkResult {
        public final String url;
        /** Operator-facing reason to show when url is null. */
        public final String errorCode;

        private LinkResult(String url, String errorCode) {
            this.url = url;
            this.errorCode = errorCode;
        }
    }

    /** The threads and timers this service runs its work on. */
    public interface Scheduler {
        /** Runs off the caller's thread. */
        void async(Runnable r);

        /** Runs once after {@code delaySeconds}. */
        void later(long delaySeconds, Runnable r);

        /** Runs every {@code periodSeconds}; returns a function that cancels it. */
        Runnable every(long periodSeconds, Runnable r);
    }

    /** How often due scheduled messages are checked. */
    static final long DUE_CHECK_SECONDS = 60L;

    /**
     * Indexed by the attempt that just failed, so there are at most three retries and four
     * attempts: attempt 0 fails, wait 5 s, attempt 1, wait 30 s, attempt 2, wait 120 s, attempt 3.
     * The waits add up to 155 s.
     */
    private static final long[] RETRY_DELAYS_SECONDS = {5, 30, 120};

    /** Deliveries older than this many seconds are dropped instead of retried. */
    private static final long LAST_RETRY_SECONDS = 570;

    /** Largest padded plaintext one push may carry. */
    private static final int MAX_PADDED_BYTES = 1024;

    /** Bounds the server name carried in personal links. */
    private static final int MAX_SERVER_NAME_LENGTH = 40;

    /**
     * Sent as the kind of each POST and folded into the associated data together with the
     * affiliation id and the ref.
     */
    private static final String TOPIC = "topic";
    private static final String PLAYER = "player";

    /** Seals one plaintext with the routing key and the associated data. */
    interface Encryptor {
        /**
         * deliver treats an IllegalStateException from this call as a runtime that cannot encrypt,
         * not as a failed send.
         */
        JsonObject encrypt(byte[] routingKey, byte[] aad, JsonObject content);
    }

    private final BackendClient backend;
    private final CredentialStore credentials;
    private final Supplier<NotifyConfig> config;
    private final Predicate<UUID> isOnline;
    private final PersonalLinkList personalList;
    private final NotifySchedule schedule;
    private final MidLog midLog;
    private final LongSupplier clockSeconds;
    private final Scheduler scheduler;
    private final Logger logger;

    /** Package-private and replaceable. */
    Encryptor encryptor = PushCrypto::encrypt;

    /**
     * Held while generation is bumped and state is cleared, and while a finished delivery or link
     * records into that state. A record therefore never lands after a rotation has wiped the
     * state.
     */
    private final Object rotationLock = new Object();
    /**
     * Bumped once per rotation. Work reads it before loading the secret and compares it again
     * before recording anything.
     */
    private volatile int generation;
    private volatile boolean stopped;
    private volatile Runnable heartbeat;
    /**
     * Only the handle from the latest start() is kept.
     */
    private Runnable cancelTimer;
    private final AtomicBoolean dueRunning = new AtomicBoolean();
    /**
     * Counts retries parked in scheduler.later; it is only used for the shutdown warning.
     */
    private final AtomicInteger pendingRetries = new AtomicInteger();
    /**
     * One-shot flags, so a lasting problem is logged once instead of on every send.
     */
    private final AtomicBoolean unreadableReported = new AtomicBoolean();
    private final AtomicBoolean cryptoReported = new AtomicBoolean();

    public NotifyService(BackendClient backend, CredentialStore credentials,
                         Supplier<NotifyConfig> config, Predicate<UUID> isOnline,
                         PersonalLinkList personalList, NotifySchedule schedule,
                         MidLog midLog, LongSupplier clockSeconds, Scheduler scheduler, Logger logger) {
        this.backend = backend;
        this.credentials = credentials;
        this.config = config;
        this.isOnline = isOnline;
        this.personalList = personalList;
        this.schedule = schedule;
        this.midLog = midLog;
        this.clockSeconds = clockSeconds;
        this.scheduler = scheduler;
        this.logger = logger;
    }

    /** Run right after a rotation. */
    public void setHeartbeat(Runnable heartbeat) {
        this.heartbeat = heartbeat;
    }

    /** Starts the periodic scheduled-delivery check. */
    public void start() {
        cancelTimer = scheduler.every(DUE_CHECK_SECONDS, this::runDue);
    }

    /** Stops new work, halts the timer, and writes pending state out. */
    public void shutdown() {
        // Set first, so async, retry and runDue refuse new work even while the timer is being
        // cancelled. Parked retries see the flag and return when they fire.
        stopped = true;
        if (cancelTimer != null) {
            cancelTimer.run();
        }
        // Anything still waiting for a retry is dropped.
        int inFlight = pendingRetries.get();
        if (inFlight > 0) {
            logger.warning("[TordaZo] " + inFlight
                    + " notification(s) waiting for a retry were dropped");
        }
        flush();
    }

    /** Best-effort synchronous write of the state files. */
    public void flush() {
        personalList.flush();
        schedule.flush();
    }

    // ---------- public broadcast ----------

    /**
     * Sends free text to a topic defined in config.yml. The future completes
     * on the async thread.
     */
    public CompletableFuture<SendOutcome> sendTopic(String topicId, String text) {
        // The future gets DISABLED when the service is stopped or the scheduler refuses the task,
        // and NETWORK when the work throws.
        return async(result -> topicNow(topicId, text, result),
                outcome(SendOutcome.Kind.DISABLED), outcome(SendOutcome.Kind.NETWORK));
    }

    // ---------- personal message ----------

    /**
     * Sends one personal message. {@code always} skips the skip_if_online check
     * but never the opt-in list.
     */
    public CompletableFuture<SendOutcome> sendPlayer(UUID uuid, String text, boolean always) {
        return async(result -> playerNow(uuid, text, always, result),
                outcome(SendOutcome.Kind.DISABLED), outcome(SendOutcome.Kind.NETWORK));
    }

    /**
     * Schedules one personal message for a future moment. Checks the settings,
     * verification, the opt-in list and the size bound right away; the opt-in
     * list is checked again at delivery time.
     */
    public SendOutcome schedulePlayer(UUID uuid, String text, long dueEpochSec, String key) {
        // Runs on the caller's thread. skip_if_online is not checked here; it applies at delivery
        // time.
        NotifyConfig cfg = config.get();
        String cleaned = NotifyText.clean(text);
        SendOutcome.Kind blocked = checkPersonal(cfg, cleaned);
        if (blocked != null) {
            return outcome(blocked);
        }
        if (readyOrNull() == null) {
            return outcome(SendOutcome.Kind.NOT_VERIFIED);
        }
        if (!personalList.contains(uuid)) {
            return outcome(SendOutcome.Kind.NOT_ON_LIST);
        }
        // Size the plaintext the way it will be sent.
        long estimateAt = Math.max(dueEpochSec, clockSeconds.getAsLong());
        if (tooLong(plaintext(NotifyKeys.randomId22(), estimateAt, cleaned))) {
            return outcome(SendOutcome.Kind.TOO_LONG);
        }
        boolean added = schedule.add(uuid, key, cleaned, dueEpochSec);
        // Write the schedule out whether or not the entry was kept.
        persistLater();
        if (!added) {
            logger.warning("[TordaZo] the notification schedule is full, a scheduled notification was dropped");
            // The code treats a false result from schedule.add as a full schedule.
            return new SendOutcome(SendOutcome.Kind.REFUSED, "schedule_full");
        }
        return outcome(SendOutcome.Kind.SCHEDULED);
    }

    /**
     * Delivers every stored personal message whose moment has passed.
     *
     * <p>Entries are taken one at a time and the schedule is written out
     * before each is sent. A guard flag keeps one run from overlapping the
     * next.
     */
    public void runDue() {
        // An overlapping call returns at once and does not wait for the running one.
        if (stopped || !dueRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            while (!stopped) {
                try {
                    // Only an unreadable file ends the run. A null result does not, so due entries
                    // are still polled and playerNow reports NOT_VERIFIED for them.
                    ready();
                } catch (IOException unreadable) {
                    reportUnreadable(unreadable);
                    return;
                }
                // The loop ends only when this returns null, so each poll must take its entry out.
                NotifySchedule.Entry entry = schedule.pollDue(clockSeconds.getAsLong());
                if (entry == null) {
                    return;
                }
                // The entry is already out, so a restart after the send will not deliver it a
                // second time.
                schedule.flush();
                // Fire-and-forget: the outcome is only logged.
                CompletableFuture<SendOutcome> done = new CompletableFuture<>();
                done.thenAccept(this::logScheduledFailure);
                try {
                    // always is false, so skip_if_online and the opt-in list are both checked at
                    // delivery. The first attempt runs on this thread; retries are parked.
                    playerNow(entry.player, entry.text, false, done);
                } catch (RuntimeException oops) {
                    // Keeps the loop (and the guard's release) safe if
                    // something throws synchronously.
                    logger.warning("[TordaZo] a scheduled personal notification failed: "
                            + oops.getClass().getSimpleName());
                }
            }
        } finally {
            // Releases the guard on every exit, including both early returns.
            dueRunning.set(false);
        }
    }

    /** A remembered broadcast, looked up by its mid. */
    public MidLog.Entry openedMid(String mid) {
        return midLog.get(mid);
    }

    /** Logs a scheduled delivery that was not sent for a reason worth reporting. */
    private void logScheduledFailure(SendOutcome outcome) {
        switch (outcome.kind) {
            case SENT:
            case NOT_ON_LIST:
            case SKIPPED_ONLINE:
                return;   // not failures
            case NETWORK:
                return;   // already logged where it happened
            default:
                logger.info("[TordaZo] a scheduled personal notification was not sent: "
                        + (outcome.backendReason != null ? outcome.backendReason : outcome.kind.name()));
        }
    }

    // ---------- async send core ----------

    private void topicNow(String topicId, String text, CompletableFuture<SendOutcome> sink) {
        NotifyConfig cfg = config.get();
        if (!cfg.enabled) {
            sink.complete(outcome(SendOutcome.Kind.DISABLED));
            return;
        }
        if (cfg.find(topicId) == null) {
            sink.complete(outcome(SendOutcome.Kind.UNKNOWN_TOPIC));
            return;
        }
        String cleaned = NotifyText.clean(text);
        if (cleaned.isEmpty()) {
            sink.complete(outcome(SendOutcome.Kind.EMPTY));
            return;
        }
        // Read before the secret is loaded. If a rotation lands in between, the generations differ
        // and the send is simply not recorded. A new generation never gets paired with the old
        // secret.
        int gen = generation;
        Ready ready = readyOrNull();
        if (ready == null) {
            sink.complete(outcome(SendOutcome.Kind.NOT_VERIFIED));
            return;
        }
        deliver(new Delivery(gen, ready.credentials, TOPIC,
                        NotifyKeys.topicRef(ready.secret, topicId), topicId, null, sink),
                NotifyKeys.topicKey(ready.secret, topicId), cleaned);
    }

    private void playerNow(UUID uuid, String text, boolean always,
                           CompletableFuture<SendOutcome> sink) {
        NotifyConfig cfg = config.get();
        // Cleaned before the checks, so whitespace-only text reports EMPTY.
        String cleaned = NotifyText.clean(text);
        SendOutcome.Kind blocked = checkPersonal(cfg, cleaned);
        int gen = generation;
        Ready ready = null;
        if (blocked == null) {
            ready = readyOrNull();
            if (ready == null) {
                blocked = SendOutcome.Kind.NOT_VERIFIED;
            } else if (!personalList.contains(uuid)) {
                blocked = SendOutcome.Kind.NOT_ON_LIST;
            } else if (!always && cfg.skipIfOnline && isOnline.test(uuid)) {
                blocked = SendOutcome.Kind.SKIPPED_ONLINE;
            }
        }
        if (blocked != null) {
            sink.complete(outcome(blocked));
            return;
        }
        // ready is non-null here: blocked is still null only when readyOrNull returned a value.
        deliver(new Delivery(gen, ready.credentials, PLAYER,
                        NotifyKeys.playerRef(ready.secret, uuid), null, uuid, sink),
                NotifyKeys.playerKey(ready.secret, uuid), cleaned);
    }

    /** The refusals a personal message meets before any lookup, or null to carry on. */
    private static SendOutcome.Kind checkPersonal(NotifyConfig cfg, String cleaned) {
        // The order decides which refusal is reported: DISABLED, then PERSONAL_OFF, then EMPTY.
        if (!cfg.enabled) {
            return SendOutcome.Kind.DISABLED;
        }
        if (!cfg.personal) {
            return SendOutcome.Kind.PERSONAL_OFF;
        }
        return cleaned.isEmpty() ? SendOutcome.Kind.EMPTY : null;
    }

    /** Everything one broadcast needs, frozen at send time. */
    private static final class Delivery {
        final int generation;
        final CredentialStore.Credentials credentials;
        final String kind;
        final String ref;
        final String topicId;
        final UUID uuid;
        final CompletableFuture<SendOutcome> result;
        /**
         * Created once per Delivery and sent unchanged on every attempt, so the backend can tell a
         * retry from a new message.
         */
        final String idempotencyKey = NotifyKeys.randomId22();
        final String mid = NotifyKeys.randomId22();
        /**
         * Set once in deliver; retries resend this same envelope and ts.
         */
        JsonObject envelope;
        long ts;

        Delivery(int generation, CredentialStore.Credentials credentials, String kind,
                 String ref, String topicId, UUID uuid, CompletableFuture<SendOutcome> result) {
            this.generation = generation;
            this.credentials = credentials;
            this.kind = kind;
            this.ref = ref;
            this.topicId = topicId;
            this.uuid = uuid;
            this.result = result;
        }
    }

    private void deliver(Delivery d, byte[] routingKey, String cleaned) {
        d.ts = clockSeconds.getAsLong();
        // Built from the same `ts` that is logged against the mid below.
        JsonObject plaintext = plaintext(d.mid, d.ts, cleaned);
        // Sizing happens before encrypting, so an oversize message costs no cipher work.
        if (tooLong(plaintext)) {
            d.result.complete(outcome(SendOutcome.Kind.TOO_LONG));
            return;
        }
        try {
            d.envelope = encryptor.encrypt(routingKey,
                    NotifyKeys.aad(d.credentials.affiliationId, d.kind, d.ref), plaintext);
        } catch (IllegalStateException noAes256) {
            // This Java has no AES-256 cipher: sending is impossible until the
            // runtime changes. Reported once.
            if (cryptoReported.compareAndSet(false, true)) {
                logger.severe("[TordaZo] phone notifications cannot be sent: this Java cannot "
                                + "encrypt with AES-256. Update Java (8u161 or newer) and restart "
                                + "the server.");
            }
            d.result.complete(outcome(SendOutcome.Kind.DISABLED));
            return;
        }
        // The first attempt runs on the current thread.
        attempt(d, 0);
    }

    /**
     * One POST. Terminal outcomes complete the future; network and server
     * errors go to {@link #retry}.
     */
    private void attempt(Delivery d, int attemptIndex) {
        try {
            // A blocking call on whatever thread runs this attempt.
            BackendClient.SendResult sent = backend.send(
                    d.credentials.affiliationId, d.credentials.key,
                    d.kind, d.ref, d.idempotencyKey, d.envelope);
            if (sent.accepted) {
                synchronized (rotationLock) {
                    // Only log deliveries started in the current generation,
                    // so nothing from before a rotation lands in the new log.
                    if (d.generation == generation) {
                        midLog.put(d.mid, d.kind, d.topicId, d.uuid, d.ts);
                    }
                }
                d.result.complete(outcome(SendOutcome.Kind.SENT));
                return;
            }
            // A refusal on a retry is logged, since its caller already heard NETWORK.
            String reason = sent.reason != null ? sent.reason : "unknown";
            // A retry only happens after retry() already completed the future with NETWORK. On a
            // retry, the complete calls below have no effect, so the log is the only trace.
            if (attemptIndex > 0) {
                logger.info("[TordaZo] a retried " + d.kind + " notification was not sent: "
                        + reason);
            }
            d.result.complete(new SendOutcome(SendOutcome.Kind.REFUSED, reason));
        } catch (BackendClient.HttpException rejected) {
            // Only 5xx is retried. Any other status is final; 401 maps to NOT_VERIFIED.
            if (rejected.getStatus() >= 500) {
                retry(d, attemptIndex, "HTTP " + rejected.getStatus());
            } else {
                logger.warning("[TordaZo] a " + d.kind + " notification was not sent: "
                        + describe(rejected));
                d.result.complete(rejected.getStatus() == 401
                        ? outcome(SendOutcome.Kind.NOT_VERIFIED)
                        : new SendOutcome(SendOutcome.Kind.REFUSED, errorCode(rejected)));
            }
        } catch (IOException networkError) {
            retry(d, attemptIndex, "network error");
        } catch (RuntimeException oops) {
            // Anything unexpected; not retried.
            logger.warning("[TordaZo] a " + d.kind + " notification was not sent: "
                    + oops.getClass().getSimpleName());
            // Completed without retrying.
            d.result.complete(outcome(SendOutcome.Kind.NETWORK));
        }
    }

    /**
     * Reports NETWORK, then either parks the delivery for one more attempt or
     * drops it.
     */
    private void retry(Delivery d, int attemptIndex, String reason) {
        // The caller always hears the failure; only the parked retry is optional.
        d.result.complete(outcome(SendOutcome.Kind.NETWORK));
        // Example: after attempt 3 fails, attemptIndex is 3, which equals the array length, so the
        // delivery is dropped.
        if (attemptIndex >= RETRY_DELAYS_SECONDS.length || stopped) {
            drop(d, reason);
            return;
        }
        // Counted before the task is handed over, so a shutdown in between still sees it.
        pendingRetries.incrementAndGet();
        try {
            scheduler.later(RETRY_DELAYS_SECONDS[attemptIndex], () -> {
                // Uncounted first, so every exit below leaves the count correct.
                pendingRetries.decrementAndGet();
                if (stopped || d.generation != generation) {
                    // Stopped, or a rotation ran while this waited.
                    return;
                }
                // Checked when the retry fires, not when it was scheduled.
                if (clockSeconds.getAsLong() - d.ts >= LAST_RETRY_SECONDS) {
                    drop(d, "too late to retry");
                    return;
                }
                attempt(d, attemptIndex + 1);
            });
        } catch (RuntimeException schedulerGone) {
            // The task will never run; undo the count.
            pendingRetries.decrementAndGet();
            drop(d, reason);
        }
    }

    /** Logs a delivery that did not survive its retries. */
    private void drop(Delivery d, String reason) {
        logger.warning("[TordaZo] a " + d.kind + " notification was dropped, TordaZo unreachable ("
                + reason + ")");
    }

    // ---------- payload / link helpers ----------

    /** The content that will be sealed: the random mid, the timestamp and the text. */
    private static JsonObject plaintext(String mid, long ts, String text) {
        // These three fields are the whole sealed content. The sizing in tooLong and
        // schedulePlayer depends on them.
        JsonObject payload = new JsonObject();
        payload.addProperty("mid", mid);
        payload.addProperty("ts", ts);
        payload.addProperty("text", text);
        return payload;
    }

    /** True when the padded plaintext would exceed {@link #MAX_PADDED_BYTES}. */
    private static boolean tooLong(JsonObject plaintext) {
        // Measured as UTF-8 JSON. 200 code points of four-byte characters alone make 800 bytes
        // before the mid, the ts and the quoting, so cleaned text can still be too long.
        int raw = plaintext.toString().getBytes(StandardCharsets.UTF_8).length;
        return PushCrypto.paddedLength(raw) > MAX_PADDED_BYTES;
    }

    /** Fragment fields of a topic link: key, name, optional description and daily maximum. */
    private static String topicFragment(byte[] secret, NotifyConfig.Topic topic) {
        // The part after '#' is not sent in HTTP requests, so the key is not part of the request
        // made to the link's host.
        return "#k=" + NotifyKeys.b64url(NotifyKeys.topicKey(secret, topic.id))
                + "&n=" + encode(topic.name)
                + (topic.description.isEmpty() ? "" : "&d=" + encode(topic.description))
                + "&m=" + topic.maxPerDay;
    }

    private static String query(String host, int port) {
        // With no host there is no query at all. The standard Minecraft port 25565 is left out of
        // the link.
        if (host == null || host.isEmpty()) {
            return "";
        }
        return "?h=" + encode(host) + (port == Addresses.DEFAULT_PORT ? "" : "&p=" + port);
    }

    /** A public topic's deep link; no network call needed. Null when not shown publicly. */
    public String publicTopicLink(String topicId, String host, int port) {
        NotifyConfig cfg = config.get();
        NotifyConfig.Topic topic = cfg.enabled ? cfg.find(topicId) : null;
        // Restricted topics need a token from the backend; see restrictedLink.
        if (topic == null || topic.restricted()) {
            return null;
        }
        Ready ready = readyOrNull();
        if (ready == null) {
            return null;
        }
        // Built locally from the current secret, so a rotation changes every public link.
        return "https://api.pushlink.example/n/t/" + ready.credentials.affiliationId + "/"
                + NotifyKeys.topicRef(ready.secret, topicId) + query(host, port)
                + topicFragment(ready.secret, topic);
    }

    /**
     * The backend's token path, shared by the link calls. Failures are logged
     * and turned into an error code.
     */
    private LinkResult tokenLink(Ready ready, String playerRef, String topicRef, String tail) {
        try {
            BackendClient.PersonalLinkResult minted = backend.personalLink(
                    ready.credentials.affiliationId, ready.credentials.key, playerRef, topicRef);
            // tail is the query followed by the fragment, so the fragment ends the URL.
            return new LinkResult("https://api.pushlink.example/n/p/" + minted.token + tail, null);
        } catch (BackendClient.HttpException rejected) {
            logger.warning("[TordaZo] could not get a notification link: " + describe(rejected));
            if (rejected.getStatus() == 401) {
                return noLink("not_verified");
            }
            // 5xx is reported as "network" and is not retried here.
            return noLink(rejected.getStatus() >= 500 ? "network" : errorCode(rejected));
        } catch (IOException offline) {
            logger.warning("[TordaZo] could not get a notification link: network error");
            return noLink("network");
        }
    }

    /**
     * Builds a deep link for personal messages. The backend hands out a token
     * for the player; the key ({@code #k=}) rides in the fragment. Once the
     * link is built, the player is added to the opt-in list.
     */
    public CompletableFuture<LinkResult> personalLink(UUID uuid, String host, int port,
                                                      String serverName) {
        return async(result -> {
            NotifyConfig cfg = config.get();
            if (!cfg.enabled || !cfg.personal) {
                result.complete(noLink(cfg.enabled ? "personal_disabled" : "disabled"));
                return;
            }
            // Read before the secret is loaded, for the same reason as in topicNow.
            int gen = generation;
            Ready ready = readyOrNull();
            if (ready == null) {
                result.complete(noLink("not_verified"));
                return;
            }
            String name = NotifyText.clean(serverName, MAX_SERVER_NAME_LENGTH);
            String fragment = "#k=" + NotifyKeys.b64url(NotifyKeys.playerKey(ready.secret, uuid))
                    + (name.isEmpty() ? "" : "&n=" + encode(name));
            LinkResult built = tokenLink(ready, NotifyKeys.playerRef(ready.secret, uuid), null,
                    query(host, port) + fragment);
            if (built.url != null) {
                // Check and add happen under the lock, so a rotation cannot clear the list between
                // them.
                synchronized (rotationLock) {
                    // A rotation ran meanwhile: the link belongs to the old secret.
                    if (gen != generation) {
                        // A link built with the old secret is withheld and the player is not
                        // added.
                        built = noLink("network");
                    } else {
                        personalList.add(uuid);
                    }
                }
                // Persist the grant right away.
                personalList.flush();
            }
            result.complete(built);
        }, noLink("disabled"), noLink("network"));
    }

    /**
     * Builds a link for a restricted topic, which needs a token. The key and
     * the topic's metadata ride in the fragment.
     */
    public CompletableFuture<LinkResult> restrictedLink(String topicId, String host, int port) {
        return async(result -> {
            NotifyConfig cfg = config.get();
            // No generation check in this method, because nothing local is recorded for this link.
            NotifyConfig.Topic topic = cfg.find(topicId);
            if (!cfg.enabled || topic == null || !topic.restricted()) {
                result.complete(noLink(!cfg.enabled ? "disabled"
                        : topic == null ? "unknown_topic" : "not_restricted"));
                return;
            }
            Ready ready = readyOrNull();
            if (ready == null) {
                result.complete(noLink("not_verified"));
                return;
            }
            result.complete(tokenLink(ready, null, NotifyKeys.topicRef(ready.secret, topicId),
                    query(host, port) + topicFragment(ready.secret, topic)));
        }, noLink("disabled"), noLink("network"));
    }

    private static LinkResult noLink(String errorCode) {
        return new LinkResult(null, errorCode);
    }

    private static String encode(String value) {
        try {
            // URLEncoder speaks form encoding (space becomes '+'); spaces and
            // '*' are percent-encoded instead.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A");
        } catch (UnsupportedEncodingException impossible) {
            // Every Java runtime must support UTF-8, so this is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    // ---------- rotation ----------

    /**
     * Rotates the notification secret: the backend first, then a fresh local
     * secret and cleared opt-in list, schedule and message log.
     */
    public void rotate() throws IOException {
        CredentialStore.Credentials creds = credentials.load();
        if (creds == null) {
            throw new IOException("not verified");
        }
        // The backend goes first. If it throws, no local state changes.
        backend.rotate(creds.affiliationId, creds.key);
        // The bump and the clears share one lock, so in-flight work either records before the wipe
        // or sees the new generation.
        synchronized (rotationLock) {
            generation++;
            // The new secret is 32 random bytes.
            credentials.saveNotifySecret(NotifyKeys.randomBytes(32));
            personalList.clear();
            schedule.clear();
            midLog.clear();
        }
        // The files are written after the lock is released.
        flush();
        // Read once, because the field is volatile and may be replaced meanwhile.
        Runnable beat = heartbeat;
        if (beat != null) {
            beat.run();
        }
    }

    // ---------- plumbing ----------

    /** A verified server: credentials plus the current notification secret. */
    private static final class Ready {
        final CredentialStore.Credentials credentials;
        final byte[] secret;

        Ready(CredentialStore.Credentials credentials, byte[] secret) {
            this.credentials = credentials;
            this.secret = secret;
        }
    }

    /**
     * Null when the server is not verified or has no notification secret.
     * An unreadable credentials.yml throws so the caller can say so.
     */
    private Ready ready() throws IOException {
        CredentialStore.Credentials creds = credentials.load();
        // The secret is only loaded when credentials exist. Either one missing gives null.
        byte[] secret = creds == null ? null : credentials.loadNotifySecret();
        unreadableReported.set(false);   // readable again: say so next time it breaks
        return secret == null ? null : new Ready(creds, secret);
    }

    private Ready readyOrNull() {
        try {
            return ready();
        } catch (IOException unreadable) {
            reportUnreadable(unreadable);
            return null;
        }
    }

    private void reportUnreadable(IOException unreadable) {
        if (unreadableReported.compareAndSet(false, true)) {
            logger.warning("[TordaZo] notifications unavailable, check credentials.yml: "
                    + unreadable.getMessage());
        }
    }

    /**
     * Runs {@code work} off the caller's thread. When the service is stopped
     * or the scheduler refuses the task, the future completes with
     * {@code whenStopped}; when the work throws, with {@code whenFailed}.
     */
    private <T> CompletableFuture<T> async(Consumer<CompletableFuture<T>> work,
                                           T whenStopped, T whenFailed) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // When stopped, nothing is scheduled.
        if (stopped) {
            result.complete(whenStopped);
            return result;
        }
        try {
            scheduler.async(() -> {
                try {
                    work.accept(result);
                } catch (RuntimeException oops) {
                    // The future must still complete.
                    logger.warning("[TordaZo] notification work failed: "
                            + oops.getClass().getSimpleName());
                    // Has no effect if the work already completed the future.
                    result.complete(whenFailed);
                }
            });
        } catch (RuntimeException schedulerGone) {
            // A scheduler that refuses the task is treated like a stopped service.
            result.complete(whenStopped);
        }
        return result;
    }

    /**
     * Flushes the state files off the caller's thread when possible; inline
     * when stopped or when the scheduler refuses the task.
     */
    private void persistLater() {
        // When stopped, the write happens inline instead of being handed to the scheduler.
        if (!stopped) {
            try {
                scheduler.async(this::flush);
                return;
            } catch (RuntimeException schedulerGone) {
                // fall through to a synchronous write
            }
        }
        flush();
    }

    private static SendOutcome outcome(SendOutcome.Kind kind) {
        return new SendOutcome(kind, null);
    }

    /**
     * The operator-facing code for a failed HTTP call: the backend's error
     * code ("disabled" becomes "off"), or "http_" and the status when none.
     */
    private static String errorCode(BackendClient.HttpException rejected) {
        String backendCode = rejected.getError();
        if (backendCode == null) {
            // Example: status 403 with no backend code gives "http_403".
            return "http_" + rejected.getStatus();
        }
        return "disabled".equals(backendCode) ? "off" : backendCode;
    }

    private static String describe(BackendClient.HttpException rejected) {
        // Example: "HTTP 403 disabled", or "HTTP 502" when the backend gives no code.
        return "HTTP " + rejected.getStatus()
                + (rejected.getError() == null ? "" : " " + rejected.getError());
    }
}
