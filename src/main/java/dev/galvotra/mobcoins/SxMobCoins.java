/*
 * Starts the mob-coin plugin. It reads the config and messages, detects the server platform, and
 * builds the database, repository, coin item, sounds, menus, shop service and shopkeeper service,
 * then registers their listeners and the /mobcoins command. The database then opens, yields the
 * item signing key and loads every shop in one chained future. Only when that whole chain succeeds
 * are the shops and shopkeepers restored; any failure is logged instead. On disable, scheduled
 * work is cancelled before shopkeepers shut down and the database closes, and the shop service
 * forgets each player who quits.
 */
package dev.galvotra.mobcoins;

import dev.galvotra.mobcoins.command.MobCoinsCommand;
import dev.galvotra.mobcoins.config.Messages;
import dev.galvotra.mobcoins.config.PluginConfig;
import dev.galvotra.mobcoins.database.DatabaseManager;
import dev.galvotra.mobcoins.database.ShopRepository;
import dev.galvotra.mobcoins.drop.CoinDropListener;
import dev.galvotra.mobcoins.gui.GuiListener;
import dev.galvotra.mobcoins.gui.GuiManager;
import dev.galvotra.mobcoins.item.CoinItem;
import dev.galvotra.mobcoins.npc.NpcService;
import dev.galvotra.mobcoins.platform.PlatformScheduler;
import dev.galvotra.mobcoins.platform.ServerPlatform;
import dev.galvotra.mobcoins.serialization.ItemCodec;
import dev.galvotra.mobcoins.shop.ShopService;
import dev.galvotra.mobcoins.util.SoundPlayer;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Builds the services, joins them to the server, then loads the shops from the database off the
 * server thread. Until that load has finished, commands and shopkeepers answer that the plugin is
 * not ready.
 */
public final class SxMobCoins extends JavaPlugin implements Listener {

    /**
     * Kept as fields because onDisable needs them; shops is also used by onQuit.
     */
    private PlatformScheduler scheduler;
    private DatabaseManager database;
    private ShopService shops;
    private NpcService npcs;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when the data folder has none, so an edited file is
        // never overwritten.
        saveDefaultConfig();
        PluginConfig config = new PluginConfig(getLogger());
        config.load(getConfig());
        Messages messages = new Messages(this);
        // The language comes from the config loaded just above, so messages must load after it.
        messages.load(config.language());

        ServerPlatform platform = ServerPlatform.detect();
        scheduler = new PlatformScheduler(this, platform);
        database = new DatabaseManager(getLogger());
        ShopRepository repository = new ShopRepository(database, new ItemCodec(platform), getLogger());
        CoinItem coins = new CoinItem(this, config);
        SoundPlayer sounds = new SoundPlayer(config);
        GuiManager gui = new GuiManager(scheduler, config, messages, coins, sounds);
        shops = new ShopService(this, config, messages, repository, coins, sounds);
        // GuiManager is built before ShopService, so it receives the shop service through this
        // setter once both exist.
        gui.setShops(shops);
        npcs = new NpcService(this, config, messages, shops, repository, gui);

        PluginManager plugins = Bukkit.getPluginManager();
        plugins.registerEvents(new GuiListener(), this);
        plugins.registerEvents(sounds, this);
        plugins.registerEvents(npcs, this);
        // The plugin itself listens for PlayerQuitEvent through onQuit.
        plugins.registerEvents(this, this);
        plugins.registerEvents(new CoinDropListener(this, config, messages, coins, sounds), this);
        // getCommand returns null for a name that plugin.yml does not declare, so mobcoins must be
        // declared there.
        getCommand("mobcoins").setExecutor(new MobCoinsCommand(this, config, messages, npcs));

        // The key comes before the shops, so no coin is checked before it is there.
        CompletableFuture<ShopRepository.Loaded> loading = database.start(new File(getDataFolder(), "shops.db"))
                .thenCompose(started -> database.itemSigningKey())
                .thenCompose(key -> {
                    coins.setSigningKey(key);
                    return repository.loadAll();
                });
        // The callbacks run only after start, the key and loadAll have all completed. An exception
        // at any stage goes to the failure callback, the shops stay unrestored, and the plugin
        // keeps answering that it is not ready.
        scheduler.whenDoneGlobal(loading, loaded -> {
            shops.restore(loaded);
            // Restored after the shops, so the shopkeepers are set up against loaded shop data.
            npcs.restore();
            getLogger().info("Loaded " + shops.shopCount() + " shops with " + shops.itemCount() + " items");
        }, failure -> getLogger().log(Level.SEVERE, "Could not open the shop database; the plugin is not ready", failure));
    }

    @Override
    public void onDisable() {
        // Cancelled first so no scheduled task runs while shopkeepers shut down or after the
        // database is closed.
        scheduler.cancelAll();
        npcs.shutdown();
        database.close();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Lets the shop service drop what it holds for a player who left.
        shops.forget(event.getPlayer());
    }
}
