// Stand-in for the server API (not the real one): a villager with a profession and a level.
package org.bukkit.entity;

import org.bukkit.Location;

public class Villager extends LivingEntity {

    private Profession profession = Profession.NONE;
    private int villagerLevel = 1;

    public Villager(EntityType type, Location location) {
        super(type, location);
    }

    public Profession getProfession() {
        return profession;
    }

    public void setProfession(Profession value) {
        profession = value;
    }

    public void setVillagerLevel(int level) {
        // Any level is kept here, where Bukkit rejects levels outside 1 to 5.
        villagerLevel = level;
    }

    /** A villager's trade. */
    public enum Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER,
        LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH
    }
}
