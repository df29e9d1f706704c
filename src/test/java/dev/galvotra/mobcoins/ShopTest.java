/*
 * Covers the coin shop from both sides inside a test server. A right-click on a shopkeeper opens
 * the buying menu, and a sneaking right-click by an admin opens the editor. Helpers create a shop
 * and stock it through the editor. The tests then buy with earned coins and refuse forged coins
 * and purchases that would not fit. They list items by cursor, hand, drag and shift-click, and
 * check that prices change and survive a restart in the same folder. Finally they check that a
 * menu ignores anyone but its viewer, and that shopkeepers take no harm and respawn with their
 * chunk.
 */
package dev.galvotra.mobcoins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShopTest {

    /** The first slot of the player's own inventory below a shop of 54 slots. */
    private static final int OWN_FIRST = 54;

    @TempDir
    File folder;

    /**
     * Takes the first shopkeeper, which is the new one only while no other shop exists.
     */
    private static Villager createShop(TestServer test, Player admin) {
        test.command(admin, "mobcoins shop create");
        return test.shopkeepers().get(0);
    }

    /** The admin lists each item from the main hand, slot after slot, then closes the editor. */
    private static void stock(TestServer test, Player admin, Villager keeper, ItemStack... items) throws Exception {
        // Sneaking while right-clicking opens the editor rather than the buying menu.
        admin.setSneaking(true);
        admin.interact(keeper);
        for (int slot = 0; slot < items.length; slot++) {
            // A copy the lambda below can capture, since slot keeps changing.
            int listed = slot;
            // The cursor stays empty, so the click lists the main-hand item, one slot per item in
            // order.
            admin.getInventory().setItem(EquipmentSlot.HAND, items[slot]);
            admin.click(slot, ClickType.LEFT);
            // The listing shows up after the click returns, so the next item waits until this slot
            // is filled.
            test.until(() -> admin.getOpenInventory().getTopInventory().getItem(listed) != null);
        }
        admin.closeInventory();
        admin.setSneaking(false);
        TestServer.pause();
    }

    /** A shop that an admin stocked with one diamond at the first price, 1 coin. */
    private static Villager diamondShop(TestServer test) throws Exception {
        Player admin = test.op("Admin");
        Villager keeper = createShop(test, admin);
        stock(test, admin, keeper, new ItemStack(Material.DIAMOND));
        return keeper;
    }

    private static List<String> lore(ItemStack item) {
        // Strips each § and the colour character after it, leaving plain lore text.
        return item.getItemMeta().getLore().stream().map(line -> line.replaceAll("§.", "")).toList();
    }

    private static String last(Player player) {
        return player.messages().get(player.messages().size() - 1);
    }

    @Test
    void rightClickingAShopkeeperOpensItsShop() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player admin = test.op("Admin");
            Villager keeper = createShop(test, admin);

            // Cancelling the interaction keeps the villager's own trading screen from opening.
            assertTrue(admin.interact(keeper).isCancelled(), "the villager's own trade screen stays shut");
            // An empty shop still opens after this message, showing only filler.
            assertEquals("[MobCoins] This shop has nothing for sale yet.", last(admin));
            Inventory shop = admin.getOpenInventory().getTopInventory();
            assertEquals("§6Coin Shop", shop.getTitle());
            // Menu.fill puts a gray pane into every empty slot, here including slot 0.
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, shop.getItem(0).getType());

            admin.closeInventory();
            TestServer.pause();
            // Stocked as 3 diamonds, which the shop offers as one stack of 3.
            stock(test, admin, keeper, new ItemStack(Material.DIAMOND, 3));
            admin.interact(keeper);
            shop = admin.getOpenInventory().getTopInventory();
            assertEquals(3, shop.getItem(0).getAmount());
            // A new listing starts at a price of 1 coin.
            assertEquals(List.of("", "Price: 1 coins", "Click to buy"), lore(shop.getItem(0)));
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, shop.getItem(1).getType());
        }
    }

    @Test
    void aPlayerBuysWithTheCoinsTheyEarned() throws Exception {
        try (TestServer test = TestServer.start(folder, TestServer.ZOMBIES_PAY)) {
            Villager keeper = diamondShop(test);
            Player buyer = test.server.join("Buyer");
            // The kill pays 2 coins, and the purchase spends one of them.
            test.kill(EntityType.ZOMBIE, SpawnReason.NATURAL, buyer);

            buyer.interact(keeper);
            buyer.click(0, ClickType.LEFT);

            assertEquals("[MobCoins] You bought diamond for 1 coins.", last(buyer));
            assertEquals(1, test.coins(buyer));
            // The diamond lands in slot 1, after the slot kept by the remaining coin.
            assertTrue(buyer.getInventory().getItem(1).isSimilar(new ItemStack(Material.DIAMOND)));
            // A purchase plays the level-up sound.
            assertTrue(buyer.sounds().contains(Sound.ENTITY_PLAYER_LEVELUP));
        }
    }

    @Test
    void purchasesThatCannotBePaidOrHeldTakeNothing() throws Exception {
        try (TestServer test = TestServer.start(folder, TestServer.ZOMBIES_PAY)) {
            Villager keeper = diamondShop(test);
            Player buyer = test.server.join("Buyer");

            // Items with the coin marker but no valid signature are not coins.
            ItemStack forged = new ItemStack(Material.SUNFLOWER, 64);
            ItemMeta meta = forged.getItemMeta();
            // Both keys are set by hand. The coin marker is right but the signature is not, so
            // these 64 items count as 0 coins.
            meta.getPersistentDataContainer().set(new NamespacedKey(test.plugin, "coin"), PersistentDataType.STRING, "sxmobcoins");
            meta.getPersistentDataContainer().set(new NamespacedKey(test.plugin, "signature"), PersistentDataType.STRING, "forged");
            forged.setItemMeta(meta);
            buyer.getInventory().addItem(forged);
            buyer.interact(keeper);
            buyer.click(0, ClickType.LEFT);
            assertEquals("[MobCoins] That costs 1 coins, and you have 0.", last(buyer));
            // Nothing is taken from the forged stack.
            assertEquals(64, buyer.getInventory().getItem(0).getAmount());

            TestServer.pause();
            // Now 2 real coins are held, enough for the price of 1.
            test.kill(EntityType.ZOMBIE, SpawnReason.NATURAL, buyer);
            // Slots 0 and 1 hold the forged stack and the coins, and slots 2 to 35 fill with dirt,
            // so the 36 main slots leave no room for a diamond.
            for (int slot = 2; slot < 36; slot++) {
                buyer.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
            }
            buyer.click(0, ClickType.LEFT);
            assertEquals("[MobCoins] Your inventory is full.", last(buyer));
            // Refused for lack of room, the purchase takes no coin.
            assertEquals(2, test.coins(buyer));
        }
    }

    @Test
    void anAdminEditsAShopAndItOutlastsARestart() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player admin = test.op("Admin");
            Villager keeper = createShop(test, admin);
            admin.setSneaking(true);
            admin.interact(keeper);
            // The keeper glows while its shop is being edited.
            assertTrue(keeper.isGlowing());
            assertEquals("§6Coin Shop #1 (edit)", admin.getOpenInventory().getTopInventory().getTitle());
            Inventory editor = admin.getOpenInventory().getTopInventory();

            // From the cursor onto an empty slot.
            admin.getOpenInventory().setCursor(new ItemStack(Material.EMERALD, 5));
            // The emerald goes from the cursor onto empty slot 0.
            admin.click(0, ClickType.LEFT);
            test.until(() -> editor.getItem(0) != null);
            // From the main hand, with an empty cursor.
            admin.getInventory().setItem(EquipmentSlot.HAND, new ItemStack(Material.GOLD_INGOT));
            admin.click(1, ClickType.LEFT);
            test.until(() -> editor.getItem(1) != null);
            // A plain click in the admin's own inventory picks the stack up as usual.
            admin.getInventory().setItem(5, new ItemStack(Material.BREAD, 2));
            // Not cancelled, because the editor lets the own inventory work; the bread is now on
            // the cursor for the drag below.
            assertFalse(admin.click(OWN_FIRST + 5, ClickType.LEFT).isCancelled());
            // Dragged onto one slot.
            admin.drag(2);
            test.until(() -> editor.getItem(2) != null);
            // Shift-clicked in the admin's own inventory, into the first free slot.
            admin.getInventory().setItem(7, new ItemStack(Material.ENDER_PEARL, 16));
            // Shift-click sends the ender pearls to slot 3, the first free one.
            admin.click(OWN_FIRST + 7, ClickType.SHIFT_LEFT);
            test.until(() -> editor.getItem(3) != null);
            assertEquals(Material.EMERALD, editor.getItem(0).getType());
            assertEquals(Material.GOLD_INGOT, editor.getItem(1).getType());
            assertEquals(Material.BREAD, editor.getItem(2).getType());
            assertEquals(Material.ENDER_PEARL, editor.getItem(3).getType());
            // The drag used up the cursor, so nothing is left on it.
            assertNull(admin.getOpenInventory().getCursor());

            // Two left-clicks raise the emerald's price from 1 to 3, and the right-click lowers it
            // to 2, which the last message reports.
            admin.click(0, ClickType.LEFT);
            admin.click(0, ClickType.LEFT);
            admin.click(0, ClickType.RIGHT);
            test.until(() -> last(admin).equals("[MobCoins] 5x emerald now costs 2 coins."));
            test.until(() -> !keeper.isGlowing());
        }
        try (TestServer test = TestServer.start(folder)) {
            // A second server on the same folder reopens the saved database, and onEnable logs 1
            // shop with the 4 items listed above.
            assertTrue(test.log.contains("Loaded 1 shops with 4 items"), test.log.toString());
            Player admin = test.op("Admin");
            admin.interact(test.shopkeepers().get(0));
            assertEquals("Price: 2 coins", lore(admin.getOpenInventory().getTopInventory().getItem(0)).get(1));
        }
    }

    @Test
    void pricesStayAtOneOrMoreAndShiftClicksTakeItemsBack() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player admin = test.op("Admin");
            Villager keeper = createShop(test, admin);
            stock(test, admin, keeper, new ItemStack(Material.DIAMOND));
            admin.setSneaking(true);
            admin.interact(keeper);
            int said = admin.messages().size();

            // A right-click lowers the price by one, but a price of 1 stays 1.
            admin.click(0, ClickType.RIGHT);
            test.tick(5);
            // Five ticks pass with no new message, so nothing changed.
            assertEquals(said, admin.messages().size(), "a price of 1 is not lowered");

            // Shift-left in the editor takes the listing back.
            admin.click(0, ClickType.SHIFT_LEFT);
            test.until(() -> admin.getOpenInventory().getTopInventory().getItem(0) == null);
            assertEquals("[MobCoins] diamond was taken back.", last(admin));
            // The diamond returns to the admin's own inventory.
            assertEquals(Material.DIAMOND, admin.getInventory().getItem(0).getType());
        }
    }

    @Test
    void aMenuAnswersOnlyThePlayerItWasOpenedFor() throws Exception {
        try (TestServer test = TestServer.start(folder, TestServer.ZOMBIES_PAY)) {
            Player admin = test.op("Admin");
            Villager keeper = createShop(test, admin);
            stock(test, admin, keeper, new ItemStack(Material.DIAMOND));
            admin.interact(keeper);
            Player other = test.server.join("Other");
            test.kill(EntityType.ZOMBIE, SpawnReason.NATURAL, other);
            // The other player sees the admin's menu, but its holder still names the admin as
            // viewer.
            other.openInventory(admin.getOpenInventory().getTopInventory());

            // The click is cancelled and ignored: no coin is spent and nothing is said.
            assertTrue(other.click(0, ClickType.LEFT).isCancelled());
            assertEquals(2, test.coins(other));
            assertTrue(other.messages().isEmpty());
        }
    }

    @Test
    void shopkeepersComeToNoHarmAndComeBackWithTheirChunk() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player admin = test.op("Admin");
            Villager keeper = createShop(test, admin);

            // 100 damage leaves the keeper alive.
            keeper.damage(100.0D, admin);
            assertTrue(keeper.isValid());
            EntityCombustEvent fire = new EntityCombustEvent(keeper);
            test.server.getPluginManager().callEvent(fire);
            // Fire is refused for a shopkeeper, and so is transformation below.
            assertTrue(fire.isCancelled());
            EntityTransformEvent transform = new EntityTransformEvent(keeper);
            test.server.getPluginManager().callEvent(transform);
            assertTrue(transform.isCancelled());

            test.server.getWorld().unloadChunk(0, 0);
            // The keeper leaves with its chunk.
            assertTrue(test.shopkeepers().isEmpty());
            test.server.getWorld().loadChunk(0, 0);
            assertEquals(1, test.shopkeepers().size());
            // Reloading the chunk brings a new villager, with a new id but the same name.
            assertNotEquals(keeper.getUniqueId(), test.shopkeepers().get(0).getUniqueId());
            assertEquals("§6Coin Shop", test.shopkeepers().get(0).getCustomName());
        }
    }
}
