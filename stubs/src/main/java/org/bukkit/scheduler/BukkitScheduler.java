// Stand-in for the server API (not the real one): tasks counted in ticks. Synchronous tasks run
// on the main thread as it ticks; asynchronous ones run on other threads when they are due.
package org.bukkit.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private final List<Task> pending = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler-Async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    /**
     * The plugin is ignored here; Bukkit throws when a disabled plugin schedules a task.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(handle -> task.run(), 0L, 0L, false);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(handle -> task.run(), delay, 0L, false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(handle -> task.run(), 0L, 0L, true);
    }

    /**
     * A period of 0 runs once here; Bukkit treats it as 1, every tick.
     */
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(handle -> task.run(), delay, period, true);
    }

    /** Runs on the next tick at the earliest; a period above zero repeats it. */
    public synchronized Task schedule(Consumer<Task> body, long delay, long period, boolean onOtherThread) {
        Task task = new Task(body, currentTick + Math.max(1L, delay), period, onOtherThread);
        pending.add(task);
        return task;
    }

    /** One tick of the main thread: runs what is due, or hands it to another thread. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : pending) {
                if (task.due <= currentTick) {
                    due.add(task);
                }
            }
            pending.removeAll(due);
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0L) {
                synchronized (this) {
                    task.due = currentTick + task.period;
                    pending.add(task);
                }
            }
            if (task.onOtherThread) {
                async.execute(task::run);
            } else {
                task.run();
            }
        }
    }

    /** A task of either scheduler. */
    public static final class Task implements BukkitTask, ScheduledTask {

        private final Consumer<Task> body;
        private final long period;
        private final boolean onOtherThread;
        private long due;
        private volatile boolean cancelled;

        private Task(Consumer<Task> body, long due, long period, boolean onOtherThread) {
            this.body = body;
            this.due = due;
            this.period = period;
            this.onOtherThread = onOtherThread;
        }

        private void run() {
            try {
                body.accept(this);
            } catch (RuntimeException failure) {
                Logger.getLogger("Server").log(Level.WARNING, "A task failed", failure);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
