// Stand-in for the server API (not the real one).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTransformEvent extends EntityEvent implements Cancellable {

    public EntityTransformEvent(Entity entity) {
        super(entity);
    }
}
