/*
 * Marks spawner-made mobs when they spawn, then on each non-player death decides whether to pay
 * coins and how many. The drop rule for the mob's type gives a chance, scaled by the spawner
 * multiplier for marked mobs, and a random amount. A kill with a player is capped by that player's
 * hourly limit, kept in the earned map, and the coins are then given or dropped owned by the
 * killer, announced and sounded. When a player kill is not required, a mob that dies with no
 * killer drops unowned coins outside any limit.
 */
package dev.galvotra.mobcoins.drop;

import dev.galvotra.mobcoins.config.Messages;
import dev.galvotra.mobcoins.config.PluginConfig;
import dev.galvotra.mobcoins.item.CoinItem;
import dev.galvotra.mobcoins.model.DropRule;
import dev.galvotra.mobcoins.util.SoundPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Pays out coins for the mobs players kill, by the drop rules and protections in the config.
 */
public final class CoinDropListener implements Listener {

    /**
     * 3,600,000 milliseconds.
     */
    private static final long HOUR_MILLIS = 60L * 60L * 1000L;

    private final PluginConfig config;
    private final Messages messages;
    private final CoinItem coins;
    private final SoundPlayer sounds;
    /** Marks mobs that a spawner made. */
    private final NamespacedKey spawnerKey;

    /** Coins each player earned in their current hour, which starts at their first coin. */
    private final Map<UUID, Earned> earned = new HashMap<>();

    public CoinDropListener(Plugin plugin, PluginConfig config, Messages messages, CoinItem coins, SoundPlayer sounds) {
        this.config = config;
        this.messages = messages;
        this.coins = coins;
        this.sounds = sounds;
        this.spawnerKey = new NamespacedKey(plugin, "spawner");
    }

    /**
     * With ignoreCancelled, a spawn that another listener cancelled gets no mark; MONITOR runs
     * after the other priorities have settled the outcome.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.SPAWNER) {
            // The mark sits in the entity's persistent data, so it stays with the mob across chunk
            // saves and loads until the mob dies.
            event.getEntity().getPersistentDataContainer().set(spawnerKey, PersistentDataType.BYTE, (byte) 1);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity mob = event.getEntity();
        // No coin is made before the signing key is loaded.
        if (mob instanceof Player || !coins.isReady()) {
            return;
        }
        DropRule rule = config.dropRule(mob.getType());
        Player killer = mob.getKiller();
        // && binds tighter than ||. So this stops when the type has no rule, or when there is no
        // killer and the config requires one.
        if (rule == null || killer == null && config.requirePlayerKill()) {
            return;
        }
        double chance = rule.chance();
        if (mob.getPersistentDataContainer().has(spawnerKey, PersistentDataType.BYTE)) {
            // For example, a chance of 0.5 with a multiplier of 0 gives 0, so spawner mobs never
            // pay.
            chance *= config.spawnerMultiplier();
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // nextDouble lies in [0, 1), so a chance of 1 or more always pays and 0 or less never
        // does.
        if (random.nextDouble() >= chance) {
            return;
        }
        // Inclusive range: min 1 and max 3 give nextInt(3), which is 0 to 2, so the amount is 1 to
        // 3. Min equal to max always gives min. nextInt throws for a bound of 0 or less, so max
        // must not be below min.
        int amount = rule.min() + random.nextInt(rule.max() - rule.min() + 1);
        if (killer == null) {
            // Nobody killed it, so the coins lie where it died for anyone to take.
            coins.drop(mob.getWorld(), mob.getLocation(), amount, null);
            return;
        }
        // The limit is applied before delivery, so only the capped amount is given or dropped and
        // announced.
        amount = earn(killer, amount);
        // A player already at the limit gets nothing, with no message and no sound.
        if (amount <= 0) {
            return;
        }
        if (config.deliverToInventory()) {
            coins.give(killer, amount);
        } else {
            // Owned by the killer, unlike the ownerless drop above.
            coins.drop(mob.getWorld(), mob.getLocation(), amount, killer);
        }
        switch (config.coinAnnounce()) {
            case ACTIONBAR -> messages.sendActionBar(killer, "coins.earned", Messages.of("amount", String.valueOf(amount)));
            case CHAT -> messages.send(killer, "coins.earned", Messages.of("amount", String.valueOf(amount)));
            case NONE -> { }
        }
        sounds.coin(killer);
    }

    /** Counts the coins against the player's hourly limit and returns how many of them may be paid. */
    private int earn(Player player, int amount) {
        long now = System.currentTimeMillis();
        Earned before = earned.get(player.getUniqueId());
        // The hour runs from the first coin of the window and does not slide. A new window starts
        // only once 60 minutes have passed since that first coin.
        if (before == null || now - before.since() >= HOUR_MILLIS) {
            before = new Earned(now, 0);
        }
        // With a limit of 5, 4 coins earned and 2 to pay, min(2, 1) = 1 is paid. Math.max keeps
        // the result at 0 when the limit is lower than the coins already earned, as after lowering
        // it by reload.
        int paid = Math.max(0, Math.min(amount, config.maxPerHour() - before.coins()));
        // The window's start is carried over unchanged; only the count grows.
        earned.put(player.getUniqueId(), new Earned(before.since(), before.coins() + paid));
        return paid;
    }

    private record Earned(long since, int coins) {
    }
}
