package app.tordazo.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.backend.Backend;
import standin.server.ConsoleServer;

/**
 * Runs the plugin as a server does: enabled on the stand-in console server, in-process, against
 * the stand-in backend on a free 127.0.0.1 port. Output lines are read since the last command.
 */
abstract class PluginHarness {

    /** Lines printed by one side, read from the mark set by the last command. */
    static final class Lines {
        private final List<String> lines = new ArrayList<>();
        private int mark;

        synchronized void add(String line) {
            lines.add(line);
        }

        synchronized void mark() {
            mark = lines.size();
        }

        /** The first line since the mark that contains the fragment, waiting up to 10 s for it. */
        String await(String fragment) {
            return await(fragment, 10);
        }

        String await(String fragment, int seconds) {
            long end = System.currentTimeMillis() + seconds * 1000L;
            do {
                synchronized (this) {
                    for (String line : lines.subList(mark, lines.size())) {
                        if (line.contains(fragment)) {
                            return line;
                        }
                    }
                }
                pause(20);
            } while (System.currentTimeMillis() < end);
            fail("no line with '" + fragment + "' in " + since());
            return null;
        }

        /** Asserts that no line since the mark contains the fragment, after the main thread had time. */
        void absent(String fragment) {
            pause(300);
            assertFalse(since().contains(fragment), () -> "unexpected '" + fragment + "' in " + since());
        }

        synchronized String since() {
            return String.join("\n", lines.subList(mark, lines.size()));
        }
    }

    @TempDir
    Path dir;
    final Lines out = new Lines();
    final Lines backendOut = new Lines();
    Backend backend;
    ConsoleServer server;
    TordaZoPlugin plugin;

    @BeforeEach
    void startBackendAndServer() throws Exception {
        backend = new Backend(0, "9.9.9", backendOut::add);
        System.setProperty(BackendClient.Https.BASE_URL_PROPERTY, "http://127.0.0.1:" + backend.start());
        startServer(true, false);
    }

    @AfterEach
    void stopAll() {
        server.stop();
        backend.stop();
    }

    void startServer(boolean onlineMode, boolean authMe) {
        server = new ConsoleServer(dir.toFile(), onlineMode, authMe, out::add);
        server.start();
        server.loadPlugin(new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml")),
                getClass().getClassLoader());
        plugin = (TordaZoPlugin) Bukkit.getPluginManager().getPlugin("TordaZo");
    }

    /** A console line, as typed; output is read from here on. */
    void run(String line) {
        out.mark();
        backendOut.mark();
        server.console(line);
    }

    File data(String name) {
        return new File(dir.toFile(), "plugins/TordaZo/" + name);
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8);
    }

    /** The operator alice verifies the server, and the first heartbeat is answered. */
    void verify() {
        run("join alice op");
        run("as alice /tordazo verify play.example.com");
        String link = out.await("/v/");
        run("send alice tordazo:verify " + link.substring(link.indexOf("/v/") + 3).split(" ")[0]);
        out.await("heartbeat sent");
    }

    /** Enrols a phone of the (joined) player for staff alerts; returns the device id. */
    String enrol(String player) {
        run("as " + player + " /tordazo staff play.example.com");
        String link = out.await("&t=");
        String token = link.substring(link.indexOf("&t=") + 3).split(" ")[0];
        run("send " + player + " tordazo:staff {\"t\":\"enroll\",\"token\":\"" + token
                + "\",\"pushKey\":\"" + java.util.Base64.getEncoder().encodeToString(new byte[32])
                + "\",\"pushToken\":\"push-" + player + "\",\"platform\":\"ios\"}");
        String reply = out.await("\"t\":\"enrolled\"");
        return reply.substring(reply.indexOf("\"deviceId\":\"") + 12).split("\"")[0];
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
