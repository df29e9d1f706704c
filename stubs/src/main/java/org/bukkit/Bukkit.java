// Stand-in for the server API (not the real one): the static entry point, handing on to the running Server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server running) {
        // A later call replaces the server here, while Bukkit's own setServer throws when a server
        // is already set.
        server = running;
    }

    public static World getWorld(UUID uid) {
        return server.getWorld().getUID().equals(uid) ? server.getWorld() : null;
    }

    public static Entity getEntity(UUID uid) {
        for (Entity entity : server.getWorld().getEntities()) {
            if (entity.getUniqueId().equals(uid)) {
                return entity;
            }
        }
        return null;
    }

    public static Player getPlayer(UUID uid) {
        return server.getPlayer(uid);
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return new GlobalRegionScheduler(server.getScheduler());
    }

    public static AsyncScheduler getAsyncScheduler() {
        return new AsyncScheduler(server.getScheduler());
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }
}
