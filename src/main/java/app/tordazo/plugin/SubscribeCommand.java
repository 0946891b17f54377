package app.tordazo.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * "/tordazo subscribe", the in-game way to get a phone notification link:
 *
 * - without an argument: lists the topics the sender may see, plus personal
 *   notifications when enabled.
 * - a public topic: gives out the public topic link.
 * - a restricted topic: only shown to and served for senders holding the topic's
 *   permission; players get a single-use link, others are told it is restricted.
 * - personal: a single-use link tied to the player's account, in-game only.
 *
 * The same offer can be made after login through {@link #offer(Player, String)};
 * that path stays silent when no link can be given.
 */
class SubscribeCommand implements CommandExecutor {

    /**
     * Checked before topic lookup and case-insensitively, so a topic with this id cannot be
     * reached by name.
     */
    private static final String PERSONAL = "personal";
    /**
     * Minimum time between interactive single-use links for the same player.
     */
    private static final long COOLDOWN_MILLIS = 30_000L;

    private final NotifyService service;
    private final Supplier<NotifyConfig> config;
    private final Supplier<Addresses.Address> address;
    private final Supplier<String> serverName;
    private final BooleanSupplier verified;
    private final Supplier<BackendClient.NotifyStatus> status;
    private final LoginCheck loginCheck;
    /** Re-enters the main thread: backend calls run off it, sends do not. */
    private final Executor mainThread;
    private final Logger logger;
    /** Clock hook; replaceable in tests. */
    LongSupplier clock = System::currentTimeMillis;
    /**
     * Earliest moment a fresh link may be issued, per player. Cooldowns that
     * already expired are pruned on every check, so this stays small.
     */
    private final Map<UUID, Long> nextLinkAt = new HashMap<>();

    SubscribeCommand(NotifyService service, Supplier<NotifyConfig> config,
                     Supplier<Addresses.Address> address, Supplier<String> serverName,
                     BooleanSupplier verified, Supplier<BackendClient.NotifyStatus> status,
                     LoginCheck loginCheck, Executor mainThread, Logger logger) {
        this.service = service;
        this.config = config;
        this.address = address;
        this.serverName = serverName;
        this.verified = verified;
        this.status = status;
        this.loginCheck = loginCheck;
        this.mainThread = mainThread;
        this.logger = logger;
    }

    @Override // CommandExecutor
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        NotifyConfig cfg = config.get();
        if (!cfg.enabled) {
            Msg.error(sender, "Phone notifications are not enabled on this server.");
            return true;
        }
        // args[0] is the subcommand itself, so the topic or "personal" is args[1].
        if (args.length < 2) {
            list(sender, cfg);
            return true;
        }
        if (args[1].equalsIgnoreCase(PERSONAL)) {
            if (!cfg.personal) {
                Msg.error(sender, "Phone notifications are not enabled on this server.");
                return true;
            }
            if (!(sender instanceof Player)) {
                Msg.error(sender, "Run /tordazo subscribe personal in-game: the link is tied to your player account.");
                return true;
            }
            if (isVerified(sender)) {
                singleUse((Player) sender, null, false);
            }
            return true;
        }
        // Ids are lowercased under Locale.ROOT so the match does not depend on the server's
        // default locale.
        NotifyConfig.Topic topic = cfg.find(args[1].toLowerCase(Locale.ROOT));
        // A restricted topic the sender may not see gets the same reply as an unknown one, so its
        // existence is not revealed.
        if (topic == null || !maySee(sender, topic)) {
            NotifyMessages.unknownTopic(sender, args[1]);
            return true;
        }
        if (isVerified(sender)) {
            if (!topic.restricted()) {
                publicLink(sender, topic, false);
            } else if (sender instanceof Player) {
                singleUse((Player) sender, topic, false);
            } else {
                // A restricted topic needs a player to tie the link to.
                NotifyMessages.restricted(sender, topic.id);
            }
        }
        return true;
    }

    /**
     * Offers a subscription link without a typed command (for example after login).
     * Runs on the main thread and goes through the same checks as the command.
     */
    void offer(Player player, String topicIdOrPersonal) {
        // Always queued, even from the main thread, so the player may have left by the time
        // offerNow runs.
        mainThread.execute(() -> offerNow(player, topicIdOrPersonal));
    }

    private void offerNow(Player player, String what) {
        if (!player.isOnline()) return; // They left while the offer was queued.
        NotifyConfig cfg = config.get();
        if (!cfg.enabled) {
            skipped("phone notifications are not enabled in config.yml");
            return;
        }
        boolean personal = what.equalsIgnoreCase(PERSONAL);
        NotifyConfig.Topic topic = personal ? null : cfg.find(what.toLowerCase(Locale.ROOT));
        if (personal && !cfg.personal) {
            skipped("personal notifications are off in config.yml");
            return;
        }
        if (!personal && topic == null) {
            skipped("unknown topic '" + what + "'");
            return;
        }
        if (topic != null && !maySee(player, topic)) return; // Not yours: no offer, not a word.
        // topic is non-null whenever personal is false, since a null topic already returned above.
        boolean singleUse = personal || topic.restricted();
        // A version-3 UUID belongs to an offline-mode player; a personal or
        // restricted link waits until a login plugin confirms the login.
        if (singleUse && player.getUniqueId().version() == 3
                && (!loginCheck.hasHook() || !loginCheck.isLoggedIn(player))) {
            skipped("no personal or restricted link for an offline-mode player "
                    + "until a login plugin (AuthMe) confirms the login");
            return;
        }
        // Checked after the topic checks, so the log names the earlier reason when several apply.
        if (!verified.getAsBoolean()) {
            skipped("this server is not verified with TordaZo yet");
            return;
        }
        if (singleUse) {
            singleUse(player, topic, true); // Nobody is typing: stay silent on failure.
        } else {
            publicLink(player, topic, true);
        }
    }

    private void skipped(String why) {
        logger.info("[TordaZo] subscription not offered: " + why);
    }

    /**
     * Tab completion: every listed topic the sender may see, plus "personal" when
     * personal notifications are enabled.
     */
    List<String> completions(CommandSender sender) {
        NotifyConfig cfg = config.get();
        List<String> out = new ArrayList<>();
        if (!cfg.enabled) return out;
        for (NotifyConfig.Topic topic : cfg.topics) {
            // Unlisted topics are left out here and in list, but onCommand still serves them when
            // the id is typed.
            if (topic.listed && maySee(sender, topic)) out.add(topic.id);
        }
        if (cfg.personal) {
            out.add(PERSONAL);
        }
        return out;
    }

    private static boolean maySee(CommandSender sender, NotifyConfig.Topic topic) {
        // Unrestricted topics are visible to every sender.
        return !topic.restricted() || sender.hasPermission(topic.permission);
    }

    private boolean isVerified(CommandSender sender) {
        if (verified.getAsBoolean()) return true;
        Msg.error(sender, "This server is not verified with TordaZo yet (/tordazo verify).");
        return false;
    }

    private void list(CommandSender sender, NotifyConfig cfg) {
        if (!isVerified(sender)) return;
        List<NotifyConfig.Topic> shown = new ArrayList<>();
        for (NotifyConfig.Topic topic : cfg.topics) {
            if (topic.listed && maySee(sender, topic)) shown.add(topic);
        }
        if (shown.isEmpty() && !cfg.personal) {
            Msg.info(sender, "This server has no phone notifications yet.");
            return;
        }
        Msg.info(sender, "Notifications you can get on your phone:");
        for (NotifyConfig.Topic topic : shown) {
            NotifyMessages.topicRow(sender, topic);
        }
        if (cfg.personal) {
            NotifyMessages.personalRow(sender);
        }
    }

    /** The public per-topic link; not given out while notifications are paused or off. */
    private void publicLink(CommandSender to, NotifyConfig.Topic topic, boolean quiet) {
        BackendClient.NotifyStatus last = status.get();
        // A missing status (null) does not block the public link; only a known "paused" or "off"
        // state does.
        String state = last == null ? null : last.state;
        if ("paused".equals(state) || "off".equals(state)) {
            if (!quiet) NotifyMessages.linkError(to, state, topic.id);
            return;
        }
        Addresses.Address at = address.get();
        String url = service.publicTopicLink(topic.id, host(at), port(at));
        // A null url from the service is reported to the sender as not verified.
        if (url != null) {
            NotifyMessages.offer(to, topic.name, false, url);
        } else if (!quiet) {
            Msg.error(to, "This server is not verified with TordaZo yet (/tordazo verify).");
        }
    }

    /**
     * Requests a single-use link for a player (personal when topic is null,
     * otherwise restricted) and delivers the result on the main thread.
     */
    private void singleUse(Player player, NotifyConfig.Topic topic, boolean quiet) {
        // Only interactive requests are rate-limited per player; quiet offers are not.
        if (!quiet && coolingDown(player.getUniqueId())) {
            Msg.error(player, "Couldn't get a link right now. Try again in a minute.");
            return;
        }
        Addresses.Address at = address.get();
        UUID uuid = player.getUniqueId();
        CompletableFuture<NotifyService.LinkResult> link = topic == null
                ? service.personalLink(uuid, host(at), port(at), serverName.get())
                : service.restrictedLink(topic.id, host(at), port(at));
        // The future may complete off the main thread. The reply is sent back on the main thread
        // and dropped if the player left meanwhile.
        link.thenAccept(result -> mainThread.execute(() -> {
            if (!player.isOnline()) return;
            if (result.url != null) {
                NotifyMessages.offer(player,
                        topic == null ? null : topic.name, true, result.url);
            } else if (!quiet) {
                NotifyMessages.linkError(player, result.errorCode,
                        topic == null ? PERSONAL : topic.id);
            }
        }));
    }

    /**
     * True if a link was already issued for this player within the cooldown;
     * otherwise starts a new cooldown and returns false.
     */
    private boolean coolingDown(UUID uuid) {
        // Example: a link at now = 100_000 blocks until 130_000. A check at 129_999 returns true;
        // one at 130_000 prunes the entry and starts a new cooldown.
        long now = clock.getAsLong();
        Iterator<Long> it = nextLinkAt.values().iterator();
        while (it.hasNext()) {
            if (it.next() <= now) it.remove();
        }
        if (nextLinkAt.containsKey(uuid)) return true;
        nextLinkAt.put(uuid, now + COOLDOWN_MILLIS);
        return false;
    }

    private static String host(Addresses.Address at) {
        return at == null ? null : at.host;
    }

    private static int port(Addresses.Address at) {
        // With no known address the host is null and the port falls back to 25565, the default
        // Minecraft port.
        return at == null ? Addresses.DEFAULT_PORT : at.port;
    }
}
