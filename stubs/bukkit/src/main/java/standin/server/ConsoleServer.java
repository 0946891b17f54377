// Stand-in for a Minecraft server, not the real thing: a console host that loads plugin jars by their
// plugin.yml (each after those it depends on, their classes shared), runs a main thread at 20 ticks a
// second and reads console lines. Players are simulated:
// what they are sent is printed under their name, colour codes stripped.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import fr.xephi.authme.AuthMe;
import fr.xephi.authme.api.v3.AuthMeApi;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** The console server. Start it in a folder holding plugins/ with the plugin jars. */
public class ConsoleServer implements Server {

    private static final String HELP = "Console: a command line (tordazo status), or"
            + " join <name> [op] | quit <name> | as <name> <command line> | send <name> <channel> <text>"
            + " | tab <name|console> <command line> | perm <name> <node> [true|false] | op <name>"
            + " | login <name> | stop";

    private final File folder;
    private final boolean onlineMode;
    private final boolean authMe;
    private final Consumer<String> out;
    private final ServerScheduler scheduler = new ServerScheduler();
    private final ServerPluginManager plugins = new ServerPluginManager();
    private final ServerServicesManager services = new ServerServicesManager();
    private final ServerMessenger messenger = new ServerMessenger();
    private final List<PluginClassLoader> pluginLoaders = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Set<String> defaultNodes = ConcurrentHashMap.newKeySet();
    /** Everyone who joined since the start, by lower-case name. */
    private final Map<String, SimPlayer> known = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            out.accept(ChatColor.stripColor(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }
    };
    private volatile boolean running;
    private Thread mainThread;

    public ConsoleServer(File folder, boolean onlineMode, boolean authMe, Consumer<String> out) {
        this.folder = folder;
        this.onlineMode = onlineMode;
        this.authMe = authMe;
        this.out = out;
    }

    /** java -jar bukkit-standin.jar [--offline] [--authme], in the server folder. */
    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        ConsoleServer server = new ConsoleServer(new File("."), !options.contains("--offline"),
                options.contains("--authme"), System.out::println);
        server.start();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        server.loadJars(jars == null ? new File[0] : jars);
        server.out.accept(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                server.console(line.replaceAll("^\\s+", ""));
            }
        }
        if (server.running) {
            server.stop();
        }
    }

    /** Starts the main thread. */
    public void start() {
        Bukkit.setServer(this);
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
        if (authMe) {
            onMain(() -> enable(new AuthMe(), new PluginDescriptionFile("AuthMe", "stand-in", AuthMe.class.getName())));
        }
    }

    /**
     * Loads and enables plugin jars by their plugin.yml, each after the present plugins that its depend
     * and softdepend name. Their classes see each other's.
     */
    public void loadJars(File... jars) throws IOException {
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        Map<String, ClassLoader> loaders = new HashMap<>();
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar); InputStream yml = file.getInputStream(file.getEntry("plugin.yml"))) {
                PluginDescriptionFile description = new PluginDescriptionFile(yml);
                descriptions.put(description.getName(), description);
                loaders.put(description.getName(), new PluginClassLoader(jar, pluginLoaders));
            }
        }
        List<PluginDescriptionFile> left = new ArrayList<>(descriptions.values());
        List<String> done = new ArrayList<>();
        while (!left.isEmpty()) {
            PluginDescriptionFile next = left.stream().filter(d -> {
                List<String> first = new ArrayList<>(d.getDepend());
                first.addAll(d.getSoftDepend());
                // A depend that names a plugin which is not present is simply dropped here, so the
                // plugin still loads, and a dependency cycle falls back to the first plugin left;
                // Bukkit instead refuses to enable a plugin whose hard depend is missing.
                first.retainAll(descriptions.keySet());
                first.remove(d.getName());
                return done.containsAll(first);
            }).findFirst().orElse(left.get(0));
            left.remove(next);
            done.add(next.getName());
            loadPlugin(next, loaders.get(next.getName()));
        }
    }

    /** Loads and enables the plugin that description names from the given class loader. */
    public void loadPlugin(PluginDescriptionFile description, ClassLoader loader) {
        onMain(() -> {
            try {
                enable((JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance(),
                        description);
            } catch (ReflectiveOperationException | RuntimeException | Error e) {
                out.accept("ERROR: could not load " + description.getName() + ": " + e);
            }
        });
    }

    private void enable(JavaPlugin plugin, PluginDescriptionFile description) {
        String name = description.getName();
        plugin.init(this, description, new File(folder, "plugins/" + name), pluginLogger());
        for (Map.Entry<String, Map<String, Object>> c : description.getCommands().entrySet()) {
            Object usage = c.getValue().get("usage");
            PluginCommand command = new PluginCommand(c.getKey(), usage == null ? null : usage.toString(), plugin);
            commands.put(c.getKey().toLowerCase(), command);
            Object aliases = c.getValue().get("aliases");
            if (aliases instanceof List) {
                for (Object alias : (List<?>) aliases) {
                    commands.put(alias.toString().toLowerCase(), command);
                }
            }
        }
        for (Map.Entry<String, Map<String, Object>> p : description.getPermissions().entrySet()) {
            // Only a default of true grants a node to everyone here, and a default of not op is
            // ignored, so such nodes never reach non-operators; Bukkit honours the op, not op,
            // true and false defaults.
            if (Boolean.TRUE.equals(p.getValue().get("default"))) {
                defaultNodes.add(p.getKey());
            }
        }
        plugins.addPlugin(plugin);
        out.accept("[" + name + "] Enabling " + name + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | Error e) {
            out.accept("ERROR: " + name + " failed to enable: " + e);
            disable(plugin);
        }
    }

    private void disable(Plugin plugin) {
        out.accept("[" + plugin.getName() + "] Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (RuntimeException | Error e) {
            out.accept("ERROR: " + plugin.getName() + " failed to disable: " + e);
        }
        scheduler.cancelTasks(plugin);
        plugins.unregisterAll(plugin);
        services.unregisterAll(plugin);
        messenger.unregisterIncomingPluginChannel(plugin);
        messenger.unregisterOutgoingPluginChannel(plugin);
    }

    private Logger pluginLogger() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.accept(record.getLevel() + ": " + record.getMessage()
                        + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Disables the plugins, the last enabled first, and stops the main thread. */
    public void stop() {
        onMain(() -> {
            List<Plugin> loaded = plugins.getPlugins();
            Collections.reverse(loaded);
            for (Plugin plugin : loaded) {
                if (plugin.isEnabled()) {
                    disable(plugin);
                }
            }
            running = false;
        });
        scheduler.shutdown();
        out.accept("Server stopped");
    }

    /** Runs one console line on the main thread and waits for it. */
    public void console(String line) {
        onMain(() -> handle(line));
    }

    private void onMain(Runnable work) {
        if (Thread.currentThread() == mainThread || !running) {
            work.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        mainQueue.add(() -> {
            try {
                work.run();
            } finally {
                done.complete(null);
            }
        });
        try {
            done.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("the main thread did not answer", e);
        }
    }

    private void loop() {
        while (running) {
            long start = System.nanoTime();
            Runnable work;
            while ((work = mainQueue.poll()) != null) {
                try {
                    work.run();
                } catch (RuntimeException | Error e) {
                    out.accept("ERROR: " + e);
                }
            }
            scheduler.tick();
            long left = 50 - (System.nanoTime() - start) / 1_000_000;
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void handle(String line) {
        String[] w = line.split(" +");
        SimPlayer p = w.length > 1 ? known.get(w[1].toLowerCase()) : null;
        String rest = w.length > 2 ? line.split(" +", 3)[2] : "";
        try {
            switch (w[0]) {
                case "help":
                    out.accept(HELP);
                    return;
                case "stop":
                    stop();
                    return;
                case "join":
                    join(w[1], w.length > 2 && w[2].equals("op"));
                    return;
                case "login":
                    if (!authMe) {
                        out.accept("AuthMe is not installed (start with --authme)");
                    } else if (online(p, w[1])) {
                        AuthMeApi.getInstance().forceLogin(p);
                        out.accept(p.name + " logged in");
                    }
                    return;
                case "tab":
                    CommandSender who = w[1].equalsIgnoreCase("console") ? console : online(p, w[1]) ? p : null;
                    if (who != null) {
                        String[] words = (rest.startsWith("/") ? rest.substring(1) : rest).split(" +", -1);
                        PluginCommand command = commands.get(words[0].toLowerCase());
                        List<String> options = command == null ? new ArrayList<>()
                                : command.tabComplete(who, words[0], Arrays.copyOfRange(words, 1, words.length));
                        who.sendMessage("tab: " + String.join(", ", options));
                    }
                    return;
                default:
                    break;
            }
            if (w[0].equals("quit") || w[0].equals("as") || w[0].equals("send") || w[0].equals("perm")
                    || w[0].equals("op")) {
                if (p == null) {
                    out.accept((w.length > 1 ? w[1] : "That player") + " has not joined (join <name>)");
                } else if (w[0].equals("op")) {
                    p.op = true;
                    out.accept("Made " + p.name + " a server operator");
                } else if (w[0].equals("perm")) {
                    p.grants.put(w[2], w.length < 4 || Boolean.parseBoolean(w[3]));
                    out.accept(p.name + ": " + w[2] + " = " + p.grants.get(w[2]));
                } else if (online(p, w[1])) {
                    if (w[0].equals("quit")) {
                        // Leaving fires no PlayerQuitEvent here, whereas a Bukkit server calls one
                        // for each player who quits.
                        p.online = false;
                        AuthMeApi.getInstance().forceLogout(p);
                        out.accept(p.name + " left the game");
                    } else if (w[0].equals("as")) {
                        dispatch(p, rest);
                    } else {
                        String[] parts = rest.split(" ", 2);
                        byte[] payload = (parts.length > 1 ? parts[1] : "").getBytes(StandardCharsets.UTF_8);
                        if (!messenger.dispatchIncomingMessage(p, parts[0], payload)) {
                            out.accept("No plugin listens on " + parts[0]);
                        }
                    }
                }
                return;
            }
            dispatch(console, line);
        } catch (ArrayIndexOutOfBoundsException e) {
            out.accept(HELP);
        }
    }

    private boolean online(SimPlayer p, String name) {
        if (p != null && p.online) {
            return true;
        }
        out.accept(name + " is not online");
        return false;
    }

    private void join(String name, boolean op) {
        SimPlayer p = known.computeIfAbsent(name.toLowerCase(), k -> new SimPlayer(name));
        if (p.online) {
            out.accept(p.name + " is already online");
            return;
        }
        p.op |= op;
        p.online = true;
        out.accept(p.name + " joined the game (" + p.uuid + (p.op ? ", op" : "") + ")");
        plugins.callEvent(new PlayerJoinEvent(p));
        p.playedBefore = true;
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"help\" for help.");
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException | Error e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            out.accept("ERROR: /" + words[0] + " threw " + e);
        }
    }

    private UUID uuidOf(String name) {
        if (!onlineMode) {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
        // In online mode this server derives the UUID locally from an MD5 hash of the name, with
        // the version bits set to 4 and the variant bits set to 2, so a name always gives the same
        // UUID; a real online-mode server takes the UUID from the account's authentication at
        // login.
        try {
            byte[] b = MessageDigest.getInstance("MD5").digest(("OnlinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            b[6] = (byte) ((b[6] & 0x0f) | 0x40);
            b[8] = (byte) ((b[8] & 0x3f) | 0x80);
            long hi = 0;
            long lo = 0;
            for (int i = 0; i < 8; i++) {
                hi = (hi << 8) | (b[i] & 0xff);
                lo = (lo << 8) | (b[i + 8] & 0xff);
            }
            return new UUID(hi, lo);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plugin jar's classes, then those of the other plugin jars: plugins share their classes. */
    private static final class PluginClassLoader extends URLClassLoader {
        static {
            ClassLoader.registerAsParallelCapable();
        }

        private final List<PluginClassLoader> all;

        PluginClassLoader(File jar, List<PluginClassLoader> all) throws MalformedURLException {
            super(new URL[] {jar.toURI().toURL()}, ConsoleServer.class.getClassLoader());
            this.all = all;
            all.add(this);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException e) {
                for (PluginClassLoader other : all) {
                    if (other != this) {
                        try {
                            return other.own(name);
                        } catch (ClassNotFoundException notThere) {
                            // the next jar
                        }
                    }
                }
                throw e;
            }
        }

        private Class<?> own(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    /** A simulated player. */
    private final class SimPlayer extends Player.Spigot implements Player {
        final String name;
        final UUID uuid;
        final Map<String, Boolean> grants = new ConcurrentHashMap<>();
        volatile boolean op;
        volatile boolean online;
        volatile boolean playedBefore;

        SimPlayer(String name) {
            this.name = name;
            this.uuid = uuidOf(name);
        }

        @Override
        public void sendMessage(String message) {
            out.accept("[" + name + "] " + ChatColor.stripColor(message));
        }

        @Override
        public void sendMessage(BaseComponent... components) {
            StringBuilder line = new StringBuilder();
            for (BaseComponent c : components) {
                line.append(c.toPlainText());
                if (c.getClickEvent() != null) {
                    line.append(" (").append(c.getClickEvent().getAction().name().toLowerCase())
                            .append(": ").append(c.getClickEvent().getValue()).append(")");
                }
            }
            sendMessage(line.toString());
        }

        @Override
        public Spigot spigot() {
            return this;
        }

        @Override
        public void sendPluginMessage(Plugin source, String channel, byte[] message) {
            if (!messenger.isOutgoingChannelRegistered(source, channel)) {
                throw new IllegalArgumentException("outgoing channel " + channel + " is not registered");
            }
            out.accept("[" + name + "] <plugin message " + channel + "> " + new String(message, StandardCharsets.UTF_8));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String node) {
            Boolean granted = grants.get(node);
            // Operators pass every node not set on the player here, even a registered node whose
            // default is false; in Bukkit a registered node's default decides for operators too.
            return granted != null ? granted : op || defaultNodes.contains(node);
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public boolean hasPlayedBefore() {
            return playedBefore;
        }
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A new list made at each call, not a live view of the online players as Bukkit returns.
        return known.values().stream().filter(p -> p.online).collect(Collectors.toList());
    }

    @Override
    public Player getPlayer(UUID id) {
        for (SimPlayer p : known.values()) {
            if (p.online && p.uuid.equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        SimPlayer p = known.get(name.toLowerCase());
        return p != null && p.online ? p : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        SimPlayer p = known.get(name.toLowerCase());
        return p != null ? p : new SimPlayer(name);
    }

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    @Override
    public String getBukkitVersion() {
        // A fixed version string, whatever API the plugins were built against, while a real server
        // reports its own build.
        return "1.21.8-R0.1-SNAPSHOT";
    }

    @Override
    public String getIp() {
        return "";
    }

    @Override
    public int getPort() {
        // Always 25565 here, while Bukkit returns the port set in the server's configuration.
        return 25565;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }
}
