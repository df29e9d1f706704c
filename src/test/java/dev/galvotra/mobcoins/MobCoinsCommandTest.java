/*
 * Drives /mobcoins through a test server as an operator, a plain player and the console. It checks
 * the exact replies, the shopkeeper villagers that appear or vanish, and that reload picks up a
 * language change written to config.yml. Rename and remove are run both with a shop number and in
 * the nearest-shop form.
 */
package dev.galvotra.mobcoins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MobCoinsCommandTest {

    @TempDir
    File folder;

    @Test
    void anAdminCreatesListsRenamesAndRemovesAShop() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player admin = test.op("Admin");
            assertEquals("[MobCoins] Shop #1 was created.", test.command(admin, "mobcoins shop create"));
            Villager keeper = test.shopkeepers().get(0);
            // The keeper stands at the block centre, 0.5, while the list below reports the block
            // as 0, 64, 0.
            assertEquals(0.5D, keeper.getLocation().getX());

            test.command(admin, "mobcoins shop list");
            assertEquals("#1 Coin Shop at 0, 64, 0 - 0 items", admin.messages().get(admin.messages().size() - 1));

            assertEquals("[MobCoins] Shop #1 is now called Diamond Deals.",
                    test.command(admin, "mobcoins shop rename 1 <aqua>Diamond Deals"));
            assertEquals("§bDiamond Deals", keeper.getCustomName());
            // Without a number, the nearest shop is renamed, and a lone number is the name itself.
            assertEquals("[MobCoins] Shop #1 is now called 7.", test.command(admin, "mobcoins shop rename 7"));

            // Three words, so the 1 is read as the shop number.
            assertEquals("[MobCoins] Shop #1 was removed.", test.command(admin, "mobcoins shop remove 1"));
            // The villager entity is gone once its shop is removed.
            assertFalse(keeper.isValid());
            assertEquals("[MobCoins] There are no shops yet.", test.command(admin, "mobcoins shop list"));
        }
    }

    @Test
    void refusesWhatItCannotDo() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            test.server.dispatchCommand(test.server.getConsoleSender(), "mobcoins shop create");
            // The console is not a Player, so no shopkeeper is made.
            assertTrue(test.shopkeepers().isEmpty());

            Player guest = test.server.join("Guest");
            // Without the admin permission, the reply comes before any argument is read.
            assertEquals("[MobCoins] You do not have permission to do that.", test.command(guest, "mobcoins shop create"));
            assertTrue(test.shopkeepers().isEmpty());

            Player admin = test.op("Admin");
            // No words after rename join to an empty name, which brings the rename usage.
            assertEquals("[MobCoins] Usage: /mobcoins shop rename [number] <name>", test.command(admin, "mobcoins shop rename"));
            assertEquals("[MobCoins] No such shop. Give its number, or stand next to it.",
                    test.command(admin, "mobcoins shop remove 99"));
            // "one" is not a number, so the command itself answers with usage.
            assertEquals("[MobCoins] Usage: /mobcoins shop remove [number]", test.command(admin, "mobcoins shop remove one"));
            // An unknown shop action falls to the full usage line.
            assertTrue(test.command(admin, "mobcoins shop sell").startsWith("[MobCoins] Usage: /mobcoins <help"));
        }
    }

    @Test
    void reloadSwitchesTheLanguage() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player admin = test.op("Admin");
            File config = new File(test.plugin.getDataFolder(), "config.yml");
            String english = Files.readString(config.toPath(), StandardCharsets.UTF_8);
            // Only the file on disk changes; nothing takes effect until reload reads it again.
            Files.writeString(config.toPath(), english.replace("language: en", "language: ru"), StandardCharsets.UTF_8);

            // The confirmation is already in the new language, because the messages are reloaded
            // before it is sent.
            assertEquals("[MobCoins] Настройки и сообщения перезагружены.", test.command(admin, "mobcoins reload"));
            assertEquals("[MobCoins] Магазинов пока нет.", test.command(admin, "mobcoins shop list"));
        }
    }
}
