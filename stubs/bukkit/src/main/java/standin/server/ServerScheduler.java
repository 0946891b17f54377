// Stand-in for a Minecraft server, not the real thing: the console server's scheduler.
package standin.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks on the main thread (run by {@link #tick()}, which the host calls 20 times a second on that
 * thread) and async tasks on worker threads. Delays and periods count ticks.
 */
public class ServerScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> timed = new CopyOnWriteArrayList<>();
    private final AtomicInteger workerIds = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async " + workerIds.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, -1, true);
        workers.execute(t);
        return t;
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A period below 1 becomes 1 here, so the task always repeats; Bukkit also turns 0 into 1
        // but runs a task with a negative period only once.
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    @Override
    public void cancelTask(int taskId) {
        // Tasks from runTaskAsynchronously never enter this list, so neither this cancel nor
        // cancelTasks reaches them, while Bukkit's cancels cover every task.
        for (Task t : timed) {
            if (t.id == taskId) {
                t.cancel();
            }
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : timed) {
            if (t.plugin == plugin) {
                t.cancel();
            }
        }
    }

    /** One server tick, on the main thread: runs the due main-thread tasks, starts the due async ones. */
    public void tick() {
        long now;
        synchronized (this) {
            now = ++currentTick;
        }
        for (Task t : timed) {
            if (t.nextTick > now) {
                continue;
            }
            if (t.period < 0) {
                timed.remove(t);
            } else {
                t.nextTick = now + t.period;
            }
            if (t.async) {
                workers.execute(t);
            } else {
                t.run();
            }
        }
    }

    /** Stops the worker threads, when the server stops. */
    public void shutdown() {
        timed.clear();
        workers.shutdownNow();
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period, boolean async) {
        Task t = new Task(plugin, task, period, async);
        t.nextTick = currentTick + Math.max(1, delay);
        timed.add(t);
        return t;
    }

    private final class Task implements BukkitTask, Runnable {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable body;
        final long period;
        final boolean async;
        volatile long nextTick;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long period, boolean async) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.async = async;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
            timed.remove(this);
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            try {
                body.run();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName()
                        + " generated an exception", e);
            }
        }
    }
}
