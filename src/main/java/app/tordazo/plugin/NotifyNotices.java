package app.tordazo.plugin;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Tells admins when phone notifications for this server are paused or switched off.
 */
class NotifyNotices {

    /**
     * These must match the backend's status.state values exactly.
     */
    private static final String ACTIVE = "active";
    private static final String PAUSED = "paused";
    private static final String OFF = "off";

    private final NotifyStateFile saved;
    private final BooleanSupplier enabled;
    private final Consumer<String> staffAlert;
    private final Executor mainThread;
    private final LongSupplier clockSeconds;
    private final Logger logger;

    /**
     * mainThread must run tasks on the server thread, because staffAlert is only ever called
     * through it.
     */
    NotifyNotices(NotifyStateFile saved, BooleanSupplier enabled, Consumer<String> staffAlert,
            Executor mainThread, LongSupplier clockSeconds, Logger logger) {
        this.saved = saved;
        this.enabled = enabled;
        this.staffAlert = staffAlert;
        this.mainThread = mainThread;
        this.clockSeconds = clockSeconds;
        this.logger = logger;
    }

    /**
     * Records the reported state and alerts on a {@link #PAUSED pause} or an {@link #OFF off}
     * only when it differs from the saved one, so repeated status reports are said once.
     * {@link #ACTIVE active} is recorded but not alerted.
     */
    void onStatus(BackendClient.NotifyStatus status) {
        if (status == null) {
            return;
        }

        // Only states this knows how to describe.
        boolean paused = PAUSED.equals(status.state);
        // Unknown states are neither saved nor alerted, so the saved state stays the last one
        // understood.
        if (!paused && !OFF.equals(status.state) && !ACTIVE.equals(status.state)) {
            return;
        }
        // A pause without its end date can't be described.
        if (paused && status.until == null) {
            return;
        }
        // The end date belongs only to a pause.
        Long end = paused ? status.until : null;

        boolean changed;
        // The check and the save happen under one lock, so two concurrent reports can't both see a
        // change and both alert.
        synchronized (this) {
            changed = !status.state.equals(saved.state()) || !Objects.equals(end, saved.until());
            if (changed) {
                saved.setNotice(status.state, end);
            }
        }
        // Flushed outside the lock so file writing doesn't hold up onJoin.
        saved.flush();

        // Saving "active" means a later pause, even one with the same end as before, differs and
        // is alerted.
        if (!changed || ACTIVE.equals(status.state)) {
            return;
        }

        String alert;
        if (paused) {
            // The console gets the full notice, staff the shorter alert.
            logger.warning("[TordaZo] " + NotifyMessages.pauseNotice(end));
            alert = NotifyMessages.pauseAlert(end);
        } else {
            alert = "[TordaZo] " + NotifyMessages.OFF_NOTICE;
            logger.warning(alert);
        }

        // Staff messages are sent from the main thread.
        mainThread.execute(() -> staffAlert.accept(alert));
    }

    /**
     * Repeats the notice to an admin who joins while a pause is still in force or
     * notifications are off.
     */
    void onJoin(Player player) {
        if (!(enabled.getAsBoolean() && player.hasPermission("tordazo.admin"))) {
            return;
        }

        String state;
        Long until;
        synchronized (this) {
            state = saved.state();
            until = saved.until();
        }

        String message = null;
        // A pause whose end has passed is not repeated, even though it stays saved until the next
        // report. "off" is repeated on every join.
        if (PAUSED.equals(state) && until != null && until > clockSeconds.getAsLong()) {
            message = NotifyMessages.pauseNotice(until);
        } else if (OFF.equals(state)) {
            message = NotifyMessages.OFF_NOTICE;
        }
        if (message != null) {
            Msg.warn(player, message);
        }
    }
}
