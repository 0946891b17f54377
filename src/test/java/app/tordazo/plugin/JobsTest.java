/*
 * End-to-end tests of each plugin feature on a running server from PluginHarness, with a fake
 * backend. Scripts are passed as text commands to run: join, quit, perm, as, send and tab.
 * Assertions wait for lines in the server output (out) and the backend's log (backendOut), and
 * await returns the matching line. Most tests first call verify() so the server has affiliation 1.
 * Helpers decrypt notification envelopes the way the phone does and poll files until a condition
 * holds.
 */
package app.tordazo.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.tordazo.plugin.api.NotificationOpenedEvent;
import app.tordazo.plugin.api.NotifyOptions;
import app.tordazo.plugin.api.TordaZoNotifications;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** One test per job of the plugin, driven as a server admin, a player and their phone would. */
class JobsTest extends PluginHarness {

    @Test
    void startWritesTheConfigMakesTheSecretOnceAndJoinsTheParts() throws Exception {
        // Starting the plugin writes the default config, which has skip-if-online on.
        assertTrue(read("config.yml").contains("skip-if-online: true"));
        String credentials = read("credentials.yml");
        assertTrue(credentials.contains("notifySecret"));
        assertNotNull(Bukkit.getServicesManager().load(TordaZoNotifications.class));
        out.await("This server has no name, so it is not listed");
        out.await("not verified yet - no heartbeat sent");
        // After a restart credentials.yml is byte for byte the same, so the notify secret made at
        // the first start is reused, not made again.
        server.stop();
        startServer(true, false);
        assertEquals(credentials, read("credentials.yml"));
    }

    @Test
    void helpListsWhatTheSenderMayUse() {
        run("tordazo");
        out.await("/tordazo verify [host[:port]] - Prove you own this server");
        // bob joins without op or permissions, so help lists only what a plain player may use.
        run("join bob");
        run("as bob /tordazo nonsense");
        // Clickable text is printed with its click action in parentheses after it.
        out.await("[bob] Get this server's notifications on your phone: /tordazo subscribe [topic]"
                + " (suggest_command: /tordazo subscribe)");
        out.await("[bob] Report a player to the server staff: /report <player> [reason]");
        out.absent("/tordazo verify");
    }

    @Test
    void verifySavesTheCredentialsAndSendsAHeartbeat() throws Exception {
        run("join alice op");
        run("as alice /tordazo verify play.example.com");
        // The verify token is the text after "/v/" in the link up to the first space.
        String link = out.await("/v/");
        long start = System.nanoTime();
        // While the backend's lock is held here, run must still return within five seconds. That
        // shows the verify command does not make the main thread wait for a backend answer.
        synchronized (backend) { // the backend answers nothing until this block ends
            run("send alice tordazo:verify " + link.substring(link.indexOf("/v/") + 3).split(" ")[0]);
            assertTrue(System.nanoTime() - start < 5_000_000_000L, "the main thread waited for the backend");
        }
        // The heartbeat can only get through once the block above has released the backend.
        out.await("heartbeat sent");
        backendOut.await("Heartbeat from 1");
        assertTrue(read("credentials.yml").contains("affiliationId: 1"));
    }

    @Test
    void status() {
        run("tordazo status");
        out.await("Verified: no");
        out.await("Run /tordazo verify to get this server listed");
        verify();
        run("tordazo status");
        out.await("Verified: yes");
        out.await("Last heartbeat: ok");
        out.await("Name: not set - the server is not listed");
        // The News topic allows 3 sends in 24 hours; notifyLink sees the same limit as m=3.
        out.await("News: 0 subscribers, 0/3 in the last 24 h");
    }

    @Test
    void name() {
        verify();
        run("tordazo name My Server");
        // Setting a name sends it to the backend right away, and the server becomes listed.
        out.await("Server name set to My Server. Sending it to TordaZo now.");
        backendOut.await("\"name\":\"My Server\"");
        out.await("listed=true");
        run("tordazo name");
        out.await("This server is listed as My Server (set with /tordazo name).");
        // &6 is a colour code, so the name is refused.
        run("tordazo name &6Gold");
        out.await("That name is not valid: names cannot contain colour codes");
    }

    @Test
    void heartbeatReportsTheServerAndTheUpdate() {
        verify();
        String body = backendOut.await("Heartbeat from 1");
        // The body is compact JSON with these fields next to each other; the fake backend gives
        // premium true because nobody is online and the test harness passes true.
        assertTrue(body.contains("\"languages\":[\"en\"],\"listing\":true,\"premium\":true"), body);
        assertTrue(body.contains("\"notifications\":{\"topics\":[{\"ref\":"), body);
        // The fake backend offers 9.9.9, which is above the running 1.0.0, so the plugin announces
        // the update both in the log and in status.
        out.await("A newer TordaZo plugin is available: 9.9.9 (this server runs 1.0.0)");
        run("tordazo status");
        out.await("Plugin: 1.0.0 - update available: 9.9.9");
    }

    @Test
    void staffEnrolmentHelloAndUnenrol() {
        verify();
        // A token the backend never issued is refused with the reason "token".
        run("send alice tordazo:staff {\"t\":\"enroll\",\"token\":\"forged\",\"pushKey\":\"x\"}");
        out.await("[alice] <plugin message tordazo:staff> {\"t\":\"enroll_failed\",\"reason\":\"token\"}");
        String device = enrol("alice");
        out.await("a device of alice enrolled for staff alerts");
        // hello with a known device id and a new push token is answered with info, with no
        // templates or alerts.
        run("send alice tordazo:staff {\"t\":\"hello\",\"deviceId\":\"" + device + "\",\"pushToken\":\"new\"}");
        out.await("[alice] <plugin message tordazo:staff> {\"t\":\"info\",\"templates\":[],\"alerts\":[]}");
        run("send alice tordazo:staff {\"t\":\"unenroll\",\"deviceId\":\"" + device + "\"}");
        run("tordazo staff list");
        out.await("No phone is enrolled yet.");
    }

    @Test
    void staffListAndRemove() throws Exception {
        verify();
        enrol("alice");
        run("tordazo staff list");
        out.await("alice: ios (seen just now)");
        run("join bob");
        // Holding tordazo.staff alone does not allow /tordazo staff.
        run("perm bob tordazo.staff");
        run("as bob /tordazo staff list");
        out.await("[bob] [TordaZo] You don't have permission to use /tordazo staff.");
        // The name given in upper case still finds alice's phone.
        run("tordazo staff remove ALICE");
        out.await("Removed 1 phone of ALICE.");
        assertEquals("[]", read("staff.json"));
    }

    @Test
    void alertReachesOnlineStaffAndEveryPhone() {
        verify();
        enrol("alice");
        run("tordazo alert Grief at spawn");
        out.await("Alert sent to the staff.");
        // alice is online and gets the alert as a plugin message, and the backend also pushes it
        // to her one enrolled device.
        String sent = out.await("[alice] <plugin message tordazo:staff> {\"aid\":");
        assertTrue(sent.contains("\"source\":\"staffAlert\",\"from\":\"CONSOLE\",\"text\":\"Grief at spawn\""), sent);
        backendOut.await("Staff push from 1: reached 1 of 1 devices");
        run("tordazo alert");
        out.await("Usage: /tordazo alert <text>");
    }

    @Test
    void reportAnswersEachResult() {
        verify();
        enrol("alice");
        run("join bob");
        run("as bob /report Griefer x-ray");
        out.await("[bob] [TordaZo] Thanks, the staff got your report about Griefer.");
        // The report reaches staff with the reason as text and the reported name as target.
        assertTrue(out.await("[alice] <plugin message tordazo:staff>").contains("\"text\":\"x-ray\",\"target\":\"Griefer\""));
        backendOut.await("Staff push from 1 (report): reached 1 of 1 devices");
        // A second report straight after hits the report cooldown.
        run("as bob /report Other");
        out.await("[bob] [TordaZo] You sent a report a moment ago.");
        // Sent from the console, where no player is the reporter.
        run("report Griefer");
        out.await("Only players can report someone.");
    }

    @Test
    void subscribeListsOffersLinksAndCompletes() {
        verify();
        run("join bob");
        run("as bob /tordazo subscribe");
        // Each listed topic carries a click that runs the subscribe command for that topic.
        out.await("[bob] \u2022 News: Updates and events on the server [Get] (run_command: /tordazo subscribe news)");
        out.await("(run_command: /tordazo subscribe personal)");
        run("as bob /tordazo subscribe news");
        out.await("[bob] [TordaZo] Get News alerts on your phone \u2192 [Open link] (open_url: https://api.pushlink.example/n/t/1/");
        // Tab completion after "subscribe " offers the topic ids and personal.
        run("tab bob /tordazo subscribe ");
        out.await("[bob] tab: news, personal");
        run("as bob /tordazo subscribe personal");
        out.await("[bob] [TordaZo] Get your personal notifications on your phone \u2192 [Open link]"
                + " (open_url: https://api.pushlink.example/n/p/");
        // A personal link works only once and only for 15 minutes, and the backend logs a personal
        // link for a player.
        out.await("[bob] Just for you: works once, for 15 minutes.");
        backendOut.await("Personal link for 1: player");
    }

    @Test
    void notifyTopic() {
        verify();
        run("tordazo notify news Restart at 5");
        out.await("Sent to News subscribers.");
        backendOut.await("Send accepted for 1 (topic ");
        run("tordazo notify nope Hi");
        out.await("Not sent: unknown topic");
    }

    @Test
    void notifyPlayerNowOrLater() throws Exception {
        verify();
        run("join bob");
        run("as bob /tordazo subscribe personal");
        out.await("Just for you");
        // bob is online, and the default skip-if-online keeps the push from being sent.
        run("tordazo notify player bob Online now");
        out.await("Not pushed: bob is online (skip-if-online).");
        run("quit bob");
        run("tordazo notify player bob Your plot expires");
        out.await("Sent to bob.");
        backendOut.await("Send accepted for 1 (player ");
        // A delayed send is written to schedule.yml instead of being pushed.
        run("tordazo notify player bob --in 1d Vote again");
        out.await("Scheduled for bob at ");
        awaitTrue(() -> readQuietly("schedule.yml").contains("text: Vote again"));
        // Due at once, but only the periodic due check sends it, so the wait is one check interval
        // plus ten.
        run("tordazo notify player bob --in 0m Due now");
        backendOut.await("Send accepted for 1 (player ", (int) NotifyService.DUE_CHECK_SECONDS + 10);
        run("tordazo notify player carol Hi");
        // carol never joined, so no player is found for her name.
        out.await("carol has never joined this server.");
    }

    @Test
    void notifyLink() {
        verify();
        run("tordazo notify link news");
        String url = out.await("[TordaZo] https://api.pushlink.example/n/t/1/");
        // The key is in the URL fragment (#k=), which browsers do not send to the server; name and
        // description follow, URL-encoded.
        assertTrue(url.contains("#k=") && url.endsWith("&n=News&d=Updates%20and%20events%20on%20the%20server&m=3"), url);
        run("tordazo notify link nope");
        out.await("Unknown topic 'nope'.");
    }

    @Test
    void notifyRotate() throws Exception {
        verify();
        String before = read("credentials.yml");
        run("join bob");
        run("perm bob tordazo.notify");
        // tordazo.notify alone is not enough to rotate.
        run("as bob /tordazo notify rotate confirm");
        out.await("[bob] [TordaZo] You don't have permission to use /tordazo notify.");
        run("tordazo notify rotate");
        out.await("Type /tordazo notify rotate confirm to go ahead.");
        // Confirming asks the backend to rotate and sends a new heartbeat; the saved credentials
        // change.
        run("tordazo notify rotate confirm");
        out.await("Notify secret replaced. Every subscription was removed.");
        backendOut.await("Rotate from 1");
        backendOut.await("Heartbeat from 1");
        assertNotEquals(before, read("credentials.yml"));
    }

    @Test
    void appeal() {
        run("tordazo appeal Please");
        // An appeal needs a verified server.
        out.await("This server is not verified with TordaZo yet");
        verify();
        run("tordazo appeal We only send event news");
        out.await("Appeal sent.");
        backendOut.await("Appeal from 1: We only send event news");
    }

    @Test
    void pauseAndOffNoticesReachConsoleStaffAndJoiningAdmins() {
        verify();
        enrol("alice");
        // The pause notice reaches the console warning, enrolled staff phones, status and ops who
        // join later.
        backend.console("pause 1 60");
        run("tordazo status");
        out.await("WARNING: [TordaZo] Phone notifications are paused until");
        assertTrue(out.await("[alice] <plugin message tordazo:staff>").contains("Phone notifications paused until"));
        out.await("Notifications: paused until");
        run("join carol op");
        out.await("[carol] [TordaZo] Phone notifications are paused until");
        // A second action by the backend turns notifications off, and status then says so.
        backend.console("off 1");
        run("tordazo status");
        out.await("Phone notifications are off for this server after a second pause.");
    }

    @Test
    void joinRemindsAdminsAndDropsPhonesOfWhoLostStaff() {
        verify();
        run("join bob");
        run("perm bob tordazo.staff");
        enrol("bob");
        run("quit bob");
        // bob loses tordazo.staff while away; when he joins again, his enrolled phones are removed
        // from staff.json.
        run("perm bob tordazo.staff false");
        run("join bob");
        awaitTrue(() -> readQuietly("staff.json").equals("[]"));
        run("join dave op");
        // A joining op is reminded that the server has no name.
        out.await("[dave] [TordaZo] This server has no name");
    }

    @Test
    void openedReportFiresTheEventOnTheMainThread() throws Exception {
        verify();
        run("join bob");
        List<String> opened = new CopyOnWriteArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(NotificationOpenedEvent e) {
                // Records who opened what and on which thread, so the test can check the event
                // runs on the main thread.
                opened.add(e.getPlayer().getName() + " " + e.getKind() + " " + e.getTopicId() + " "
                        + Thread.currentThread().getName());
            }
        }, plugin);
        run("tordazo notify news Tonight: build contest");
        String accepted = backendOut.await("Send accepted for 1 (topic ");
        // The topic ref and the envelope JSON are cut out of the backend log line.
        String ref = accepted.substring(accepted.indexOf("(topic ") + 7, accepted.indexOf("): "));
        JsonObject envelope = JsonParser.parseString(accepted.substring(accepted.indexOf("): ") + 3)).getAsJsonObject();
        byte[] secret = new CredentialStore(data("credentials.yml"), Logger.getAnonymousLogger()).loadNotifySecret();
        byte[] key = NotifyKeys.topicKey(secret, "news");
        // The phone's key for "news" comes from the stored secret; the AAD binds the envelope to
        // affiliation 1, kind and ref.
        JsonObject content = open(key, NotifyKeys.aad(1, "topic", ref), envelope);
        assertEquals("Tonight: build contest", content.get("text").getAsString());
        // The same envelope with affiliation 2 in the AAD fails authentication.
        assertThrows(GeneralSecurityException.class, () -> open(key, NotifyKeys.aad(2, "topic", ref), envelope));
        // The phone reports the message id from the decrypted content back to the plugin as
        // opened.
        run("send bob tordazo:notify {\"t\":\"opened\",\"mid\":\"" + content.get("mid").getAsString() + "\"}");
        awaitTrue(() -> !opened.isEmpty());
        assertEquals("bob topic news Server thread", opened.get(0));
    }

    @Test
    void serviceForOtherPlugins() {
        verify();
        run("join bob");
        run("as bob /tordazo subscribe personal");
        out.await("Just for you");
        TordaZoNotifications api = Bukkit.getServicesManager().load(TordaZoNotifications.class);
        UUID bob = Bukkit.getPlayerExact("bob").getUniqueId();
        // Marking first means the absent check below is not met by the "Send accepted" line seen
        // just before.
        backendOut.mark();
        api.notifyTopic("news", "From another plugin");
        backendOut.await("Send accepted for 1 (topic ");
        backendOut.mark();
        // bob is online, so the default options skip this push; NotifyOptions.always() below sends
        // it anyway.
        api.notifyPlayer(bob, "Skipped while bob is online");
        backendOut.absent("Send accepted");
        api.notifyPlayer(bob, "Always", NotifyOptions.always());
        backendOut.await("Send accepted for 1 (player ");
        Instant later = Instant.now().plusSeconds(3600);
        api.notifyPlayerAt(bob, "first", later, "vote");
        // Same key "vote": "second" replaces "first". "third" has no key and is kept next to it.
        api.notifyPlayerAt(bob, "second", later, "vote");
        api.notifyPlayerAt(bob, "third", later);
        awaitTrue(() -> readQuietly("schedule.yml").contains("text: third"));
        assertTrue(readQuietly("schedule.yml").contains("key: vote\n  text: second"));
        assertFalse(readQuietly("schedule.yml").contains("first"));
        out.mark();
        api.offerSubscription(Bukkit.getPlayerExact("bob"), "news");
        out.await("[bob] [TordaZo] Get News alerts on your phone");
    }

    /** Opens an envelope as the phone does: AES-256-GCM, then the padded JSON. */
    static JsonObject open(byte[] key, byte[] aad, JsonObject envelope) throws GeneralSecurityException {
        // AES-GCM with a 128-bit tag; the nonce is read from the envelope in URL-safe Base64.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, Base64.getUrlDecoder().decode(envelope.get("nonce").getAsString())));
        // The AAD must equal the one used to encrypt, or doFinal fails.
        cipher.updateAAD(aad);
        // doFinal checks the tag and throws a GeneralSecurityException subclass if the key, AAD or
        // ciphertext do not match.
        byte[] plain = cipher.doFinal(Base64.getUrlDecoder().decode(envelope.get("ct").getAsString()));
        // trim drops the padding around the JSON before it is parsed.
        return JsonParser.parseString(new String(plain, StandardCharsets.UTF_8).trim()).getAsJsonObject();
    }

    /**
     * A file that is missing or unreadable reads as "", so polled conditions stay false instead of
     * throwing.
     */
    private String readQuietly(String name) {
        try {
            return read(name);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Checks every 50 ms and fails the test if the condition is not met within 10 seconds.
     */
    private static void awaitTrue(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in 10 s");
            pause(50);
        }
    }
}
