/*
 * Keeps an in-memory cache of shops and their slot listings, filled by restore from the repository
 * and changed through admin edits and player purchases. Each admin edit calls an asynchronous
 * repository method, and its callback is moved onto the main thread by onServerThread before it
 * touches the cache or a player. putItem caches a listing only after the save succeeds, setPrice
 * and removeItem change the cache before the write, and removeItem puts the listing back if the
 * delete fails. buy reads only the cache and takes coins before handing over goods, giving the
 * coins back if handing over throws.
 */
package dev.galvotra.mobcoins.shop;

import dev.galvotra.mobcoins.config.Messages;
import dev.galvotra.mobcoins.config.PluginConfig;
import dev.galvotra.mobcoins.database.ShopRepository;
import dev.galvotra.mobcoins.item.CoinItem;
import dev.galvotra.mobcoins.model.Shop;
import dev.galvotra.mobcoins.model.ShopItem;
import dev.galvotra.mobcoins.util.SoundPlayer;
import dev.galvotra.mobcoins.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShopService {

    private final JavaPlugin plugin;
    private final PluginConfig config;
    private final Messages messages;
    private final ShopRepository repository;
    private final CoinItem coins;
    private final SoundPlayer sounds;

    /** Keyed by shop id, in insertion order. */
    private final Map<Long, Shop> shops = new LinkedHashMap<>();
    /** shopId → slot → listing. */
    private final Map<Long, Map<Integer, ShopItem>> stock = new HashMap<>();

    /**
     * Time in epoch milliseconds of each player's last accepted buy attempt, used for the purchase
     * cooldown and cleared by forget(Player).
     */
    private final Map<UUID, Long> lastPurchase = new HashMap<>();
    /**
     * Set only by restore; isReady also needs the coin item to be ready.
     */
    private boolean ready;

    public ShopService(JavaPlugin plugin, PluginConfig config, Messages messages, ShopRepository repository,
                       CoinItem coins, SoundPlayer sounds) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.repository = repository;
        this.coins = coins;
        this.sounds = sounds;
    }

    /**
     * Every loaded shop gets an empty slot map first, so an item whose shopId matches no loaded
     * shop finds no map and is skipped; two items in the same slot leave the later one. Existing
     * entries are not cleared beforehand.
     */
    public void restore(ShopRepository.Loaded loaded) {
        for (Shop shop : loaded.shops()) {
            shops.put(shop.id(), shop);
            stock.put(shop.id(), new HashMap<>());
        }
        for (ShopItem item : loaded.items()) {
            Map<Integer, ShopItem> slots = stock.get(item.shopId());
            if (slots != null) {
                slots.put(item.slot(), item);
            }
        }
        ready = true;
    }

    public boolean isReady() {
        return ready && coins.isReady();
    }

    /** A copy of all known shops. */
    public List<Shop> shops() {
        // The copy keeps the LinkedHashMap's insertion order, and changes to it do not reach the
        // cache.
        return new ArrayList<>(shops.values());
    }

    public Shop shop(long id) {
        return shops.get(id);
    }

    public int shopCount() {
        return shops.size();
    }

    /**
     * Shops with no listings add zero, so an empty cache gives 0.
     */
    public int itemCount() {
        int total = 0;
        for (Map<Integer, ShopItem> slots : stock.values()) {
            total += slots.size();
        }
        return total;
    }

    public Map<Integer, ShopItem> itemsOf(long shopId) {
        // An unknown shop id gives an empty, modifiable map rather than null.
        return new HashMap<>(stock.getOrDefault(shopId, Map.of()));
    }

    public ShopItem itemAt(long shopId, int slot) {
        return stock.getOrDefault(shopId, Map.of()).get(slot);
    }

    public void add(Shop shop) {
        shops.put(shop.id(), shop);
        // computeIfAbsent keeps the existing stock when a shop with a known id is added again,
        // while the Shop itself is replaced.
        stock.computeIfAbsent(shop.id(), id -> new HashMap<>());
    }

    public void replace(Shop shop) {
        // Unknown ids are ignored, so replace cannot bring back a shop that was forgotten.
        if (shops.containsKey(shop.id())) {
            shops.put(shop.id(), shop);
        }
    }

    /**
     * Only the cache is cleared; the repository is not called.
     */
    public void forget(long shopId) {
        shops.remove(shopId);
        stock.remove(shopId);
    }

    // -- Stock --------------------------------------------------------------

    /**
     * Places {@code item} in the shop at {@code slot}.
     *
     * <p>The listing is added to the cache once the database write succeeds;
     * on failure the item is handed back to {@code admin}.
     */
    public void putItem(Player admin, long shopId, int slot, ItemStack item, int price, Runnable whenDone) {
        // The UUID is kept instead of the Player so the callback can look the admin up again,
        // getting null if they logged out.
        UUID adminId = admin.getUniqueId();

        // whenComplete may run on a database thread, so all work that follows is moved to the main
        // thread.
        repository.putItem(shopId, slot, item, price).whenComplete((saved, error) -> onServerThread(() -> {
            Player recipient = Bukkit.getPlayer(adminId);

            // A null result with no error also counts as a failure; unwrap then returns null, so
            // the log record carries no exception. The item is given back only if the admin is
            // online.
            if (error != null || saved == null) {
                plugin.getLogger().log(Level.SEVERE, "Could not save a shop item", unwrap(error));
                if (recipient != null) {
                    messages.send(recipient, "admin.not-ready");
                    giveOrDrop(recipient, item);
                }
                return;
            }

            // The listing enters the cache only now, replacing anything in that slot; whenDone
            // runs only on success.
            stock.computeIfAbsent(shopId, id -> new HashMap<>()).put(slot, saved);
            if (recipient != null) {
                messages.send(recipient, "editor.added",
                        Messages.of("item", describe(saved.item())), Messages.of("price", String.valueOf(price)));
            }
            whenDone.run();
        }));
    }

    /**
     * Sets a listing's price, updating the cache at once so the change shows
     * before the database write completes.
     */
    public void setPrice(Player admin, ShopItem item, int price, Runnable whenDone) {
        // Prices below 1 are raised to 1, so 0 or -5 becomes 1. The cache keeps the new price even
        // if the write fails, and whenDone runs either way.
        ShopItem updated = item.withPrice(Math.max(1, price));
        stock.computeIfAbsent(item.shopId(), id -> new HashMap<>()).put(item.slot(), updated);

        repository.setPrice(item.id(), updated.price()).whenComplete((ignored, error) -> onServerThread(() -> {
            if (error != null) {
                plugin.getLogger().log(Level.SEVERE, "Could not save a new price", unwrap(error));
            }
            whenDone.run();
        }));
    }

    /** Removes a listing and hands the item back to {@code admin}. */
    public void removeItem(Player admin, ShopItem item, Runnable whenDone) {
        UUID adminId = admin.getUniqueId();

        // The listing leaves the cache before the delete, so it cannot be bought while the delete
        // is in progress.
        Map<Integer, ShopItem> slots = stock.get(item.shopId());
        if (slots != null) {
            slots.remove(item.slot());
        }

        repository.deleteItem(item.id()).whenComplete((ignored, error) -> onServerThread(() -> {
            Player recipient = Bukkit.getPlayer(adminId);

            if (error != null) {
                plugin.getLogger().log(Level.SEVERE, "Could not remove a shop item", unwrap(error));
                // On failure the original listing goes back into the same slot map that was
                // captured before the delete.
                if (slots != null) {
                    slots.put(item.slot(), item);
                }
                if (recipient != null) {
                    messages.send(recipient, "admin.not-ready");
                }
                whenDone.run();
                return;
            }

            // The item is given back only after the delete succeeds, so a failed delete never
            // leaves both the listing and a returned copy.
            if (recipient != null) {
                giveOrDrop(recipient, item.item());
                messages.send(recipient, "editor.removed", Messages.of("item", describe(item.item())));
            }
            whenDone.run();
        }));
    }

    // -- Purchasing ---------------------------------------------------------

    /**
     * Buys one listing for {@code buyer}.
     *
     * @return {@code true} when the stock was bought and handed over
     */
    public boolean buy(Player buyer, long shopId, int slot) {
        if (!isReady()) {
            messages.send(buyer, "admin.not-ready");
            return false;
        }

        // The timestamp is stored before the other checks, so failed attempts also start the 400
        // ms cooldown; a second click 300 ms after the first returns false with no message, one at
        // 450 ms goes through.
        long cooldown = 400L;
        long now = System.currentTimeMillis();
        Long last = lastPurchase.get(buyer.getUniqueId());
        if (last != null && now - last < cooldown) {
            return false;
        }
        lastPurchase.put(buyer.getUniqueId(), now);

        ShopItem item = itemAt(shopId, slot);
        if (item == null) {
            messages.send(buyer, "shop.gone");
            sounds.error(buyer);
            return false;
        }

        int have = coins.count(buyer);
        if (have < item.price()) {
            messages.send(buyer, "shop.not-enough", Messages.of("price", String.valueOf(item.price())),
                    Messages.of("have", String.valueOf(have)));
            sounds.error(buyer);
            return false;
        }

        // A clone, so changes made while giving the item cannot alter the cached listing.
        ItemStack goods = item.item().clone();
        // Room is checked before any coins are taken, so a full inventory costs nothing.
        if (!hasRoomFor(buyer, goods)) {
            messages.send(buyer, "shop.inventory-full");
            sounds.error(buyer);
            return false;
        }

        // take can still fail after the count check above, so its result decides the purchase.
        if (!coins.take(buyer, item.price())) {
            // The coins could not be taken, so nothing was bought.
            messages.send(buyer, "shop.not-enough", Messages.of("price", String.valueOf(item.price())),
                    Messages.of("have", String.valueOf(coins.count(buyer))));
            sounds.error(buyer);
            return false;
        }

        // Only a RuntimeException from handing over leads to the refund of exactly the price.
        try {
            giveOrDrop(buyer, goods);
        } catch (RuntimeException failed) {
            // Handing over failed, so the coins are given back.
            coins.give(buyer, item.price());
            plugin.getLogger().log(Level.SEVERE, "Handing over a purchase failed; the coins were given back", failed);
            messages.send(buyer, "admin.not-ready");
            return false;
        }

        messages.send(buyer, "shop.bought", Messages.of("item", describe(goods)),
                Messages.of("price", String.valueOf(item.price())));
        sounds.purchase(buyer);
        return true;
    }

    /**
     * Whether the storage contents can take all of {@code goods}, counting
     * empty slots and the free room in similar stacks.
     */
    private static boolean hasRoomFor(Player player, ItemStack goods) {
        // Example: 20 of an item that stacks to 64, with a similar slot holding 50 (room 14),
        // leaves 6 needed; a following empty slot subtracts 64, making it -58, so the result is
        // true. Empty slots count the goods' max stack size, similar stacks their own.
        int needed = goods.getAmount();

        for (ItemStack slot : player.getInventory().getStorageContents()) {
            if (slot == null || slot.getType().isAir()) {
                needed -= goods.getMaxStackSize();
            } else if (slot.isSimilar(goods)) {
                needed -= Math.max(0, slot.getMaxStackSize() - slot.getAmount());
            }
            if (needed <= 0) {
                return true;
            }
        }
        return needed <= 0;
    }

    /** Gives {@code item} to {@code player}, dropping whatever does not fit. */
    public void giveOrDrop(Player player, ItemStack item) {
        // addItem returns what did not fit; each leftover is dropped at the player and marked as
        // owned by them.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item.clone());

        for (ItemStack rest : leftovers.values()) {
            Item dropped = player.getWorld().dropItemNaturally(player.getLocation(), rest);
            dropped.setOwner(player.getUniqueId());
        }
    }

    /**
     * A readable name for {@code item}: the custom name with colours removed,
     * or the material's name when none was set.
     */
    public static String describe(ItemStack item) {
        // With a custom name the amount is not shown.
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return Text.stripLegacy(item.getItemMeta().getDisplayName());
        }

        String name = item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        // Example: 3 of DIAMOND_SWORD gives "3x diamond sword"; a single one gives "diamond
        // sword".
        return item.getAmount() > 1 ? item.getAmount() + "x " + name : name;
    }

    /**
     * Only the cooldown entry is removed; the shop cache is untouched.
     */
    public void forget(Player player) {
        lastPurchase.remove(player.getUniqueId());
    }

    /** Runs {@code task} on the main thread. Safe to call from any thread. */
    private void onServerThread(Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /**
     * Peels off nested CompletionException layers as long as each has a cause; null input gives
     * null.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }
}
