// Stand-in for the server API (not the real one): the slots a player holds or wears items in.
package org.bukkit.inventory;

/**
 * Bukkit also has armour slots; this stub has only the two hands.
 */
public enum EquipmentSlot {
    HAND, OFF_HAND
}
