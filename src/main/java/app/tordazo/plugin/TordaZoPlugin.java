package app.tordazo.plugin;

import app.tordazo.plugin.api.TordaZoNotifications;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitTask;

/**
 * The plugin's main class: creates the parts from config.yml and the data folder, and joins them
 * to the server's commands, channels, events, services and scheduler.
 */
public class TordaZoPlugin extends JavaPlugin implements Listener {

    private NotifyService notifyService;
    private NotifyStateFile stateFile;
    private NotifyNotices notices;
    private NameReminder reminder;
    private StaffService staffService;
    private StaffJoinGuard joinGuard;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        Logger logger = getLogger();
        File data = getDataFolder();
        // Network calls go through async, never the main thread; replies come back on mainThread.
        Executor async = task -> Bukkit.getScheduler().runTaskAsynchronously(this, task);
        Executor mainThread = task -> Bukkit.getScheduler().runTask(this, task);
        LongSupplier clockSeconds = () -> System.currentTimeMillis() / 1000L;
        Clock clock = Clock.systemUTC();
        String version = Bukkit.getBukkitVersion();

        BackendClient backend = new BackendClient.Https();
        CredentialStore credentials = new CredentialStore(new File(data, "credentials.yml"), logger);
        PluginConfig config = new PluginConfig(getConfig(), logger);
        NotifyConfig notifyConfig = new NotifyConfig(getConfig()::get, logger);
        Supplier<NotifyConfig> notifySettings = () -> notifyConfig;
        StaffConfig staffConfig = new StaffConfig(getConfig().getConfigurationSection("staff"), logger);
        try {
            NotifySecretBootstrap.ensure(credentials, notifyConfig);
        } catch (IOException e) {
            logger.severe("[TordaZo] could not create the notification secret, check credentials.yml: "
                    + e.getMessage());
        }

        ServerNameFile nameFile = new ServerNameFile(new File(data, "name.yml"), logger);
        stateFile = new NotifyStateFile(new File(data, "notify-state.yml"), logger);
        BukkitServerFacts facts = new BukkitServerFacts(this,
                new PremiumDetector(stateFile, Bukkit::getOnlinePlayers), nameFile);
        HeartbeatTask heartbeat = new HeartbeatTask(backend, credentials, config, facts, logger,
                HeartbeatTask.notifications(credentials, notifyConfig, logger));
        Runnable heartbeatSoon = () -> async.execute(heartbeat);
        LoginCheck loginCheck = new LoginCheck();

        StaffRegistry registry = new StaffRegistry(new File(data, "staff.json"));
        registry.pruneStale(Instant.now());
        String staffChannel = StaffChannelListener.channelNameFor(version);
        Addresses.Address address = config.getAddress();
        String ip = getServer().getIp();
        AlertService alerts = new AlertService(registry, new PushClient(backend, credentials),
                (uuid, payload) -> {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null) {
                        player.sendPluginMessage(this, staffChannel, payload.toString().getBytes(StandardCharsets.UTF_8));
                    }
                },
                facts, address != null ? address
                        : new Addresses.Address(ip.isEmpty() ? "localhost" : ip, getServer().getPort()),
                staffConfig, clock,
                new AlertService.PermissionCheck() {
                    @Override
                    public boolean isOnline(UUID player) {
                        return Bukkit.getPlayer(player) != null;
                    }

                    @Override
                    public boolean isOnlineWithPermission(UUID player) {
                        Player p = Bukkit.getPlayer(player);
                        return p != null && p.hasPermission("tordazo.staff");
                    }
                },
                typed -> {
                    Player p = Bukkit.getPlayerExact(typed);
                    return p == null ? null : p.getName();
                },
                async);
        staffService = new StaffService(registry, staffConfig, new TokenIssuer(clock), clock, alerts::recent);
        joinGuard = new StaffJoinGuard(staffService, StaffJoinGuard.authMeLoggedInOrNoHook(loginCheck));

        notices = new NotifyNotices(stateFile, () -> notifyConfig.enabled,
                text -> alerts.raise(alerts.create("staffAlert", "TordaZo", text, null)),
                mainThread, clockSeconds, logger);
        heartbeat.setNotifyListener(notices::onStatus);

        notifyService = new NotifyService(backend, credentials, notifySettings,
                uuid -> Bukkit.getPlayer(uuid) != null,
                new PersonalLinkList(new File(data, "personal.yml"), logger),
                new NotifySchedule(new File(data, "schedule.yml"), logger),
                new MidLog(clockSeconds), clockSeconds,
                new NotifyService.Scheduler() {
                    @Override
                    public void async(Runnable r) {
                        async.execute(r);
                    }

                    @Override
                    public void later(long delaySeconds, Runnable r) {
                        Bukkit.getScheduler().runTaskLaterAsynchronously(TordaZoPlugin.this, r, delaySeconds * 20L);
                    }

                    @Override
                    public Runnable every(long periodSeconds, Runnable r) {
                        BukkitTask task = Bukkit.getScheduler().runTaskTimerAsynchronously(
                                TordaZoPlugin.this, r, periodSeconds * 20L, periodSeconds * 20L);
                        return task::cancel;
                    }
                }, logger);
        notifyService.setHeartbeat(heartbeat);
        notifyService.start();

        reminder = new NameReminder(config::isListing, facts::name, facts::nameSource);
        SubscribeCommand subscribe = new SubscribeCommand(notifyService, notifySettings, config::getAddress,
                facts::name, heartbeat::isVerified, heartbeat::lastNotifyStatus, loginCheck, mainThread, logger);
        VerificationService verification = new VerificationService(backend, clock, credentials);
        Map<String, CommandExecutor> subcommands = new HashMap<>();
        subcommands.put("verify", new VerifyCommand(this, config, verification));
        subcommands.put("status", new StatusCommand(heartbeat, notifySettings, credentials, async, mainThread, reminder));
        subcommands.put("name", new NameCommand(facts::name, facts::nameSource, nameFile, heartbeatSoon));
        subcommands.put("staff", new StaffCommand(this, config, staffService, clock));
        subcommands.put("notify", new NotifyCommand(notifyService, notifySettings, config::getAddress,
                heartbeat::isVerified, name -> {
                    Player online = Bukkit.getPlayerExact(name);
                    if (online != null) {
                        return new NotifyCommand.Target(online.getUniqueId(), online.getName());
                    }
                    OfflinePlayer known = Bukkit.getOfflinePlayer(name);
                    return known.hasPlayedBefore() ? new NotifyCommand.Target(known.getUniqueId(), known.getName()) : null;
                }, async, mainThread, clockSeconds, logger));
        subcommands.put("appeal", new AppealCommand(backend, credentials, async, mainThread, logger));
        TordaZoCommand command = new TordaZoCommand(subcommands, subscribe, alerts, staffConfig, notifyConfig);
        getCommand("tordazo").setExecutor(command);
        getCommand("tordazo").setTabCompleter(command);
        getCommand("report").setExecutor(command);

        Messenger messenger = getServer().getMessenger();
        String verifyChannel = VerifyChannelListener.channelNameFor(version);
        VerifyChannelListener verifyListener = new VerifyChannelListener(verification, logger, verifyChannel, heartbeatSoon);
        // The listener calls the backend, so it runs on async rather than on the main thread.
        messenger.registerIncomingPluginChannel(this, verifyChannel, (channel, player, message) ->
                async.execute(() -> verifyListener.onPluginMessageReceived(channel, player, message)));
        messenger.registerIncomingPluginChannel(this, staffChannel,
                new StaffChannelListener(this, staffService, logger, staffChannel));
        messenger.registerOutgoingPluginChannel(this, staffChannel);
        String notifyChannel = NotifyChannelListener.channelNameFor(version);
        messenger.registerIncomingPluginChannel(this, notifyChannel,
                new NotifyChannelListener(notifyChannel, notifyService::openedMid,
                        event -> mainThread.execute(() -> getServer().getPluginManager().callEvent(event)),
                        clockSeconds, logger));

        getServer().getPluginManager().registerEvents(this, this);
        getServer().getServicesManager().register(TordaZoNotifications.class,
                new NotificationsApi(notifyService, subscribe), this, ServicePriority.Normal);
        heartbeat.start(this);
        reminder.remind(Collections.singleton(Bukkit.getConsoleSender()));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        notices.onJoin(player);
        if (player.hasPermission("tordazo.admin")) {
            reminder.remind(Collections.singleton(player));
        }
        staffService.onJoin(player.getUniqueId(), Instant.now());
        joinGuard.schedule(this, player);
    }

    @Override
    public void onDisable() {
        if (notifyService != null) {
            notifyService.shutdown();
            stateFile.flush();
        }
        Bukkit.getScheduler().cancelTasks(this);
    }
}
