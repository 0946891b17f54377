/*
 * Tests the staff features on plain objects that share a settable clock: the device registry and
 * its file, enrolment token expiry, report checks and cooldown, alert delivery, the join guard's
 * timing and the verification round trip. Services are built directly with hand-written callbacks
 * and the fake backend, and the join guard runs on a scheduler the test ticks one step at a time.
 */
package app.tordazo.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.ServerScheduler;

/** Staff enrolment, alerts, reports and the verification round trip. */
class StaffRulesTest {

    @TempDir
    Path dir;
    final Fakes.MutableClock clock = new Fakes.MutableClock();
    final UUID alice = UUID.randomUUID();

    /**
     * A phone with the given push token and a base64 push key of 32 bytes.
     */
    StaffRegistry.DeviceInfo phone(String token) {
        return new StaffRegistry.DeviceInfo("ios", token, null, java.util.Base64.getEncoder().encodeToString(new byte[32]));
    }

    @Test
    void registryLimitsPlayersReEnrolsAPhoneAndReloadsOrSetsACorruptFileAside() throws Exception {
        File file = dir.resolve("staff.json").toFile();
        StaffRegistry registry = new StaffRegistry(file);
        // Three devices fit for one player; a fourth new token is refused.
        for (int i = 0; i < 3; i++) {
            assertTrue(registry.add(alice, "alice", phone("t" + i)).isPresent());
        }
        assertFalse(registry.add(alice, "alice", phone("t3")).isPresent());
        // A token the player already has is accepted again and still leaves three devices, as a
        // registry freshly read from the file shows.
        assertTrue(registry.add(alice, "alice", phone("t1")).isPresent());
        assertEquals(3, new StaffRegistry(file).devicesOf(alice).size());
        // Another player with a null name and no token is still accepted, giving four entries in
        // the file.
        assertTrue(registry.add(UUID.randomUUID(), null, new StaffRegistry.DeviceInfo("ios", null, null, null)).isPresent());
        assertEquals(4, new StaffRegistry(file).all().size());
        // An unparseable file loads as empty and is moved aside once, under a name beginning
        // staff.json.corrupt-.
        Files.write(file.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        assertTrue(new StaffRegistry(file).all().isEmpty());
        assertEquals(1, dir.toFile().list((d, n) -> n.startsWith("staff.json.corrupt-")).length);
    }

    @Test
    void enrolTokensExpireAfterFifteenMinutes() {
        TokenIssuer tokens = new TokenIssuer(clock);
        String token = tokens.issue(alice);
        // One millisecond before TTL_MS the token is still found; at exactly TTL_MS it is gone.
        clock.now = clock.now.plusMillis(TokenIssuer.TTL_MS - 1);
        assertNotNull(tokens.peek(token));
        clock.now = clock.now.plusMillis(1);
        assertNull(tokens.peek(token));
    }

    @Test
    void reportsCheckTheSwitchTheNameAndTheCooldown() throws Exception {
        StaffRegistry registry = new StaffRegistry(dir.resolve("staff.json").toFile());
        AlertService alerts = alerts(registry, new StaffConfig(null, Logger.getAnonymousLogger()), new HashSet<>());
        UUID bob = UUID.randomUUID();
        // The name resolver given below knows only griefer, so bad!name gives BAD_NAME and the
        // report text uses the resolved spelling Griefer.
        assertEquals(AlertService.ReportResult.BAD_NAME, alerts.tryReport(bob, "bad!name", "", "bob"));
        assertEquals(AlertService.ReportResult.ACCEPTED, alerts.tryReport(bob, "griefer", "", "bob"));
        assertEquals("Reported Griefer", alerts.recent().get(0).text);
        // The same reporter 29 seconds later hits the cooldown; at 30 seconds the report is
        // accepted again.
        clock.now = clock.now.plusSeconds(29);
        assertEquals(AlertService.ReportResult.COOLDOWN, alerts.tryReport(bob, "griefer", "", "bob"));
        clock.now = clock.now.plusSeconds(1);
        assertEquals(AlertService.ReportResult.ACCEPTED, alerts.tryReport(bob, "griefer", "", "bob"));
        // With reports: false in the config this report is DISABLED.
        AlertService off = alerts(registry, new StaffConfig(ConfigAndStorageTest.yaml("reports: false"),
                Logger.getAnonymousLogger()), new HashSet<>());
        assertEquals(AlertService.ReportResult.DISABLED, off.tryReport(bob, "griefer", "", "bob"));
    }

    @Test
    void anAlertDropsOnlineMembersWhoLostThePermissionAndPushesTheRest() throws Exception {
        StaffRegistry registry = new StaffRegistry(dir.resolve("staff.json").toFile());
        UUID bob = UUID.randomUUID();
        registry.add(alice, "alice", phone("a"));
        registry.add(bob, "bob", phone("b"));
        Set<UUID> online = new HashSet<>();
        // Bob is online, and isOnlineWithPermission answers false for everyone here.
        online.add(bob);
        Fakes.Backend backend = new Fakes.Backend();
        AlertService alerts = alerts(registry, new StaffConfig(null, Logger.getAnonymousLogger()), online, backend);
        // Raising the alert removes bob's devices, sends a first push batch holding one device,
        // and strips the newline from the stored text.
        alerts.raise(alerts.create("staffAlert", "CONSOLE", "line\none", null));
        assertTrue(registry.devicesOf(bob).isEmpty());
        assertEquals(1, backend.staffPushes.get(0).size());
        assertEquals("lineone", alerts.recent().get(0).text);
    }

    /**
     * Each call writes credentials for affiliation 1 with key k and a 32-byte notify secret into
     * the same temporary file.
     */
    private AlertService alerts(StaffRegistry registry, StaffConfig config, Set<UUID> online) throws Exception {
        return alerts(registry, config, online, new Fakes.Backend());
    }

    private AlertService alerts(StaffRegistry registry, StaffConfig config, Set<UUID> online,
                                Fakes.Backend backend) throws Exception {
        CredentialStore credentials = new CredentialStore(dir.resolve("credentials.yml").toFile(),
                Logger.getAnonymousLogger());
        credentials.save(1, "k");
        credentials.saveNotifySecret(new byte[32]);
        // Player messages go nowhere, the server sits at h:25565, and the name resolver maps
        // griefer in any case to Griefer and all else to null.
        return new AlertService(registry, new PushClient(backend, credentials), (player, payload) -> { },
                new ServerFacts() {
                    public String name() {
                        return null;
                    }

                    public boolean premium() {
                        return true;
                    }

                    public String gameVersion() {
                        return "1.21";
                    }

                    public String pluginVersion() {
                        return "1.0.0";
                    }
                }, new Addresses.Address("h", 25565), config, clock,
                new AlertService.PermissionCheck() {
                    public boolean isOnline(UUID player) {
                        return online.contains(player);
                    }

                    public boolean isOnlineWithPermission(UUID player) {
                        return false;
                    }
                }, typed -> typed.equalsIgnoreCase("griefer") ? "Griefer" : null);
    }

    @Test
    void joinGuardWaitsForTheLoginThenOneMoreDelayBeforeTheCheck() throws Exception {
        StaffRegistry registry = new StaffRegistry(dir.resolve("staff.json").toFile());
        registry.add(alice, "alice", phone("a"));
        boolean[] loggedIn = {false};
        // The login check reads loggedIn, so the test decides when alice counts as logged in.
        StaffJoinGuard guard = new StaffJoinGuard(new StaffService(registry, new StaffConfig(null, null),
                new TokenIssuer(clock), clock, () -> null), p -> loggedIn[0]);
        ServerScheduler scheduler = new ServerScheduler();
        Player player = Fakes.player(alice, "alice", false);
        // A delay of 1 tick, and that first tick passes while the login check is still false.
        guard.schedule(null, scheduler, uuid -> player, player, 1);
        scheduler.tick();
        loggedIn[0] = true;
        // A full check delay after login is not yet enough: the devices remain.
        ticks(scheduler, StaffJoinGuard.CHECK_DELAY_TICKS);
        assertFalse(registry.devicesOf(alice).isEmpty());
        // After a second check delay the check has run and alice's devices are removed.
        ticks(scheduler, StaffJoinGuard.CHECK_DELAY_TICKS);
        assertTrue(registry.devicesOf(alice).isEmpty());
    }

    private static void ticks(ServerScheduler scheduler, long n) {
        for (long i = 0; i < n; i++) {
            scheduler.tick();
        }
    }

    @Test
    void verificationNeedsTheTokenTheOperatorAndTime() throws Exception {
        CredentialStore credentials = new CredentialStore(dir.resolve("credentials.yml").toFile(),
                Logger.getAnonymousLogger());
        Fakes.Backend backend = new Fakes.Backend();
        // The fake backend's seen result hands back affiliation 5 and key key.
        backend.seen = new BackendClient.SeenResult();
        backend.seen.affiliationId = 5;
        backend.seen.key = "key";
        clock.now = Instant.ofEpochSecond(50);
        VerificationService service = new VerificationService(backend, clock, credentials);
        service.start(alice, "h", 25565);
        // A wrong token and tok sent by another player are both refused; only tok from alice
        // completes and stores affiliation 5.
        assertFalse(service.onChannelMessage(alice, "other".getBytes(StandardCharsets.UTF_8)));
        assertFalse(service.onChannelMessage(UUID.randomUUID(), "tok".getBytes(StandardCharsets.UTF_8)));
        assertTrue(service.onChannelMessage(alice, "tok".getBytes(StandardCharsets.UTF_8)));
        assertEquals(5, credentials.load().affiliationId);
        // A new verification whose message arrives at 100 seconds is refused, and turning the
        // clock back to 50 does not make the same message succeed.
        service.start(alice, "h", 25565);
        clock.now = Instant.ofEpochSecond(100);
        assertFalse(service.onChannelMessage(alice, "tok".getBytes(StandardCharsets.UTF_8)));
        clock.now = Instant.ofEpochSecond(50);
        assertFalse(service.onChannelMessage(alice, "tok".getBytes(StandardCharsets.UTF_8)));
    }
}
