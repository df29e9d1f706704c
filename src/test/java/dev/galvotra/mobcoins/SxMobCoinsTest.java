package dev.galvotra.mobcoins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SxMobCoinsTest {

    @TempDir
    File folder;

    @Test
    void startCreatesTheDatabaseAndASecondStartRestoresItsShops() throws Exception {
        try (TestServer first = TestServer.start(folder)) {
            Player admin = first.op("Admin");
            assertEquals("[MobCoins] Shop #1 was created.", first.command(admin, "mobcoins shop create"));
        }
        File database = new File(folder, "plugins/SxMobCoins/shops.db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database);
             PreparedStatement select = connection.prepareStatement("SELECT value FROM plugin_meta WHERE key = ?")) {
            select.setString(1, "item_signing_key");
            try (ResultSet row = select.executeQuery()) {
                assertTrue(row.next(), "the signing key is stored");
            }
        }

        try (TestServer second = TestServer.start(folder)) {
            assertTrue(second.log.contains("Loaded 1 shops with 0 items"), second.log.toString());
            Villager keeper = second.shopkeepers().get(0);
            assertEquals("§6Coin Shop", keeper.getCustomName());
            assertEquals(Villager.Profession.LIBRARIAN, keeper.getProfession());
        }
    }
}
