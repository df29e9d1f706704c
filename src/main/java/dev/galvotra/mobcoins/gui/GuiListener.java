package dev.galvotra.mobcoins.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/**
 * Routes inventory events to the {@link Menu} they belong to. Everything that is
 * not one of our menus passes through here untouched.
 */
public final class GuiListener implements Listener {

    /**
     * HIGH with ignoreCancelled: events another listener already cancelled never reach a menu.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        Menu menu = menuOf(event.getView().getTopInventory());
        if (menu == null) {
            return;
        }
        // A menu only works for the player it was opened for.
        if (!(event.getWhoClicked() instanceof Player clicker)
                || !clicker.getUniqueId().equals(menu.viewer().getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        // A menu that allows it lets its viewer's own inventory work as it would
        // outside the menu.
        if (leaveToTheServer(event, menu)) {
            return;
        }
        event.setCancelled(true);
        menu.onClick(event);
    }

    /**
     * Whether this click stays within the viewer's own inventory: the only click an
     * own-inventory menu will not claim as its own.
     */
    private boolean leaveToTheServer(InventoryClickEvent event, Menu menu) {
        if (!menu.allowsOwnInventory()) {
            return false;
        }
        int raw = event.getRawSlot();
        // Raw slots below the top inventory's size are the menu itself; negative raw slots are
        // clicks outside the window.
        if (raw < 0 || raw < event.getView().getTopInventory().getSize()) {
            return false;
        }
        // Shift clicks, double clicks and collecting to the cursor stay with the menu.
        if (event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK) {
            return false;
        }
        return event.getAction() != InventoryAction.COLLECT_TO_CURSOR;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        Menu menu = menuOf(event.getView().getTopInventory());
        if (menu == null) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player dragger)
                || !dragger.getUniqueId().equals(menu.viewer().getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        int size = event.getView().getTopInventory().getSize();
        boolean touchesTheScreen = false;
        // A drag touching even one menu slot is handled by the menu as a whole.
        for (int raw : event.getRawSlots()) {
            if (raw < size) {
                touchesTheScreen = true;
            }
        }
        if (!touchesTheScreen && menu.allowsOwnInventory()) {
            // Only the viewer's own inventory is involved, and this menu lets their
            // inventory work normally.
            return;
        }
        event.setCancelled(true);
        menu.onDrag(event);
    }

    private Menu menuOf(Inventory inventory) {
        // Only inventories whose holder is a Menu count; any other holder is left alone.
        return inventory != null && inventory.getHolder() instanceof Menu menu ? menu : null;
    }
}
