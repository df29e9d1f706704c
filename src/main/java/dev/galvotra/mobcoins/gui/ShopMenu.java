/*
 * Shows one shop's listed items in a menu and turns a click on a listed slot into a purchase.
 * Redraw asks the shop registry for the shop's slot-to-item map and places a copy of each item
 * with the configured price lines added to its lore. It then calls fill with the configured
 * filler. A successful buy calls refresh so the screen is drawn again.
 */
package dev.galvotra.mobcoins.gui;

import dev.galvotra.mobcoins.config.Messages;
import dev.galvotra.mobcoins.model.Shop;
import dev.galvotra.mobcoins.model.ShopItem;
import dev.galvotra.mobcoins.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The buy screen for one shop definition. */
final class ShopMenu extends Menu {

  private final Shop shop;

  ShopMenu(GuiManager gui, Player viewer, Shop shop) {
    // Integer division of the configured shop size by 9, so a size of 54 passes 6 and a size of 50
    // passes 5.
    super(gui, viewer, gui.config().shopSize() / 9);
    this.shop = shop;
  }

  @Override
  protected String title() {
    String name = shop.name();
    // A null or blank shop name falls back to the configured default title.
    return Text.render(name == null || name.isBlank() ? gui.config().shopTitle() : name);
  }

  @Override
  protected void redraw() {
    Map<Integer, ShopItem> items = gui.shops().itemsOf(shop.id());
    // An empty shop only sends a notice, so the loop places nothing but the filler still runs.
    if (items.isEmpty()) {
      gui.messages().send(viewer, "shop.empty");
    }
    for (Map.Entry<Integer, ShopItem> entry : items.entrySet()) {
      set(entry.getKey(), priced(entry.getValue()));
    }
    fill(gui.config().shopFiller());
  }

  /** Returns a copy of the shop item with the configured price lines appended to its lore. */
  private ItemStack priced(ShopItem shopItem) {
    // Cloning means the appended lore never changes the stored shop item.
    ItemStack shown = shopItem.item().clone();
    ItemMeta meta = shown.getItemMeta();
    if (meta == null) {
      return shown;
    }
    // Existing lore is copied into a mutable list, and the price lines go after it.
    List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
    for (String line : gui.config().shopItemLore()) {
      lore.add(Text.renderItemText(line, Messages.of("price", String.valueOf(shopItem.price()))));
    }
    meta.setLore(lore);
    shown.setItemMeta(meta);
    return shown;
  }

  @Override
  public void onClick(InventoryClickEvent event) {
    int slot = event.getRawSlot();
    // Raw slots from 0 up to the top inventory's size are menu slots, so with 54 menu slots raw
    // slot 54 and up are ignored.
    if (slot < 0 || slot >= event.getView().getTopInventory().getSize()) {
      return; // the player's own inventory below
    }
    if (gui.shops().itemAt(shop.id(), slot) == null) {
      return; // nothing listed in this slot
    }
    // Only a successful buy redraws the menu.
    if (gui.shops().buy(viewer, shop.id(), slot)) {
      refresh();
    }
  }
}
