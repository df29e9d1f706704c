// Stand-in for the server API (not the real one): a handful of entity types. Types without a class
// of their own are plain living entities.
package org.bukkit.entity;

import java.util.function.BiFunction;

import org.bukkit.Location;

public enum EntityType {
    PLAYER(Player.class, null),
    ITEM(Item.class, null),
    VILLAGER(Villager.class, Villager::new),
    /**
     * Mobs map to LivingEntity here, where Bukkit gives each its own interface, such as Zombie.
     */
    ZOMBIE(LivingEntity.class, LivingEntity::new),
    SKELETON(LivingEntity.class, LivingEntity::new),
    CREEPER(LivingEntity.class, LivingEntity::new),
    SPIDER(LivingEntity.class, LivingEntity::new),
    ENDERMAN(LivingEntity.class, LivingEntity::new),
    WITCH(LivingEntity.class, LivingEntity::new),
    COW(LivingEntity.class, LivingEntity::new),
    PIG(LivingEntity.class, LivingEntity::new),
    SHEEP(LivingEntity.class, LivingEntity::new),
    CHICKEN(LivingEntity.class, LivingEntity::new);

    private final Class<? extends Entity> entityClass;
    private final BiFunction<EntityType, Location, Entity> factory;

    EntityType(Class<? extends Entity> entityClass, BiFunction<EntityType, Location, Entity> factory) {
        this.entityClass = entityClass;
        this.factory = factory;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    /** A new entity of this type at the location, not yet in the world. */
    public Entity create(Location at) {
        if (factory == null) {
            throw new IllegalArgumentException(this + " cannot be spawned");
        }
        return factory.apply(this, at);
    }
}
