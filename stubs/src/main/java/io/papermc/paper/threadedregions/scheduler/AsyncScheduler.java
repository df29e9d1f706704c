// Stand-in for the regionised server API (not the real one): runs on other threads.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class AsyncScheduler {

    /** A tick is 50 ms. */
    private static final long TICK_MILLIS = 50L;

    private final BukkitScheduler scheduler;

    public AsyncScheduler(BukkitScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return scheduler.schedule(task::accept, 0L, 0L, true);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period,
                                       TimeUnit unit) {
        // Times round down to 50 ms ticks here, while Paper's async scheduler keeps exact
        // wall-clock time.
        return scheduler.schedule(task::accept, unit.toMillis(delay) / TICK_MILLIS,
                Math.max(1L, unit.toMillis(period) / TICK_MILLIS), true);
    }
}
