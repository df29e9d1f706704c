// Stand-in for the server API (not the real one): the cursor's stack dragged over raw slots.
package org.bukkit.event.inventory;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {

    private final ItemStack oldCursor;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, List<Integer> rawSlots) {
        super(view);
        this.oldCursor = oldCursor;
        this.rawSlots = new LinkedHashSet<>(rawSlots);
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
