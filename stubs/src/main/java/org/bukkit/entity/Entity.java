// Stand-in for the server API (not the real one): anything that stands in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {

    private final UUID uniqueId = UUID.randomUUID();
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private String customName;
    private boolean customNameVisible;
    private boolean persistent = true;
    private boolean invulnerable;
    private boolean silent;
    private boolean glowing;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public boolean teleport(Location destination) {
        // Only the location changes here and the result is always true, while Bukkit's teleport
        // can fail or be cancelled and then returns false.
        location = destination;
        return true;
    }

    /** Whether it stands in a loaded part of its world. */
    public boolean isValid() {
        return getWorld().getEntities().contains(this);
    }

    public void remove() {
        getWorld().removeEntity(this);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean value) {
        persistent = value;
    }

    public void setInvulnerable(boolean value) {
        invulnerable = value;
    }

    public void setSilent(boolean value) {
        silent = value;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean value) {
        glowing = value;
    }
}
