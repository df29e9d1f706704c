// Stand-in for the server API (not the real one): a human, which is what clicks in inventories.
package org.bukkit.entity;

import org.bukkit.Location;

public class HumanEntity extends LivingEntity {

    public HumanEntity(EntityType type, Location location) {
        super(type, location);
    }
}
