// Stand-in for the server API (not the real one): a world that holds entities in chunks that are
// loaded or not. Unloading a chunk keeps its persistent entities and drops the others.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.ItemStack;

public final class World {

    /** The chunks around spawn are loaded from the start. */
    private static final int SPAWN_RADIUS = 2;

    private final UUID uid;
    private final List<Entity> entities = new ArrayList<>();
    private final Set<Long> loaded = new HashSet<>();
    private final Map<Long, List<Entity>> stored = new HashMap<>();

    public World(UUID uid) {
        this.uid = uid;
        for (int x = -SPAWN_RADIUS; x <= SPAWN_RADIUS; x++) {
            for (int z = -SPAWN_RADIUS; z <= SPAWN_RADIUS; z++) {
                loaded.add(chunkKey(x, z));
            }
        }
    }

    public UUID getUID() {
        return uid;
    }

    /** A copy of the entities in the loaded chunks. */
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public boolean isChunkLoaded(int x, int z) {
        return loaded.contains(chunkKey(x, z));
    }

    public void loadChunk(int x, int z) {
        if (!loaded.add(chunkKey(x, z))) {
            return;
        }
        List<Entity> back = stored.getOrDefault(chunkKey(x, z), List.of());
        stored.remove(chunkKey(x, z));
        entities.addAll(back);
        Bukkit.getPluginManager().callEvent(new EntitiesLoadEvent(new Chunk(this, x, z), back));
    }

    public boolean unloadChunk(int x, int z) {
        if (!loaded.remove(chunkKey(x, z))) {
            return false;
        }
        List<Entity> inside = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (!(entity instanceof Player) && at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z) {
                inside.add(entity);
            }
        }
        Bukkit.getPluginManager().callEvent(new EntitiesUnloadEvent(new Chunk(this, x, z), inside));
        entities.removeAll(inside);
        stored.put(chunkKey(x, z), inside.stream().filter(Entity::isPersistent).toList());
        return true;
    }

    /** Spawns an entity of the class; the callback runs before it is in the world. */
    public <T extends Entity> T spawn(Location at, Class<T> kind, Consumer<? super T> callback) {
        for (EntityType type : EntityType.values()) {
            if (type.getEntityClass() == kind) {
                T entity = kind.cast(type.create(at));
                callback.accept(entity);
                return add(entity, CreatureSpawnEvent.SpawnReason.CUSTOM);
            }
        }
        throw new IllegalArgumentException("Cannot spawn " + kind.getSimpleName());
    }

    public Entity spawnEntity(Location at, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        return add(type.create(at), reason);
    }

    private <T extends Entity> T add(T entity, CreatureSpawnEvent.SpawnReason reason) {
        if (entity instanceof LivingEntity living) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, reason);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return entity;
            }
        }
        entities.add(entity);
        return entity;
    }

    /** Drops an item entity at the location. */
    public Item dropItemNaturally(Location at, ItemStack stack) {
        // The item lands exactly at the given location here, while Bukkit's dropItemNaturally adds
        // a random offset.
        Item item = new Item(at, stack);
        entities.add(item);
        return item;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }
}
