/*
 * Holds the services every menu needs and opens the two shop menus. Menus reach the scheduler,
 * config, messages, coin item, sounds and shop service through these accessors rather than taking
 * each one themselves. The shop service is not a constructor argument, so setShops must run before
 * any menu calls shops().
 */
package dev.galvotra.mobcoins.gui;

import dev.galvotra.mobcoins.config.Messages;
import dev.galvotra.mobcoins.config.PluginConfig;
import dev.galvotra.mobcoins.item.CoinItem;
import dev.galvotra.mobcoins.model.Shop;
import dev.galvotra.mobcoins.platform.PlatformScheduler;
import dev.galvotra.mobcoins.shop.ShopService;
import dev.galvotra.mobcoins.util.SoundPlayer;
import dev.galvotra.mobcoins.util.Text;

import org.bukkit.entity.Player;

/**
 * Everything the menus share, and opening them. Shared state lives here so no
 * menu has to reach for the plugin to get it.
 */
public final class GuiManager {

    private final PlatformScheduler scheduler;
    private final PluginConfig config;
    private final Messages messages;
    private final CoinItem coins;
    private final SoundPlayer sounds;

    /**
     * Not final, because setShops assigns it after construction. shops() returns null until that
     * happens.
     */
    private ShopService shops;

    public GuiManager(PlatformScheduler scheduler, PluginConfig config, Messages messages,
                      CoinItem coins, SoundPlayer sounds) {
        this.scheduler = scheduler;
        this.config = config;
        this.messages = messages;
        this.coins = coins;
        this.sounds = sounds;
    }

    /**
     * Wired after construction.
     */
    public void setShops(ShopService shops) {
        this.shops = shops;
    }

    public PlatformScheduler scheduler() {
        return scheduler;
    }

    public PluginConfig config() {
        return config;
    }

    public Messages messages() {
        return messages;
    }

    public CoinItem coins() {
        return coins;
    }

    public SoundPlayer sounds() {
        return sounds;
    }

    public ShopService shops() {
        return shops;
    }

    /**
     * Opens a shop for browsing.
     */
    public void openShop(Player viewer, Shop shop) {
        // Browsing plays the same open sound as editing but sends no messages.
        new ShopMenu(this, viewer, shop).open();
        sounds.open(viewer);
    }

    /**
     * Opens a shop for editing.
     */
    public void openEditor(Player viewer, Shop shop) {
        new ShopEditorMenu(this, viewer, shop).open();
        sounds.open(viewer);
        // Coordinates are floored to whole blocks rather than cast directly. For example, x = -3.4
        // shows as -4, where a plain int cast would give -3.
        messages.send(viewer, "editor.editing",
                Messages.of("id", String.valueOf(shop.id())),
                Messages.of("name", Text.stripTags(shop.name())),
                Messages.of("x", String.valueOf((int) Math.floor(shop.x()))),
                Messages.of("y", String.valueOf((int) Math.floor(shop.y()))),
                Messages.of("z", String.valueOf((int) Math.floor(shop.z()))));
        messages.send(viewer, "editor.opened");
    }
}
