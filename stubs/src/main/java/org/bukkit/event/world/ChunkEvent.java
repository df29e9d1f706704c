// Stand-in for the server API (not the real one): an event about a chunk and the entities in it.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class ChunkEvent extends Event {

    private final Chunk chunk;
    private final List<Entity> entities;

    protected ChunkEvent(Chunk chunk, List<Entity> entities) {
        this.chunk = chunk;
        this.entities = List.copyOf(entities);
    }

    public Chunk getChunk() {
        return chunk;
    }

    public World getWorld() {
        return chunk.getWorld();
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
