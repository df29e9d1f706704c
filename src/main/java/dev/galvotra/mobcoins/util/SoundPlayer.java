package dev.galvotra.mobcoins.util;

import dev.galvotra.mobcoins.config.PluginConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

// Plays config-driven shop sounds. A sound the config leaves unset (null) plays nothing.
// The error sound has a small cooldown per player.
public final class SoundPlayer implements Listener {

    /**
     * Window in milliseconds after an error sound during which further error sounds for the same
     * player are dropped.
     */
    private static final long ERROR_GAP_MILLIS = 500L;

    private final PluginConfig config;
    /**
     * Keyed by player UUID; an entry lives from the first error sound until that player quits.
     */
    private final Map<UUID, Long> lastError = new HashMap<>();

    public SoundPlayer(PluginConfig config)
    {
        this.config = config;
    }

    public void open(Player player) { play(player, config.soundOpen()); }

    public void purchase(Player player) { play(player, config.soundPurchase()); }

    public void coin(Player player) { play(player, config.soundCoin()); }

    /** Error sound, rate-limited so a mis-click can't spam it. */
    public void error(Player player) {
        long now = System.currentTimeMillis();
        Long last = lastError.get(player.getUniqueId());
        // Suppressed calls leave the stored time unchanged, so the window counts from the last
        // sound actually played.
        if (last != null && now - last < ERROR_GAP_MILLIS) return;
        lastError.put(player.getUniqueId(), now);
        play(player, config.soundError());
    }

    private static void play(Player player, Sound sound) {
        // Null means the config leaves the sound unset; offline players are skipped.
        if (sound != null && player.isOnline()) {
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the cooldown entry so the map does not keep one per player who ever left.
        lastError.remove(event.getPlayer().getUniqueId());
    }
}
