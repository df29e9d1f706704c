/*
 * Reads the plugin's main configuration into typed fields, checking each value and, when one is
 * invalid, logging a warning and keeping a fallback instead of failing. load reassigns every field
 * in a fixed order: general, coin, drops through loadDrops, protection through loadProtection,
 * npc, shop and sounds. Names of materials, entity types and sounds are resolved through the
 * Bukkit registries by namespaced key. The field initialisers hold only until the first load.
 * dropRule combines the ignored set, the per-mob map and the default rule at lookup time.
 */
package dev.galvotra.mobcoins.config;

import dev.galvotra.mobcoins.model.DropRule;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public final class PluginConfig {

    /**
     * Chest inventories hold rows of nine slots, so these bounds allow three to six rows.
     */
    private static final int MIN_SHOP_SIZE = 27;
    private static final int MAX_SHOP_SIZE = 54;

    /** How drop announcements reach the player. */
    public enum Announce { ACTIONBAR, CHAT, NONE }

    private final Logger logger;

    private String language = "en";

    private Material coinMaterial = Material.SUNFLOWER;
    private String coinName = "Mob Coin";
    private List<String> coinLore = List.of();
    private Announce coinAnnounce = Announce.ACTIONBAR;

    private DropRule defaultRule = new DropRule(0.2D, 1, 1);
    /**
     * Final and cleared then refilled on each load, so a mob removed from the config loses its
     * rule.
     */
    private final Map<EntityType, DropRule> rules = new EnumMap<>(EntityType.class);
    private Set<EntityType> ignored = Set.of();

    private boolean requirePlayerKill = true;
    /**
     * Kept within 0 to 1 by loadProtection.
     */
    private double spawnerMultiplier = 0.0D;
    private int maxPerHour = 250;
    private boolean deliverToInventory = true;

    private EntityType npcEntity = EntityType.VILLAGER;
    private String npcProfession = "librarian";
    private String npcDefaultName = "Coin Shop";

    private String shopTitle = "Coin Shop";
    private int shopSize = MAX_SHOP_SIZE;
    private Material shopFiller = Material.GRAY_STAINED_GLASS_PANE;
    private List<String> shopItemLore = List.of();

    /** {@code null} means silent. */
    private Sound soundOpen;
    private Sound soundPurchase;
    private Sound soundError;
    private Sound soundCoin;

    public PluginConfig(Logger logger) {
        this.logger = logger;
    }

    /**
     * Reads and validates the whole configuration. Invalid values fall back to a default with
     * a warning instead of failing the load.
     */
    public void load(FileConfiguration config) {
        // Passed on as written; Messages normalises it and falls back to English when it is
        // unknown.
        language = config.getString("general.language", "en");

        // An absent or blank key returns the fallback without a warning.
        coinMaterial = material(config.getString("coin.material"), Material.SUNFLOWER, "coin.material");
        // These defaults carry MiniMessage tags, unlike the field initialisers, so an absent key
        // yields "<gold>Mob Coin" after load.
        coinName = config.getString("coin.name", "<gold>Mob Coin");
        coinLore = List.copyOf(config.getStringList("coin.lore"));
        coinAnnounce = announce(config.getString("coin.announce", "ACTIONBAR"));

        loadDrops(config);
        loadProtection(config);

        npcEntity = livingEntity(config.getString("npc.entity"), EntityType.VILLAGER, "npc.entity");
        npcProfession = config.getString("npc.profession", "librarian");
        npcDefaultName = config.getString("npc.default-name", "<gold>Coin Shop");

        shopTitle = config.getString("shop.title", "<dark_gray>Coin Shop");
        shopSize = shopSize(config.getInt("shop.size", MAX_SHOP_SIZE));
        shopFiller = material(config.getString("shop.filler"), Material.GRAY_STAINED_GLASS_PANE, "shop.filler");
        shopItemLore = List.copyOf(config.getStringList("shop.item-lore"));

        soundOpen = sound(config.getString("sounds.open"), "sounds.open");
        soundPurchase = sound(config.getString("sounds.purchase"), "sounds.purchase");
        soundError = sound(config.getString("sounds.error"), "sounds.error");
        soundCoin = sound(config.getString("sounds.coin"), "sounds.coin");
    }

    private void loadDrops(FileConfiguration config) {
        // The default section may be missing; the non-null fallback is then returned silently.
        defaultRule = rule(config.getConfigurationSection("drops.default"), new DropRule(0.2D, 1, 1), "drops.default");

        rules.clear();
        ConfigurationSection mobs = config.getConfigurationSection("drops.mobs");
        if (mobs != null) {
            // Only direct children, i.e. mob names; an unknown name, or a name with a plain value
            // rather than a section, is warned about and skipped.
            for (String name : mobs.getKeys(false)) {
                EntityType type = entityType(name, "drops.mobs." + name);
                if (type == null) {
                    continue;
                }
                DropRule own = rule(mobs.getConfigurationSection(name), null, "drops.mobs." + name);
                if (own != null) {
                    rules.put(type, own);
                }
            }
        }

        // Unknown names are warned about and dropped; duplicates collapse in the set.
        Set<EntityType> ignoredMobs = new HashSet<>();
        for (String name : config.getStringList("drops.ignored")) {
            EntityType type = entityType(name, "drops.ignored");
            if (type != null) {
                ignoredMobs.add(type);
            }
        }
        ignored = Set.copyOf(ignoredMobs);
    }

    private void loadProtection(FileConfiguration config) {
        requirePlayerKill = config.getBoolean("protection.require-player-kill", true);

        double multiplier = config.getDouble("protection.spawner-multiplier", 0.0D);
        // An out-of-range value such as 1.5 is reset to 0, not clamped to 1.
        if (multiplier < 0.0D || multiplier > 1.0D) {
            logger.warning("protection.spawner-multiplier must be between 0 and 1; using 0");
            multiplier = 0.0D;
        }
        spawnerMultiplier = multiplier;

        maxPerHour = config.getInt("protection.max-per-hour", 250);

        // Only "GROUND" in any case selects ground delivery; any other value means inventory, and
        // one other than INVENTORY also logs a warning, e.g. "chest" gives inventory with a
        // warning.
        String delivery = String.valueOf(config.getString("protection.delivery", "INVENTORY")).trim();
        deliverToInventory = !"GROUND".equalsIgnoreCase(delivery);
        if (deliverToInventory && !"INVENTORY".equalsIgnoreCase(delivery)) {
            logger.warning("protection.delivery must be INVENTORY or GROUND; using INVENTORY");
        }
    }

    private Announce announce(String name) {
        // A blank value is silently ACTIONBAR; "chat" is uppercased to CHAT before matching.
        String value = name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
        if (value.isEmpty()) {
            return Announce.ACTIONBAR;
        }
        try {
            return Announce.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            logger.warning("coin.announce must be ACTIONBAR, CHAT or NONE; using ACTIONBAR");
            return Announce.ACTIONBAR;
        }
    }

    /**
     * A missing section returns the fallback, warning only when there is none; for per-mob rules
     * that null makes loadDrops skip the mob.
     */
    private DropRule rule(ConfigurationSection section, DropRule fallback, String path) {
        if (section == null) {
            if (fallback == null) {
                logger.warning("Ignoring " + path + ": it has no settings under it");
            }
            return fallback;
        }

        double chance = section.getDouble("chance", 0.2D);
        int min = section.getInt("min", 1);
        // The max default follows min: min 3 gives max 3, while min 0 gives max 1.
        int max = section.getInt("max", Math.max(min, 1));

        // A bad chance resets to 0.2, a negative min rises to 0 without a warning, and a max below
        // min is raised: min 5 with max 2 becomes 5 to 5.
        if (chance < 0.0D || chance > 1.0D) {
            logger.warning(path + ".chance must be between 0 and 1; using 0.2");
            chance = 0.2D;
        }
        if (min < 0) {
            min = 0;
        }
        if (max < min) {
            logger.warning(path + ".max is lower than min; using min for both");
            max = min;
        }
        return new DropRule(chance, min, max);
    }

    private EntityType entityType(String name, String path) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // Lowercasing lets "ZOMBIE" resolve as minecraft:zombie; text that is not a valid key
        // yields a null key and so the warning below.
        NamespacedKey key = NamespacedKey.fromString(name.trim().toLowerCase(Locale.ROOT));
        EntityType type = key == null ? null : Registry.ENTITY_TYPE.get(key);
        if (type == null) {
            logger.warning("Unknown mob type at " + path + ": " + name);
        }
        return type;
    }

    private EntityType livingEntity(String name, EntityType fallback, String path) {
        EntityType type = entityType(name, path);
        if (type == null) {
            return fallback;
        }
        // The entity class may be null for some types, and a type whose class is not a
        // LivingEntity is rejected, so the shop keeper is always a living mob.
        Class<?> clazz = type.getEntityClass();
        if (clazz == null || !LivingEntity.class.isAssignableFrom(clazz)) {
            logger.warning(path + " must be a living entity; using " + fallback);
            return fallback;
        }
        return type;
    }

    private Material material(String name, Material fallback, String path) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        NamespacedKey key = NamespacedKey.fromString(name.trim().toLowerCase(Locale.ROOT));
        Material material = key == null ? null : Registry.MATERIAL.get(key);
        // isItem rejects materials that cannot exist as an item stack, since these are used for
        // coin and filler items.
        if (material == null || !material.isItem()) {
            logger.warning("Unknown or unusable item at " + path + ": " + name + "; using " + fallback);
            return fallback;
        }
        return material;
    }

    private int shopSize(int size) {
        // Only 27, 36, 45 and 54 pass; 30 fails the modulo check and 63 the upper bound, and both
        // give 54.
        if (size % 9 == 0 && size >= MIN_SHOP_SIZE && size <= MAX_SHOP_SIZE) {
            return size;
        }
        logger.warning("shop.size must be 27, 36, 45 or 54; using " + MAX_SHOP_SIZE);
        return MAX_SHOP_SIZE;
    }

    /**
     * Resolves a sound by namespaced key ({@code minecraft:entity.player.levelup}) or by its
     * enum-style name ({@code ENTITY_PLAYER_LEVELUP}). An empty value is silent and logs
     * nothing.
     */
    private Sound sound(String name, String path) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String value = name.trim();

        // First tries the value as a key, so "entity.player.levelup" resolves as
        // minecraft:entity.player.levelup.
        NamespacedKey key = NamespacedKey.fromString(value.toLowerCase(Locale.ROOT));
        if (key != null) {
            Sound sound = Registry.SOUNDS.get(key);
            if (sound != null) {
                return sound;
            }
        }

        // Otherwise compares against each registered sound's key path with dots replaced by
        // underscores, so "entity_player_levelup" matches entity.player.levelup.
        String enumName = value.toUpperCase(Locale.ROOT);
        for (Sound sound : Registry.SOUNDS) {
            NamespacedKey soundKey = Registry.SOUNDS.getKey(sound);
            if (soundKey != null && soundKey.getKey().toUpperCase(Locale.ROOT).replace('.', '_').equals(enumName)) {
                return sound;
            }
        }

        logger.warning("Unknown sound at " + path + ": " + name + "; that sound stays silent");
        return null;
    }

    public String language() {
        return language;
    }

    public Material coinMaterial() {
        return coinMaterial;
    }

    public String coinName() {
        return coinName;
    }

    public List<String> coinLore() {
        return coinLore;
    }

    public Announce coinAnnounce() {
        return coinAnnounce;
    }

    /**
     * The rule for a mob, or {@code null} when it must drop nothing. An entity without its own
     * rule uses the default rule; ignoring always wins over a per-mob rule.
     */
    public DropRule dropRule(EntityType type) {
        // Checked before the per-mob map, so a mob both ignored and given its own rule drops
        // nothing.
        if (ignored.contains(type)) {
            return null;
        }
        DropRule own = rules.get(type);
        return own != null ? own : defaultRule;
    }

    public boolean requirePlayerKill() {
        return requirePlayerKill;
    }

    public double spawnerMultiplier() {
        return spawnerMultiplier;
    }

    public int maxPerHour() {
        return maxPerHour;
    }

    public boolean deliverToInventory() {
        return deliverToInventory;
    }

    public EntityType npcEntity() {
        return npcEntity;
    }

    public String npcProfession() {
        return npcProfession;
    }

    public String npcDefaultName() {
        return npcDefaultName;
    }

    public String shopTitle() {
        return shopTitle;
    }

    public int shopSize() {
        return shopSize;
    }

    public Material shopFiller() {
        return shopFiller;
    }

    public List<String> shopItemLore() {
        // A fresh mutable copy on each call, so callers can alter the lore for one item without
        // changing the configured lines; coinLore instead returns the stored list.
        return new ArrayList<>(shopItemLore);
    }

    public Sound soundOpen() {
        return soundOpen;
    }

    public Sound soundPurchase() {
        return soundPurchase;
    }

    public Sound soundError() {
        return soundError;
    }

    public Sound soundCoin() {
        return soundCoin;
    }
}
