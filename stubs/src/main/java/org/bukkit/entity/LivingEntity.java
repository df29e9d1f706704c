// Stand-in for the server API (not the real one): a mob with health that can be hurt and die.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;

public class LivingEntity extends Entity {

    private double health = 20.0D;
    private Player killer;
    private boolean ai = true;
    private boolean collidable = true;
    private boolean removeWhenFarAway = true;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    /** Hurts it unless a listener cancels the damage; at no health it dies and leaves the world. */
    public void damage(double amount, Entity source) {
        // This is fired even when there is a source, where Bukkit fires EntityDamageByEntityEvent.
        EntityDamageEvent event = new EntityDamageEvent(this, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !isValid()) {
            return;
        }
        health -= amount;
        if (health > 0.0D) {
            return;
        }
        killer = source instanceof Player player ? player : null;
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this));
        remove();
    }

    public Player getKiller() {
        return killer;
    }

    public void setAI(boolean value) {
        ai = value;
    }

    public void setCollidable(boolean value) {
        collidable = value;
    }

    public void setRemoveWhenFarAway(boolean value) {
        removeWhenFarAway = value;
    }
}
