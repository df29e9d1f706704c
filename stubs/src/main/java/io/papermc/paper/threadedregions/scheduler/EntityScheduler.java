// Stand-in for the regionised server API (not the real one): runs on the main thread here, where
// every entity lives.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class EntityScheduler {

    private final BukkitScheduler scheduler;

    public EntityScheduler(BukkitScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        // Never runs retired, unlike Paper.
        return scheduler.schedule(task::accept, 0L, 0L, false);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return scheduler.schedule(task::accept, delayTicks, 0L, false);
    }
}
