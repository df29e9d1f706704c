package dev.galvotra.mobcoins.model;

import org.bukkit.inventory.ItemStack;

/** An item on sale at a shop, with its price. */
public record ShopItem(long id, long shopId, int slot, ItemStack item, int price) {

    /**
     * Returns a copy with only the price changed; the record stays immutable.
     */
    public ShopItem withPrice(int newPrice) {
        return new ShopItem(id, shopId, slot, item, newPrice);
    }
}
