// Stand-in for the server API (not the real one): a player. What the player is sent (chat, action
// bar, sounds) is kept on the player and printed to standard output with the player's name.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends HumanEntity implements CommandSender {

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBar = new ArrayList<>();
    private final List<Sound> sounds = new ArrayList<>();
    private InventoryView openView;
    private boolean op;
    private boolean sneaking;

    public Player(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(plain(message));
        System.out.println("[" + name + "] " + plain(message));
    }

    /** Ops hold every permission; others none. */
    @Override
    public boolean hasPermission(String permission) {
        // Every permission follows the op flag alone here, whereas on a server permissions also
        // come from attachments and from plugin.yml defaults, so non-ops can hold some.
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean value) {
        sneaking = value;
    }

    public boolean isOnline() {
        return isValid();
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    public InventoryView openInventory(Inventory top) {
        // The view is replaced without firing any events, while Bukkit fires an inventory close
        // event for the old view and an inventory open event that can cancel the opening.
        openView = new InventoryView(this, top);
        System.out.println("[" + name + "] opens " + plain(top.getTitle()));
        return openView;
    }

    public void closeInventory() {
        // No close event is fired here, unlike Bukkit, which fires one when a view closes.
        openView = null;
    }

    public void updateInventory() {
        // The stand-in has no client to send the inventory to.
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        sounds.add(sound);
        System.out.println("[" + name + "] hears " + Registry.SOUNDS.getKey(sound));
    }

    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        // The future is already complete when it is returned, while on Paper it can complete
        // later, after the destination is loaded.
        return CompletableFuture.completedFuture(teleport(destination));
    }

    public EntityScheduler getScheduler() {
        return new EntityScheduler(Bukkit.getScheduler());
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /** Chat lines received, colours removed. */
    public List<String> messages() {
        return messages;
    }

    public List<String> actionBar() {
        return actionBar;
    }

    public List<Sound> sounds() {
        return sounds;
    }

    /** Right-clicks an entity. */
    public PlayerInteractEntityEvent interact(Entity entity) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(this, entity);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * Clicks a raw slot of the open view. Unless a listener cancels it, a plain click swaps the
     * cursor with the slot and a shift click moves the stack to the other inventory.
     */
    public InventoryClickEvent click(int rawSlot, ClickType click) {
        InventoryView view = openView;
        ItemStack current = rawSlot < 0 ? null : view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        InventoryAction action = click == ClickType.DOUBLE_CLICK ? InventoryAction.COLLECT_TO_CURSOR
                : click.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : current == null ? (cursor == null ? InventoryAction.NOTHING : InventoryAction.PLACE_ALL)
                : cursor == null ? InventoryAction.PICKUP_ALL : InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click, action);
        Bukkit.getPluginManager().callEvent(event);
        Inventory clicked = event.getClickedInventory();
        if (event.isCancelled() || clicked == null || click == ClickType.DOUBLE_CLICK) {
            return event;
        }
        if (click.isShiftClick()) {
            Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            clicked.setItem(event.getSlot(), current == null ? null : other.addItem(current).get(0));
        } else {
            clicked.setItem(event.getSlot(), cursor);
            view.setCursor(current);
        }
        return event;
    }

    /** Drags the cursor over raw slots; only listeners act on it. */
    public InventoryDragEvent drag(Integer... rawSlots) {
        InventoryDragEvent event = new InventoryDragEvent(openView, openView.getCursor(), List.of(rawSlots));
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    private static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    /** The chat API of the bungee chat components. */
    public final class Spigot {

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toPlainText(components);
            if (type != ChatMessageType.ACTION_BAR) {
                Player.this.sendMessage(text);
                return;
            }
            actionBar.add(text);
            System.out.println("[" + name + " action bar] " + text);
        }
    }
}
