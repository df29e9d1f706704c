// Stand-in for the server API (not the real one): a scheduled task that can be cancelled.
package org.bukkit.scheduler;

/**
 * Only cancel here; Bukkit's tasks also report their id, owner and state.
 */
public interface BukkitTask {

    void cancel();
}
