package dev.galvotra.mobcoins.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Schedules work on both classic servers and regionised forks.
 *
 * On a regionised server the work goes through {@code Player#getScheduler()},
 * {@code Bukkit#getGlobalRegionScheduler()} and {@code Bukkit#getAsyncScheduler()};
 * otherwise it goes through {@link Bukkit#getScheduler()}.
 */
public final class PlatformScheduler {

    private final Plugin plugin;
    private final ServerPlatform platform;
    private final List<Runnable> cancellations = new ArrayList<>();

    public PlatformScheduler(Plugin plugin, ServerPlatform platform) {
        this.plugin = plugin;
        this.platform = platform;
    }

    /** Runs {@code task} on whatever thread currently owns {@code player}. */
    public void forPlayer(Player player, Runnable task) {
        if (!plugin.isEnabled() || player == null) return;

        if (platform.isRegionised()) {
            // The retired callback is null, so the task is silently dropped if the player leaves
            // before it runs.
            player.getScheduler().run(plugin, handle -> task.run(), null);
            return;
        }

        runOnMain(task);
    }

    /**
     * Runs {@code task} on the global thread. Use this for work that has no
     * player attached.
     */
    public void global(Runnable task) {
        if (!plugin.isEnabled()) return;

        if (platform.isRegionised()) {
            Bukkit.getGlobalRegionScheduler().run(plugin, handle -> task.run());
            return;
        }

        runOnMain(task);
    }

    /** Runs {@code task} on the global thread after {@code delayTicks}. */
    public void globalLater(Runnable task, long delayTicks) {
        if (!plugin.isEnabled()) return;
        // Both schedulers take at least one tick, so zero or negative delays are raised to 1.
        long delay = Math.max(1L, delayTicks);

        if (platform.isRegionised()) {
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, handle -> task.run(), delay);
            return;
        }

        Bukkit.getScheduler().runTaskLater(plugin, task, delay);
    }

    /** Runs {@code task} on the thread that owns {@code player}, after {@code delayTicks}. */
    public void forPlayerLater(Player player, Runnable task, long delayTicks) {
        if (!plugin.isEnabled() || player == null) return;
        long delay = Math.max(1L, delayTicks);

        if (platform.isRegionised()) {
            player.getScheduler().runDelayed(plugin, handle -> task.run(), null, delay);
            return;
        }

        Bukkit.getScheduler().runTaskLater(plugin, task, delay);
    }

    /** Runs {@code task} off the server thread, immediately. */
    public void async(Runnable task) {
        if (platform.isRegionised()) {
            Bukkit.getAsyncScheduler().runNow(plugin, handle -> task.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    /**
     * Runs {@code task} off the server thread on a fixed cadence.
     *
     * A periodic job may not touch the world directly — it has to hand work
     * back through {@link #forPlayer} or {@link #global}.
     */
    public void repeatAsync(Runnable task, long periodMillis) {
        // The period is at least one second. On classic servers it becomes ticks at 50 ms each, so
        // 1500 ms runs every 30 ticks and anything under 1000 ms runs every 20.
        long period = Math.max(1000L, periodMillis);

        if (platform.isRegionised()) {
            ScheduledTask scheduled = Bukkit.getAsyncScheduler().runAtFixedRate(plugin, handle -> task.run(),
                    period, period, TimeUnit.MILLISECONDS);
            // Only repeating tasks are tracked, because one-shot tasks end on their own and
            // cancelAll has nothing to stop for them.
            cancellations.add(scheduled::cancel);
            return;
        }

        long ticks = Math.max(20L, period / 50L);
        BukkitTask scheduled = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, ticks, ticks);
        cancellations.add(scheduled::cancel);
    }

    /**
     * Hands the result of {@code future} to the thread that owns {@code player}.
     */
    public <T> void whenDone(CompletableFuture<T> future, Player player, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        // The completion stage may run on a database thread, so the callback is moved to the
        // player's thread. If the player is null or the plugin is disabled, neither callback runs.
        future.whenComplete((value, error) -> forPlayer(player, () -> apply(value, error, onSuccess, onError)));
    }

    /**
     * As {@link #whenDone} for callers that own no player. The callback runs
     * on the global thread, which on classic servers is the main thread.
     */
    public <T> void whenDoneGlobal(CompletableFuture<T> future, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        // If the plugin is disabled by the time the future completes, neither callback runs.
        future.whenComplete((value, error) -> global(() -> apply(value, error, onSuccess, onError)));
    }

    /**
     * A failing onError handler is not caught here, so its exception reaches the scheduler that
     * ran this task.
     */
    private <T> void apply(T value, Throwable error, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        if (error != null) {
            // The failure reaches onError with its CompletionException layers removed, so handlers
            // see the real cause.
            onError.accept(unwrap(error));
            return;
        }
        try {
            onSuccess.accept(value);
        } catch (Throwable ex) {
            // A failing success handler is logged and reported through onError.
            plugin.getLogger().log(Level.SEVERE, "Unhandled error while applying a database result", ex);
            onError.accept(ex);
        }
    }

    /**
     * Teleports asynchronously where supported, falling back to a plain
     * teleport otherwise.
     */
    public static void teleport(Player player, Location destination) {
        try {
            player.teleportAsync(destination);
        } catch (NoSuchMethodError | UnsupportedOperationException ignored) {
            player.teleport(destination);
        }
    }

    /**
     * This peels nested CompletionException layers but stops at one with no cause, so the result
     * is never null for a non-null input.
     */
    public static Throwable unwrap(Throwable error) {
        Throwable current = error;
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /** Cancels every repeating task this scheduler started. */
    public void cancelAll() {
        // Each cancellation is tried on its own, so one failure does not leave later tasks
        // running.
        for (Runnable cancel : cancellations) {
            try {
                cancel.run();
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.FINE, "A scheduled task refused to cancel", ex);
            }
        }
        // The list is cleared afterwards, so a second call cancels nothing twice.
        cancellations.clear();
    }

    private void runOnMain(Runnable task) {
        // When already on the main thread the task runs inline, at once rather than on the next
        // tick.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
}
