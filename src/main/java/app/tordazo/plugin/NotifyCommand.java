/*
 * Implements the /tordazo notify subcommands. It sends to a topic, sends to one player now or
 * later, prints a public topic link, and rotates the notify secret. The word at args[1] chooses
 * the branch, and any word that is not a known subcommand is treated as a topic id. Sends return
 * futures, and rotation runs on the async executor. In both cases the reply to the sender is
 * passed back through mainThread before any Msg or NotifyMessages call. A scheduled player send
 * instead returns its outcome directly and is reported on the calling thread.
 */
package app.tordazo.plugin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles /tordazo notify. args[0] is never read; args[1] picks the action.
 */
class NotifyCommand implements CommandExecutor {

    private static final String USAGE_TOPIC =
            "Usage: /tordazo notify <topic> <text>";
    private static final String USAGE_PLAYER =
            "Usage: /tordazo notify player <name> [--in <duration>] <text>";
    private static final String USAGE_LINK =
            "Usage: /tordazo notify link <topic>";

    /**
     * Resolves a typed name to a Target. A null result is reported to the sender as a player who
     * never joined.
     */
    interface PlayerLookup {

        Target find(String name);
    }

    static final class Target {
        final UUID uuid;
        final String name;

        Target(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }

    /**
     * Optional days, hours and minutes, in that order, each 1 to 6 digits. "1d12h" matches and
     * "12h1d" does not. The empty string also matches, because every group is optional, which is
     * why parseDuration rejects it separately.
     */
    private static final Pattern DURATION =
            Pattern.compile("^(?:(\\d{1,6})d)?(?:(\\d{1,6})h)?(?:(\\d{1,6})m)?$");

    /**
     * 30 days, which is 2,592,000 seconds.
     */
    private static final long MAX_DELAY_SECONDS = 30L * 86400L;

    private final NotifyService service;

    /**
     * Read again on every command, so each call sees the configuration current at that moment.
     */
    private final Supplier<NotifyConfig> config;

    /**
     * May supply null, in which case a link is built with a null host and the default port.
     */
    private final Supplier<Addresses.Address> address;

    /**
     * Gates both link and rotate; neither does any backend work when it is false.
     */
    private final BooleanSupplier verified;

    private final PlayerLookup players;

    private final Executor async;

    private final Executor mainThread;

    private final LongSupplier clockSeconds;

    private final Logger logger;

    NotifyCommand(NotifyService service, Supplier<NotifyConfig> config,
            Supplier<Addresses.Address> address, BooleanSupplier verified, PlayerLookup players,
            Executor async, Executor mainThread, LongSupplier clockSeconds, Logger logger) {
        this.service = service;
        this.config = config;
        this.address = address;
        this.verified = verified;
        this.players = players;
        this.async = async;
        this.mainThread = mainThread;
        this.clockSeconds = clockSeconds;
        this.logger = logger;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercased with Locale.ROOT so matching ignores case without locale-specific rules. The
        // default branch also receives this lowercased word as the topic id.
        String first = args.length < 2 ? "" : args[1].toLowerCase(Locale.ROOT);
        switch (first) {
            case "":
                Msg.warn(sender, USAGE_TOPIC);
                Msg.warn(sender, USAGE_PLAYER);
                Msg.warn(sender, USAGE_LINK);
                break;
            case "player":
                player(sender, args);
                break;
            case "link":
                link(sender, args);
                break;
            case "rotate":
                rotate(sender, args);
                break;
            default:
                // NotifyConfig reserves "player", "link" and "rotate" as ids, so no configured
                // topic is shadowed by these cases.
                topic(sender, first, args);
                break;
        }
        return true;
    }

    /**
     * The reply uses the configured display name when the id is known and the raw id otherwise.
     * Whether the id is valid is left to the service's outcome. The text is every word from
     * args[2] on.
     */
    private void topic(final CommandSender sender, String id, String[] args) {
        if (args.length < 3) {
            Msg.warn(sender, USAGE_TOPIC);
            return;
        }
        NotifyConfig.Topic topic = config.get().find(id);
        final String name = topic == null ? id : topic.name;
        // The future may complete on another thread, so the reply is handed to mainThread before
        // it touches the sender.
        service.sendTopic(id, join(args, 2)).thenAccept(outcome ->
            mainThread.execute(() -> NotifyMessages.outcome(sender, outcome, name, null, null)));
    }

    /**
     * "/tordazo notify player Steve hi" gives args of length 4 with the text from index 3. The
     * scheduled form "/tordazo notify player Steve --in 90m hi" needs length 6, with the duration
     * at index 4 and the text from index 5.
     */
    private void player(final CommandSender sender, String[] args) {
        if (args.length < 4) {
            Msg.warn(sender, USAGE_PLAYER);
            return;
        }
        final Target target = players.find(args[2]);
        if (target == null) {
            NotifyMessages.neverJoined(sender, args[2]);
            return;
        }
        if (!args[3].equalsIgnoreCase("--in")) {
            service.sendPlayer(target.uuid, join(args, 3), false).thenAccept(outcome ->
                mainThread.execute(() ->
                    NotifyMessages.outcome(sender, outcome, null, target.name, null)));
            return;
        }
        if (args.length < 6) {
            Msg.warn(sender, USAGE_PLAYER);
            return;
        }
        long delay = parseDuration(args[4]);
        if (delay < 0) {
            Msg.warn(sender,
                    "Couldn't read that delay. Use days, hours and minutes in that order, "
                    + "at most 30d: --in 90m, --in 24h, --in 1d12h.");
            return;
        }
        // Due time in clock seconds, for example now + 5400 for "90m".
        long due = clockSeconds.getAsLong() + delay;
        // schedulePlayer returns its outcome at once, so the sender is answered on this thread
        // along with the formatted due time.
        NotifyMessages.outcome(sender, service.schedulePlayer(target.uuid, join(args, 5), due, null),
                null, target.name, NotifyMessages.time(due));
    }

    /**
     * Returns seconds, or -1 when the text does not match or exceeds MAX_DELAY_SECONDS. "1d12h"
     * gives 86400 + 43200 = 129600, and "30d" is exactly the limit and is allowed. "31d" gives
     * 2,678,400 and is refused, while "0m" gives 0. Six digits per part cannot overflow a long
     * here.
     */
    static long parseDuration(String value) {
        Matcher m = DURATION.matcher(value);
        if (value.isEmpty() || !m.matches()) {
            return -1;
        }
        long seconds = part(m.group(1)) * 86400L + part(m.group(2)) * 3600L + part(m.group(3)) * 60L;
        return seconds > MAX_DELAY_SECONDS ? -1 : seconds;
    }

    private static long part(String digits) {
        return digits == null ? 0 : Long.parseLong(digits);
    }

    /**
     * The id is lowercased for lookup, but the unknown-topic message shows the text as typed.
     * Checks run in order: feature disabled, unknown topic, restricted topic, then verification.
     */
    private void link(CommandSender sender, String[] args) {
        if (args.length < 3) {
            Msg.warn(sender, USAGE_LINK);
            return;
        }
        NotifyConfig cfg = config.get();
        NotifyConfig.Topic topic = cfg.find(args[2].toLowerCase(Locale.ROOT));
        if (!cfg.enabled) {
            Msg.error(sender, "Phone notifications are not enabled on this server.");
        } else if (topic == null) {
            NotifyMessages.unknownTopic(sender, args[2]);
        } else if (topic.restricted()) {
            NotifyMessages.restricted(sender, topic.id);
        } else {
            Addresses.Address at = address.get();
            // A null url comes from either an unverified server or a null result from the service,
            // and both give the same not-verified message.
            String url = verified.getAsBoolean()
                    ? service.publicTopicLink(topic.id, at == null ? null : at.host,
                            at == null ? Addresses.DEFAULT_PORT : at.port) : null;
            if (url == null) {
                Msg.error(sender,
                        "This server is not verified with TordaZo yet (/tordazo verify).");
            } else {
                Msg.link(sender, url);
            }
        }
    }

    /**
     * Only the exact form "rotate confirm" (confirm in any case) proceeds; any other argument
     * count just repeats the warning.
     */
    private void rotate(final CommandSender sender, String[] args) {
        if (args.length != 3 || !args[2].equalsIgnoreCase("confirm")) {
            Msg.warn(sender,
                    "This removes every phone subscription to this server. "
                    + "Players must subscribe again. "
                    + "Type /tordazo notify rotate confirm to go ahead.");
            return;
        }
        if (!verified.getAsBoolean()) {
            Msg.error(sender,
                    "This server is not verified with TordaZo yet (/tordazo verify).");
            return;
        }
        // service.rotate can throw IOException, so it runs on the async executor and the result is
        // reported from mainThread.
        async.execute(() -> {
            String failure = null;
            try {
                service.rotate();
            } catch (BackendClient.HttpException e) {
                failure = failureCode(e);
                logger.warning("[TordaZo] could not rotate the notify secret: HTTP "
                        + e.getStatus());
            } catch (IOException | RuntimeException e) {
                failure = "error";

                logger.warning("[TordaZo] could not rotate the notify secret: "
                        + e.getClass().getSimpleName()
                        + " - run /tordazo notify rotate confirm again");
            }
            // failure is assigned in several branches, so this final copy is what the inner lambda
            // may capture.
            final String reason = failure;
            mainThread.execute(() -> {
                if (reason == null) {
                    Msg.ok(sender, "Notify secret replaced. Every subscription was removed.");
                } else if (reason.equals("bad_credentials")) {
                    Msg.error(sender,
                            "This server is not verified with TordaZo yet (/tordazo verify).");
                } else {
                    NotifyMessages.notSent(sender, NotifyMessages.reason(reason, null, null));
                }
            });
        });
    }

    /**
     * A 401 maps to "bad_credentials" whatever the body says. A missing error code becomes "http_"
     * plus the status, for example "http_503". "disabled" is renamed "off", and any other error
     * code passes through unchanged.
     */
    static String failureCode(BackendClient.HttpException e) {
        if (e.getStatus() == 401) {
            return "bad_credentials";
        }
        if (e.getError() == null) {
            return "http_" + e.getStatus();
        }
        return "disabled".equals(e.getError()) ? "off" : e.getError();
    }

    /**
     * Joins the words from index from to the end with single spaces. For example
     * ["notify","news","hi","there"] from 2 gives "hi there". Callers check the length first, so
     * the text is never empty.
     */
    static String join(String[] args, int from) {
        return String.join(" ", Arrays.asList(args).subList(from, args.length));
    }
}
