/*
 * Exercises the coin drop rules end to end inside a test server. Each test starts the plugin with
 * the shipped config, sometimes with extra config text appended, kills mobs with a chosen spawn
 * reason and killer, and checks the coins held, action bar messages, sounds and items lying in the
 * world. Under the ZOMBIES_PAY settings each zombie kill pays 2 coins, with an hourly limit of 5.
 */
package dev.galvotra.mobcoins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoinDropListenerTest {

    /**
     * JUnit gives each test method its own fresh folder, so no shop database or config carries
     * over between tests.
     */
    @TempDir
    File folder;

    /**
     * Every item entity in the test world; the tests read the coin stacks from it.
     */
    private static List<Item> coinsOnTheGround(TestServer test) {
        return test.server.getWorld().getEntities().stream()
                .filter(Item.class::isInstance).map(Item.class::cast).toList();
    }

    @Test
    void aPlayerWhoKillsAMobGetsGenuineCoins() throws Exception {
        try (TestServer test = TestServer.start(folder, TestServer.ZOMBIES_PAY)) {
            Player player = test.server.join("Hunter");
            test.kill(EntityType.ZOMBIE, SpawnReason.NATURAL, player);

            // One kill pays the full 2 coins into the inventory.
            assertEquals(2, test.coins(player));
            assertEquals(List.of("+2 mob coins"), player.actionBar());
            assertEquals(List.of(Sound.ENTITY_EXPERIENCE_ORB_PICKUP), player.sounds());
        }
    }

    @Test
    void theShippedConfigPaysForZombiesAtItsChance() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player player = test.server.join("Hunter");
            for (int kill = 0; kill < 100; kill++) {
                test.kill(EntityType.ZOMBIE, SpawnReason.NATURAL, player);
            }
            // A chance of 0.5 pays 50 of 100 kills on average; this range fails once in millions of runs.
            assertTrue(player.actionBar().size() > 25 && player.actionBar().size() < 75, player.actionBar().toString());
            // A kill is announced only when at least one coin is paid, so the coin total can never
            // be below the number of messages.
            assertTrue(test.coins(player) >= player.actionBar().size());
        }
    }

    @Test
    void mobsThatMustNotPayDropNothing() throws Exception {
        try (TestServer test = TestServer.start(folder, TestServer.ZOMBIES_PAY)) {
            Player player = test.server.join("Hunter");
            // Chickens are ignored by the shipped config, and spawner mobs get a chance of 0.
            test.kill(EntityType.CHICKEN, SpawnReason.NATURAL, player);
            test.kill(EntityType.ZOMBIE, SpawnReason.SPAWNER, player);
            // Without a killer nothing is paid while a player kill is required.
            test.kill(EntityType.ZOMBIE, SpawnReason.NATURAL, null);

            // The coins are neither in the inventory nor on the ground.
            assertEquals(0, test.coins(player));
            assertTrue(coinsOnTheGround(test).isEmpty());
        }
    }

    @Test
    void withoutARequiredPlayerKillTheCoinsDropForAnyone() throws Exception {
        // The extra line is indented two spaces, like the settings it joins.
        try (TestServer test = TestServer.start(folder, TestServer.ZOMBIES_PAY + "  require-player-kill: false\n")) {
            test.kill(EntityType.ZOMBIE, SpawnReason.NATURAL, null);

            Item coins = coinsOnTheGround(test).get(0);
            // A killerless mob's drop skips the hourly limit, and the stack has no owner, so
            // anyone may pick it up.
            assertEquals(2, coins.getItemStack().getAmount());
            assertNull(coins.getOwner());
        }
    }

    @Test
    void theHourlyLimitCutsAnAmountAndThenStopsIt() throws Exception {
        try (TestServer test = TestServer.start(folder, TestServer.ZOMBIES_PAY)) {
            Player player = test.server.join("Hunter");
            // Four kills of 2 against a limit of 5 pay 2, 2, 1 and then 0.
            for (int kill = 0; kill < 4; kill++) {
                test.kill(EntityType.ZOMBIE, SpawnReason.NATURAL, player);
            }
            assertEquals(5, test.coins(player));
            // The fourth kill pays nothing, so it gets no message.
            assertEquals(List.of("+2 mob coins", "+2 mob coins", "+1 mob coins"), player.actionBar());
        }
    }

    @Test
    void groundDeliveryDropsTheCoinsForTheKillerWhereTheMobDied() throws Exception {
        try (TestServer test = TestServer.start(folder, TestServer.ZOMBIES_PAY + "  delivery: GROUND\n")) {
            Player player = test.server.join("Hunter");
            test.kill(EntityType.ZOMBIE, SpawnReason.NATURAL, player);

            // Ground delivery puts nothing in the killer's inventory.
            assertEquals(0, test.coins(player));
            Item coins = coinsOnTheGround(test).get(0);
            assertEquals(player.getUniqueId(), coins.getOwner());
            // The stack lies where the zombie died, at x 3.0 in this test server, and it belongs
            // to the killer.
            assertEquals(3.0D, coins.getLocation().getX());
        }
    }
}
