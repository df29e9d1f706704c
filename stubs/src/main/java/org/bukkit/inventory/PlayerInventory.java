// Stand-in for the server API (not the real one): a player's 36 storage slots; the first is held
// in the main hand.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {

    private static final int MAIN_HAND_SLOT = 0;

    public PlayerInventory(Player owner) {
        // The holder is left null here; Bukkit's player inventory gives the player as its holder.
        super(null, 36, owner.getName());
    }

    public ItemStack getItem(EquipmentSlot slot) {
        return slot == EquipmentSlot.HAND ? getItem(MAIN_HAND_SLOT) : null;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (slot == EquipmentSlot.HAND) {
            setItem(MAIN_HAND_SLOT, item);
        }
    }
}
