package dev.galvotra.mobcoins.gui;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest screen opened for one player. The menu holds its inventory, so
 * {@link GuiListener} finds the menu from the inventory's holder.
 */
abstract class Menu implements InventoryHolder {

    protected final GuiManager gui;
    protected final Player viewer;
    private final int rows;
    private Inventory inventory;

    /**
     * The inventory has rows * 9 slots, so rows must suit a chest screen, 1 to 6.
     */
    protected Menu(GuiManager gui, Player viewer, int rows) {
        this.gui = gui;
        this.viewer = viewer;
        this.rows = rows;
    }

    public Player viewer() {
        return viewer;
    }

    protected abstract String title();

    /** Puts the menu's items into its inventory. */
    protected abstract void redraw();

    public abstract void onClick(InventoryClickEvent event);

    /** Drags are already cancelled by the listener; a menu that lists dragged items overrides this. */
    public void onDrag(InventoryDragEvent event) {
    }

    /** Whether the viewer's own inventory keeps working while the menu is open. */
    public boolean allowsOwnInventory() {
        return false;
    }

    /**
     * The inventory is made here, so set, fill, refresh and getInventory need the menu opened
     * first.
     */
    public void open() {
        inventory = Bukkit.createInventory(this, rows * 9, title());
        // Drawn before it is shown, so the viewer never sees an empty screen.
        redraw();
        viewer.openInventory(inventory);
    }

    /** Empties the screen and draws it again, so slots no longer used are cleared. */
    public void refresh() {
        inventory.clear();
        redraw();
    }

    protected void set(int slot, ItemStack item) {
        inventory.setItem(slot, item);
    }

    /** Fills every empty slot with the material. */
    protected void fill(Material material) {
        // Only slots still null are filled, so call this after the menu's items are set.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, new ItemStack(material));
            }
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
