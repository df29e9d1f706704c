/*
 * The owner's editing screen for one shop. redraw draws each listed item from the shop service
 * into its slot, with a tooltip that shows the price and the controls. A click or a single-slot
 * drag on an empty slot lists an item taken from the cursor or the main hand. A shift click in the
 * viewer's own inventory lists the clicked stack. Clicks on a listed item change its price or take
 * it back. Every change goes through ShopService, with refresh as the callback or inside it.
 */
package dev.galvotra.mobcoins.gui;

import dev.galvotra.mobcoins.config.Messages;
import dev.galvotra.mobcoins.model.Shop;
import dev.galvotra.mobcoins.model.ShopItem;
import dev.galvotra.mobcoins.shop.ShopService;
import dev.galvotra.mobcoins.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The owner's view of a shop: add items, change prices, remove them.
 *
 * <p>Kept apart from {@link ShopMenu}, which is the shopper's view of the same shop.
 */
final class ShopEditorMenu extends Menu {

    private static final int SMALL_STEP = 1;
    private static final int LARGE_STEP = 10;

    private final Shop shop;

    ShopEditorMenu(GuiManager gui, Player viewer, Shop shop) {
        // The configured size divided by 9: 54 gives 6. Integer division drops any remainder.
        super(gui, viewer, gui.config().shopSize() / 9);
        this.shop = shop;
    }

    @Override
    protected String title() {
        return Text.render(shop.name()) + " #" + shop.id() + " (edit)";
    }

    @Override
    public boolean allowsOwnInventory() {
        // Returning true makes GuiListener leave plain clicks in the viewer's own inventory to the
        // server. Shift clicks there still reach onClick, which uses them to list items.
        return true;
    }

    @Override
    protected void redraw() {
        // The keys of itemsOf are slot numbers, so each item is drawn in the slot it was listed
        // in.
        for (Map.Entry<Integer, ShopItem> entry : gui.shops().itemsOf(shop.id()).entrySet()) {
            set(entry.getKey(), annotated(entry.getValue()));
        }
    }

    /**
     * Puts the price and the controls into the tooltip.
     */
    private ItemStack annotated(ShopItem item) {
        // The clone keeps the added price and control lines off the stack the ShopItem holds.
        ItemStack shown = item.item().clone();
        ItemMeta meta = shown.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add(Text.renderItemText("<gray>Price: <gold><price> coins",
                    Messages.of("price", String.valueOf(item.price()))));
            lore.add(Text.renderItemText("<dark_gray>Left click +1, right click -1"));
            lore.add(Text.renderItemText("<dark_gray>Hold shift for 10, shift click to take back"));
            meta.setLore(lore);
            shown.setItemMeta(meta);
        }
        return shown;
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        int size = event.getView().getTopInventory().getSize();
        int slot = event.getRawSlot();
        // A negative raw slot is a click outside the window, so there is nothing to act on.
        if (slot < 0) {
            return;
        }

        if (slot >= size) {
            // The viewer's own inventory: a shift click lists the clicked item.
            if (event.isShiftClick()) {
                addFromBelow(event);
            }
            return;
        }

        // An empty slot is filled from the cursor if it holds something, otherwise from the main
        // hand.
        ShopItem item = gui.shops().itemAt(shop.id(), slot);
        if (item == null) {
            ItemStack onCursor = event.getCursor();
            if (onCursor != null && !onCursor.getType().isAir()) {
                addFromCursor(event, slot);
            } else {
                addFromHand(slot);
            }
            return;
        }

        ShopService shops = gui.shops();
        if (event.isShiftClick()) {
            shops.removeItem(viewer, item, this::refresh);
            return;
        }

        // A left click raises the price and any other click lowers it.
        int step = event.isLeftClick() ? SMALL_STEP : -SMALL_STEP;
        if (event.getClick().isShiftClick()) {
            step *= LARGE_STEP;
        }
        // The price never drops below 1. For example, price 3 with a right click gives 2, while
        // price 1 gives max(1, 0) = 1, which equals the old price and so returns without a write.
        int price = Math.max(1, item.price() + step);
        if (price == item.price()) {
            // Already at the minimum price.
            return;
        }
        // price is effectively final, so the callback reports the value that was just set.
        shops.setPrice(viewer, item, price, () -> {
            refresh();
            gui.messages().send(viewer, "editor.price",
                    Messages.of("item", ShopService.describe(item.item())),
                    Messages.of("price", String.valueOf(price)));
        });
    }

    @Override
    public void onDrag(InventoryDragEvent event) {
        int size = event.getView().getTopInventory().getSize();
        // Only slots in the top inventory count. A drag spread over several shop slots, or
        // touching none, does nothing.
        List<Integer> shelves = new ArrayList<>();
        for (int raw : event.getRawSlots()) {
            if (raw < size) {
                shelves.add(raw);
            }
        }
        if (shelves.size() != 1) {
            return;
        }
        int slot = shelves.get(0);
        if (gui.shops().itemAt(shop.id(), slot) != null) {
            return;
        }
        // The old cursor is the stack the drag started with, since the drag may already have split
        // it.
        ItemStack dragged = event.getOldCursor();
        if (dragged == null || dragged.getType().isAir()) {
            return;
        }
        // A drag onto a single slot is treated like a click with something on the cursor.
        ItemStack forSale = dragged.clone();
        // The cursor is emptied before the write is handed to the shop service, so the stack has
        // left the player by then.
        clearCursor(event.getView());
        list(slot, forSale);
    }

    private void addFromCursor(InventoryClickEvent event, int slot) {
        ItemStack forSale = event.getCursor().clone();
        clearCursor(event.getView());
        list(slot, forSale);
    }

    private void addFromBelow(InventoryClickEvent event) {
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }
        // Lists at the lowest free slot. If every slot is taken, the player is told and keeps the
        // item.
        int free = firstFreeSlot(event.getView().getTopInventory().getSize());
        if (free < 0) {
            gui.messages().send(viewer, "editor.full");
            return;
        }
        Inventory from = event.getClickedInventory();
        if (from == null) {
            return;
        }
        ItemStack forSale = clicked.clone();
        // event.getSlot is the index within the clicked inventory, unlike the raw slot, so the
        // whole clicked stack is removed from it.
        from.setItem(event.getSlot(), null);
        list(free, forSale);
    }

    private void addFromHand(int slot) {
        ItemStack held = viewer.getInventory().getItem(EquipmentSlot.HAND);
        if (held == null || held.getType().isAir()) {
            return;
        }
        ItemStack forSale = held.clone();
        viewer.getInventory().setItem(EquipmentSlot.HAND, null);
        list(slot, forSale);
    }

    private void list(int slot, ItemStack forSale) {
        // A new listing always starts at a price of 1, the lowest price the editor allows.
        gui.shops().putItem(viewer, shop.id(), slot, forSale, 1, this::refresh);
    }

    /**
     * Scans upward from 0 and returns -1 when every slot below size is taken. For example, items
     * in slots 0, 1 and 3 give 2.
     */
    private int firstFreeSlot(int size) {
        Map<Integer, ShopItem> taken = gui.shops().itemsOf(shop.id());
        for (int slot = 0; slot < size; slot++) {
            if (!taken.containsKey(slot)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Empties the cursor.
     */
    private void clearCursor(InventoryView view) {
        view.setCursor(null);
        // The client is sent the emptied cursor through updateInventory one tick later, after this
        // event has been handled.
        gui.scheduler().forPlayerLater(viewer, viewer::updateInventory, 1L);
    }
}
