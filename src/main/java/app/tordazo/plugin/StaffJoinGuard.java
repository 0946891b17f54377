/*
 * Delays a joining player's staff-permission check until the player passes a login test, then
 * reports the result through StaffService.onPermissionCheck. schedule starts a task that
 * reschedules itself every CHECK_DELAY_TICKS while the test fails, and gives up after MAX_TRIES
 * failures. pending holds each player's latest task, so scheduling the same player again cancels
 * the earlier chain. Tasks start through runTaskLater, so they run on the server's main thread.
 */
package app.tordazo.plugin;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StaffJoinGuard {

    /**
     * 100 ticks, which is 5 seconds at the standard 20 ticks per second.
     */
    public static final long CHECK_DELAY_TICKS = 100L;

    /**
     * The counter reaches 12 on the twelfth failed check and stops there, so a player gets 12
     * checks spread over delayTicks plus 11 further intervals.
     */
    public static final int MAX_TRIES = 12;

    private final StaffService staffService;
    private final Predicate<Player> loggedInOrNoHook;

    private final Map<UUID, BukkitTask> pending = new HashMap<>();

    public static Predicate<Player> authMeLoggedInOrNoHook(final LoginCheck loginCheck) {
        return new Predicate<Player>() {
            @Override
            public boolean test(final Player p) {
                // With no login hook present, every player passes.
                return !loginCheck.hasHook() || loginCheck.isLoggedIn(p);
            }
        };
    }

    public StaffJoinGuard(final StaffService staffService, final Predicate<Player> loggedInOrNoHook) {
        this.staffService = staffService;
        this.loggedInOrNoHook = loggedInOrNoHook;
    }

    public void schedule(final Plugin plugin, final BukkitScheduler scheduler,
            final Function<UUID, Player> online, final Player player, final long delayTicks) {
        final UUID uuid = player.getUniqueId();
        // Cancels any earlier chain for this player so that only one is active at a time.
        final BukkitTask previous = this.pending.remove(uuid);
        if (previous != null) {
            scheduler.cancelTask(previous.getTaskId());
        }
        // One-element arrays let the anonymous task change its counters and refer to itself when
        // it reschedules.
        final int[] tries = {0};
        final boolean[] sawUnauthenticated = {false};
        final Runnable[] self = new Runnable[1];
        self[0] = new Runnable() {
            @Override
            public void run() {
                final Player p = online.apply(uuid);
                // The player has gone offline, so the chain ends without reporting.
                if (p == null) {
                    pending.remove(uuid);
                    return;
                }
                if (!loggedInOrNoHook.test(p)) {
                    sawUnauthenticated[0] = true;
                    tries[0]++;
                    if (tries[0] < MAX_TRIES) {
                        pending.put(uuid, scheduler.runTaskLater(plugin, self[0], CHECK_DELAY_TICKS));
                    } else {
                        pending.remove(uuid);
                    }
                    return;
                }
                // The first pass after a failure does not report; it waits one more interval, and
                // that wait does not count toward MAX_TRIES.
                if (sawUnauthenticated[0]) {
                    sawUnauthenticated[0] = false;
                    pending.put(uuid, scheduler.runTaskLater(plugin, self[0], CHECK_DELAY_TICKS));
                    return;
                }
                pending.remove(uuid);
                // Uses the system clock directly, not an injected one.
                staffService.onPermissionCheck(uuid, p.hasPermission("tordazo.staff"), Instant.now());
            }
        };
        this.pending.put(uuid, scheduler.runTaskLater(plugin, self[0], delayTicks));
    }

    /**
     * Production form, which uses Bukkit's scheduler and online-player lookup with the standard
     * delay.
     */
    public void schedule(final Plugin plugin, final Player player) {
        schedule(plugin, Bukkit.getScheduler(), new Function<UUID, Player>() {
            @Override
            public Player apply(final UUID uuid) {
                return Bukkit.getPlayer(uuid);
            }
        }, player, CHECK_DELAY_TICKS);
    }
}
