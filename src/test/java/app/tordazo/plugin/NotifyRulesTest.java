/*
 * Tests the notification rules with in-memory fakes: a NotifyService wired to a fake backend, a
 * scheduler that runs async work inline and holds delayed and periodic tasks in lists the tests
 * run by hand, and a clock read from a one-element array. Each test gets fresh credential,
 * personal-list and schedule files and a config with one topic, news, capped at 3 a day. Other
 * tests drive the opened-report listener, the bounds of the sent-message log, the pause notices,
 * and how the HTTPS backend client turns answers from a local HttpServer into exceptions and
 * failure codes.
 */
package app.tordazo.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.tordazo.plugin.api.NotificationOpenedEvent;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sending, retrying, scheduling and rotating notifications, opened reports and the backend's errors. */
class NotifyRulesTest {

    @TempDir
    Path dir;
    final Logger logger = Logger.getAnonymousLogger();
    final Fakes.Backend backend = new Fakes.Backend();
    /**
     * Tasks given to later(); a retry runs only when a test removes and runs it, so attempts are
     * stepped one at a time whatever delay was asked for.
     */
    final List<Runnable> parked = new ArrayList<>();
    /**
     * Tasks given to every(); the periodic check runs only when a test calls timers.get(0).run().
     */
    final List<Runnable> timers = new ArrayList<>();
    final Set<UUID> online = new HashSet<>();
    /**
     * Clock in seconds, starting at 1000; it is an array so the lambdas handed to the service and
     * the logs see later changes.
     */
    final long[] now = {1000};
    final UUID bob = UUID.randomUUID();
    CredentialStore credentials;
    PersonalLinkList personal;
    NotifySchedule schedule;
    NotifyService service;

    @BeforeEach
    void setUp() throws Exception {
        credentials = new CredentialStore(dir.resolve("credentials.yml").toFile(), logger);
        credentials.save(7, "k");
        credentials.saveNotifySecret(new byte[32]);
        // Personal messages are allowed and the only topic is news with max-per-day 3; the
        // supplier returns this same config object on every call.
        NotifyConfig config = new NotifyConfig(ConfigAndStorageTest.yaml("notifications:\n  enabled: true\n"
                + "  personal: true\n  topics:\n  - {id: news, name: News, max-per-day: 3}\n")::get, logger);
        personal = new PersonalLinkList(dir.resolve("personal.yml").toFile(), logger);
        schedule = new NotifySchedule(dir.resolve("schedule.yml").toFile(), logger);
        // The MidLog and the service read the same now array, so one change moves both clocks.
        service = new NotifyService(backend, credentials, () -> config, online::contains, personal, schedule,
                new MidLog(() -> now[0]), () -> now[0], new NotifyService.Scheduler() {
                    @Override
                    public void async(Runnable r) {
                        // Async work runs on the calling thread, so each test stays
                        // single-threaded and each step finishes before the next assertion.
                        r.run();
                    }

                    @Override
                    public void later(long delaySeconds, Runnable r) {
                        parked.add(r);
                    }

                    @Override
                    public Runnable every(long periodSeconds, Runnable r) {
                        timers.add(r);
                        return () -> { };
                    }
                }, logger);
    }

    @Test
    void serverErrorsAreRetriedWithOneKeyUntilTooLateAndOtherRefusalsAreFinal() throws Exception {
        // Two scripted failures, an HTTP 503 and then an IOException; the third attempt meets an
        // empty script.
        backend.sendScript.add(new BackendClient.HttpException(503, "down"));
        backend.sendScript.add(new IOException("offline"));
        // The first outcome is NETWORK even though the first failure was a 503, and a retry is
        // parked rather than a final answer given.
        assertEquals(NotifyService.SendOutcome.Kind.NETWORK, service.sendTopic("news", "hi").get().kind);
        // The second attempt hits the IOException and parks a third; the third leaves nothing
        // parked, for three recorded sends.
        parked.remove(0).run();
        parked.remove(0).run();
        assertTrue(parked.isEmpty());
        assertEquals(3, backend.sent.size());
        // All three recorded sends are equal, so each retry repeats the first request unchanged.
        assertEquals(1, new HashSet<>(backend.sent).size());

        backend.sendScript.add(new BackendClient.HttpException(502, "down"));
        service.sendTopic("news", "late");
        // 570 seconds after the first attempt the parked retry still goes out, as the fourth send.
        now[0] += 570;
        parked.remove(0).run();
        assertEquals(4, backend.sent.size());

        // A 403 with error disabled is final: no retry is parked, the kind is REFUSED and the
        // reason is reported as off.
        backend.sendScript.add(new BackendClient.HttpException(403, "no", "disabled"));
        NotifyService.SendOutcome refused = service.sendTopic("news", "x").get();
        assertEquals(NotifyService.SendOutcome.Kind.REFUSED, refused.kind);
        assertEquals("off", refused.backendReason);
        assertTrue(parked.isEmpty());
    }

    @Test
    void dueScheduledMessagesAreDeliveredByTheTimerUnlessThePlayerIsOnline() {
        personal.add(bob);
        // Scheduling for a player who is not on the personal list is refused with NOT_ON_LIST.
        assertEquals(NotifyService.SendOutcome.Kind.NOT_ON_LIST,
                service.schedulePlayer(UUID.randomUUID(), "x", 1100, null).kind);
        assertEquals(NotifyService.SendOutcome.Kind.SCHEDULED, service.schedulePlayer(bob, "vote", 1100, null).kind);
        assertEquals(NotifyService.SendOutcome.Kind.SCHEDULED, service.schedulePlayer(bob, "later", 1200, null).kind);
        service.start();
        timers.get(0).run();
        assertTrue(backend.sent.isEmpty());
        // At exactly the due time 1100 the first message goes out, recorded as a player send.
        now[0] = 1100;
        timers.get(0).run();
        assertEquals(1, backend.sent.size());
        assertTrue(backend.sent.get(0).startsWith("player "));
        // With bob online at 1200 the second message is not sent, and the schedule still ends
        // empty.
        online.add(bob);
        now[0] = 1200;
        timers.get(0).run();
        assertEquals(1, backend.sent.size());
        assertTrue(schedule.entries().isEmpty());
    }

    @Test
    void rotationReplacesTheSecretClearsTheListsAndSendsAHeartbeat() throws Exception {
        personal.add(bob);
        schedule.add(bob, null, "x", 2000);
        byte[] before = credentials.loadNotifySecret();
        boolean[] beat = {false};
        service.setHeartbeat(() -> beat[0] = true);
        // One rotate() call is expected to call the backend's rotation once, store a different
        // secret, empty both the personal list and the schedule, and fire the heartbeat hook.
        service.rotate();
        assertEquals(1, backend.rotations);
        assertFalse(Arrays.equals(before, credentials.loadNotifySecret()));
        assertTrue(personal.entries().isEmpty());
        assertTrue(schedule.entries().isEmpty());
        assertTrue(beat[0]);
    }

    @Test
    void openedReportsAreRateLimitedAndPersonalOnesOnlyCountForTheirPlayer() {
        MidLog log = new MidLog(() -> now[0]);
        String topicMid = "tttttttttttttttttttttt";
        String personalMid = "pppppppppppppppppppppp";
        log.put(topicMid, "topic", "news", null, now[0]);
        log.put(personalMid, "player", null, bob, now[0]);
        List<NotificationOpenedEvent> events = new ArrayList<>();
        NotifyChannelListener listener = new NotifyChannelListener("tordazo:notify", log::get, events::add,
                () -> now[0], logger);
        Player eve = Fakes.player(UUID.randomUUID(), "eve", true);
        // Eve's four reports at one instant, one for bob's personal message and three for the
        // topic message, produce only two events.
        opened(listener, eve, personalMid);
        opened(listener, eve, topicMid);
        opened(listener, eve, topicMid);
        opened(listener, eve, topicMid);
        assertEquals(2, events.size());
        // A minute later another topic report from eve and bob's report of his own personal
        // message both count, and the last event has kind player.
        now[0] += 60;
        opened(listener, eve, topicMid);
        opened(listener, Fakes.player(bob, "bob", true), personalMid);
        assertEquals(4, events.size());
        assertEquals("player", events.get(3).getKind());
    }

    /**
     * Sends {"t":"opened","mid":...} as UTF-8 on the tordazo:notify channel, the message shape the
     * listener reads.
     */
    private static void opened(NotifyChannelListener listener, Player player, String mid) {
        listener.onPluginMessageReceived("tordazo:notify", player,
                ("{\"t\":\"opened\",\"mid\":\"" + mid + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void theSentLogIsBoundedInCountAndAge() {
        MidLog log = new MidLog(() -> now[0]);
        // The <= makes MAX_ENTRIES + 1 puts, one more than the log keeps, so the first id, m0, is
        // dropped and m1 remains.
        for (int i = 0; i <= MidLog.MAX_ENTRIES; i++) {
            log.put("m" + i, "topic", "news", null, now[0]);
        }
        assertNull(log.get("m0"));
        assertNotNull(log.get("m1"));
        // Every entry was put at the same time, so moving exactly MAX_AGE_SECONDS ahead shows that
        // an entry of that age is already gone.
        now[0] += MidLog.MAX_AGE_SECONDS;
        assertNull(log.get("m1"));
    }

    @Test
    void aPauseIsAnnouncedOnceAndAgainAfterTheStateWasActive() {
        List<String> alerts = new ArrayList<>();
        NotifyNotices notices = new NotifyNotices(new NotifyStateFile(dir.resolve("state.yml").toFile(), logger),
                () -> true, alerts::add, Runnable::run, () -> now[0], logger);
        BackendClient.NotifyStatus paused = new BackendClient.NotifyStatus();
        paused.state = "paused";
        paused.until = now[0] + 3600;
        notices.onStatus(paused);
        notices.onStatus(paused);
        BackendClient.NotifyStatus active = new BackendClient.NotifyStatus();
        active.state = "active";
        notices.onStatus(active);
        // After an active status the next pause is announced again, for two alerts in all; the
        // repeated pause before it added none.
        notices.onStatus(paused);
        assertEquals(2, alerts.size());
        assertTrue(alerts.get(0).startsWith("Phone notifications paused until"));
    }

    @Test
    void backendErrorsMapToStatusAndCode() throws Exception {
        // Port 0 lets the system pick a free port; the client's base URL uses the port actually
        // bound.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each path answers with a fixed status and body: a JSON 401, an HTML 503, a non-JSON 200
        // and a JSON 200 with accepted false.
        http.createContext("/owner/v1/heartbeat", ex -> answer(ex, 401, "{\"error\":\"bad_credentials\"}"));
        http.createContext("/notify/v1/rotate", ex -> answer(ex, 503, "<html>busy</html>"));
        http.createContext("/notify/v1/appeal", ex -> answer(ex, 200, "ok"));
        http.createContext("/notify/v1/send", ex -> answer(ex, 200, "{\"accepted\":false,\"reason\":null}"));
        http.start();
        try {
            BackendClient client = new BackendClient.Https("http://127.0.0.1:" + http.getAddress().getPort() + "/");
            BackendClient.HttpException rejected = assertThrows(BackendClient.HttpException.class,
                    () -> client.heartbeat(1, "k", new BackendClient.HeartbeatBody()));
            assertEquals(401, rejected.getStatus());
            // With a JSON error body the failure code is that body's error field.
            assertEquals("bad_credentials", NotifyCommand.failureCode(rejected));
            BackendClient.HttpException busy = assertThrows(BackendClient.HttpException.class, () -> client.rotate(1, "k"));
            // An HTML body gives no error field, so the failure code falls back to http_ and the
            // status.
            assertNull(busy.getError());
            assertEquals("http_503", NotifyCommand.failureCode(busy));
            // A 200 whose body is not JSON raises a plain IOException, not an HttpException.
            IOException unreadable = assertThrows(IOException.class, () -> client.appeal(1, "k", "t"));
            assertFalse(unreadable instanceof BackendClient.HttpException);
            // Accepted false comes back as a result, not an exception, and a JSON null reason
            // reads as Java null.
            BackendClient.SendResult result = client.send(1, "k", "topic", "r", "i", new JsonObject());
            assertFalse(result.accepted);
            assertNull(result.reason);
            assertEquals("off", NotifyCommand.failureCode(new BackendClient.HttpException(403, "no", "disabled")));
        } finally {
            // stop(0) ends at once and sits in finally, so the port is released even when an
            // assertion fails.
            http.stop(0);
        }
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        // The length header comes from the UTF-8 byte count and must be sent before the body;
        // closing the stream completes the exchange.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
