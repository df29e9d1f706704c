/*
 * Checks the plugin's startup against its shop database in a temporary plugins folder. The first
 * test starts the server twice over the same folder. The first start must store a 32-byte signing
 * key and create shop #1 by command. The second start must read back the same key and restore that
 * shop as a named librarian villager. The other test makes the database unopenable and expects the
 * not-ready reply to shop commands.
 */
package dev.galvotra.mobcoins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SxMobCoinsTest {

    @TempDir
    File folder;

    @Test
    void startCreatesTheDatabaseAndASecondStartRestoresItsShops() throws Exception {
        byte[] key;
        try (TestServer first = TestServer.start(folder)) {
            key = first.signingKey();
            assertEquals(32, key.length);
            Player admin = first.op("Admin");
            assertEquals("[MobCoins] Shop #1 was created.", first.command(admin, "mobcoins shop create"));
        }
        try (TestServer second = TestServer.start(folder)) {
            assertArrayEquals(key, second.signingKey());
            assertTrue(second.log.contains("Loaded 1 shops with 0 items"), second.log.toString());
            Villager keeper = second.shopkeepers().get(0);
            assertEquals("§6Coin Shop", keeper.getCustomName());
            assertEquals(Villager.Profession.LIBRARIAN, keeper.getProfession());
        }
    }

    @Test
    void aDatabaseThatCannotOpenLeavesThePluginNotReady() throws Exception {
        // A directory at the shops.db path leaves no file the database can open, and the start
        // reports that in the log line it waits on.
        new File(folder, "plugins/SxMobCoins/shops.db").mkdirs();
        try (TestServer test = TestServer.start(folder)) {
            assertTrue(test.log.contains("Could not open the shop database; the plugin is not ready"), test.log.toString());
            Player admin = test.op("Admin");
            assertEquals("[MobCoins] The coin shops are not ready yet. Try again in a moment.",
                    test.command(admin, "mobcoins shop create"));
        }
    }
}
