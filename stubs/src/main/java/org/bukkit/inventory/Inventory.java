// Stand-in for the server API (not the real one): a row of item slots. Empty slots hold null.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * A class here; Bukkit's Inventory is an interface.
 */
public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return slots.length;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** The slots that hold items rather than armour; here, all of them. */
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    /**
     * Adds the stacks, first onto similar stacks up to their max stack size, then into empty
     * slots. Returns what did not fit, keyed by the index of the stack it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack adding = items[index];
            int remaining = adding.getAmount();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack there = slots[slot];
                if (there != null && there.isSimilar(adding)) {
                    int moved = Math.max(0, Math.min(remaining, there.getMaxStackSize() - there.getAmount()));
                    there.setAmount(there.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = adding.clone();
                    placed.setAmount(Math.min(remaining, adding.getMaxStackSize()));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = adding.clone();
                rest.setAmount(remaining);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }
}
