/*
 * Keeps one shopkeeper entity for each shop whose chunk is loaded, and tags each entity with its
 * shop id in persistent data so the listeners can recognise it. The bodies map links shop ids to
 * entity UUIDs. Spawning waits until restore sets ready; after that, chunk loads spawn bodies and
 * clear out untracked copies, and chunk unloads drop map entries. The create, remove and rename
 * commands write to the repository asynchronously, then update the cache and entities on the
 * server thread once the write has finished. Right clicks are throttled per player and open either
 * the shop or the editor, while damage, transformation and burning of tagged entities are
 * cancelled.
 */
package dev.galvotra.mobcoins.npc;

import dev.galvotra.mobcoins.config.Messages;
import dev.galvotra.mobcoins.config.PluginConfig;
import dev.galvotra.mobcoins.database.ShopRepository;
import dev.galvotra.mobcoins.gui.GuiManager;
import dev.galvotra.mobcoins.model.Shop;
import dev.galvotra.mobcoins.shop.ShopService;
import dev.galvotra.mobcoins.util.Text;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Spawns and owns the shopkeeper entities. Right click a shopkeeper to trade, or to edit it when
 * you are sneaking and have the admin permission.
 */
public final class NpcService implements Listener {

  /** How far away, in blocks, a shop still counts as the nearest one. */
  private static final double NEAREST_RANGE = 6.0;

  /**
   * Smallest gap between two accepted clicks from one player; onInteract drops any click that
   * comes within 300 ms of the last accepted one.
   */
  private static final long OPEN_GAP_MILLIS = 300L;
  /**
   * 5 seconds at 20 ticks per second, which is 100 ticks of glow in highlight.
   */
  private static final long HIGHLIGHT_TICKS = 5L * 20L;

  private final JavaPlugin plugin;
  private final PluginConfig config;
  private final Messages messages;
  private final ShopService shops;
  private final ShopRepository repository;
  private final GuiManager gui;
  /**
   * dress stores the shop id under this key as a LONG, and shopIdOf reads it back.
   */
  private final NamespacedKey shopKey;

  /** Shop id to the UUID of its spawned entity. */
  private final Map<Long, UUID> bodies = new HashMap<>();

  /**
   * Player UUID to the time of that player's last accepted click, updated only when a click passes
   * the gap check.
   */
  private final Map<UUID, Long> lastOpen = new HashMap<>();
  /**
   * Stays false until restore is called, so spawnInLoadedChunks and onEntitiesLoad do nothing
   * before then.
   */
  private boolean ready;

  public NpcService(
      JavaPlugin plugin,
      PluginConfig config,
      Messages messages,
      ShopService shops,
      ShopRepository repository,
      GuiManager gui) {
    this.plugin = plugin;
    this.config = config;
    this.messages = messages;
    this.shops = shops;
    this.repository = repository;
    this.gui = gui;
    this.shopKey = new NamespacedKey(plugin, "shop");
  }

  /** Marks the service ready and spawns every shopkeeper whose chunk is already loaded. */
  public void restore() {
    // Must be set before spawning, because spawnInLoadedChunks returns early while ready is false.
    ready = true;
    spawnInLoadedChunks();
  }

  /** Despawns everything and spawns it again. */
  public void reload() {
    // Despawning first empties bodies, so ensureBody cannot skip a shop, and every body is built
    // again from the current config and names.
    despawnAll();
    spawnInLoadedChunks();
  }

  public void shutdown() {
    despawnAll();
  }

  // Spawning.

  private void spawnInLoadedChunks() {
    if (!ready) return;
    for (Shop shop : shops.shops()) {
      World world = Bukkit.getWorld(shop.worldId());
      if (world == null) continue;
      // The value is floored before the shift to get the chunk coordinate. For example, x = -0.5
      // floors to -1 and -1 >> 4 gives chunk -1, whereas casting it straight to int would give 0
      // and chunk 0.
      int chunkX = (int) Math.floor(shop.x()) >> 4;
      int chunkZ = (int) Math.floor(shop.z()) >> 4;
      // Shops in chunks that are not loaded are left to onEntitiesLoad.
      if (world.isChunkLoaded(chunkX, chunkZ)) ensureBody(shop);
    }
  }

  private void ensureBody(Shop shop) {
    // hasBody also prunes entries for dead or unloaded entities, which lets a new body spawn in
    // their place.
    if (hasBody(shop.id())) return;
    World world = Bukkit.getWorld(shop.worldId());
    if (world == null) return;
    Class<? extends Entity> kind = config.npcEntity().getEntityClass();
    // The configured entity type has no entity class, so no body is spawned.
    if (kind == null) return;
    Location at = new Location(world, shop.x(), shop.y(), shop.z(), shop.yaw(), shop.pitch());
    // The consumer runs dress before the entity enters the world, so the entity already carries
    // its tag when any listener first sees it.
    Entity body = world.spawn(at, kind, entity -> dress(entity, shop));
    bodies.put(shop.id(), body.getUniqueId());
  }

  private void dress(Entity entity, Shop shop) {
    entity.getPersistentDataContainer().set(shopKey, PersistentDataType.LONG, shop.id());
    entity.setCustomName(Text.render(shop.name()));
    entity.setCustomNameVisible(true);
    // Bodies are not saved with the chunk and are rebuilt from the shop list. Any saved copy that
    // still carries the key is removed in onEntitiesLoad.
    entity.setPersistent(false);
    entity.setInvulnerable(true);
    entity.setSilent(true);
    if (entity instanceof LivingEntity living) {
      living.setAI(false);
      living.setCollidable(false);
      living.setRemoveWhenFarAway(false);
    }
    if (entity instanceof Villager villager) {
      Villager.Profession profession = profession();
      if (profession != null) villager.setProfession(profession);
      villager.setVillagerLevel(5);
    }
  }

  private Villager.Profession profession() {
    // The config value is trimmed and lowercased. fromString gives null for a malformed key, and
    // the registry gives null for an unknown one, and in both cases the profession is left
    // unchanged.
    NamespacedKey key =
        NamespacedKey.fromString(config.npcProfession().trim().toLowerCase(Locale.ROOT));
    return key == null ? null : Registry.VILLAGER_PROFESSION.get(key);
  }

  private boolean hasBody(long id) {
    UUID bodyId = bodies.get(id);
    if (bodyId == null) return false;
    Entity entity = Bukkit.getEntity(bodyId);
    if (entity != null && entity.isValid()) return true;
    bodies.remove(id);
    return false;
  }

  private void despawn(long id) {
    // The map entry is removed even when the entity can no longer be found.
    UUID bodyId = bodies.remove(id);
    if (bodyId == null) return;
    Entity entity = Bukkit.getEntity(bodyId);
    if (entity != null) entity.remove();
  }

  private void despawnAll() {
    // Iterates over a copy because despawn removes keys from bodies, and removing them from the
    // live keySet during iteration would throw ConcurrentModificationException.
    for (Long id : List.copyOf(bodies.keySet())) despawn(id);
  }

  private Long shopIdOf(Entity entity) {
    // Returns null for any entity without the tag, and every listener uses this as its test for a
    // shopkeeper.
    return entity.getPersistentDataContainer().get(shopKey, PersistentDataType.LONG);
  }

  // Editing.

  /** Creates a shop where the admin stands and spawns its shopkeeper. */
  public void create(Player admin) {
    if (!shops.isReady()) {
      messages.send(admin, "admin.not-ready");
      return;
    }
    Location at = admin.getLocation();
    // Captures the admin's position and facing, the configured default name and the creation time
    // in milliseconds.
    Shop draft =
        new Shop(
            0,
            at.getWorld().getUID(),
            at.getX(),
            at.getY(),
            at.getZ(),
            at.getYaw(),
            at.getPitch(),
            config.npcDefaultName(),
            System.currentTimeMillis());
    // Keeps the UUID because the callback may run after the admin has left; the player is looked
    // up again then, and the message is skipped if they are offline.
    UUID adminId = admin.getUniqueId();
    repository
        .insert(draft)
        .whenComplete(
            (saved, error) ->
                onServerThread(
                    () -> {
                      Player recipient = Bukkit.getPlayer(adminId);
                      // On a failure or a null result the error is logged and reported, and
                      // nothing is cached or spawned.
                      if (error != null || saved == null) {
                        plugin.getLogger().log(Level.SEVERE, "Could not save a shop", unwrap(error));
                        if (recipient != null) messages.send(recipient, "admin.not-ready");
                        return;
                      }
                      shops.add(saved);
                      ensureBody(saved);
                      if (recipient != null) {
                        messages.send(recipient, "shop.created", Messages.of("id", String.valueOf(saved.id())));
                      }
                    }));
  }

  public void remove(CommandSender sender, Long id) {
    // An explicit id looks the shop up directly. Without one, a player gets the nearest shop
    // within range, and the console gets not-found.
    Shop target =
        id != null
            ? shops.shop(id)
            : sender instanceof Player player ? nearest(player) : null;
    if (target == null) {
      messages.send(sender, "shop.not-found");
      return;
    }
    long shopId = target.id();
    repository
        .delete(shopId)
        .whenComplete(
            (removed, error) ->
                onServerThread(
                    () -> {
                      // A false or null result also counts as a failure, and the cache and entity
                      // are left in place.
                      if (error != null || removed == null || !removed) {
                        plugin.getLogger().log(Level.SEVERE, "Could not remove a shop", unwrap(error));
                        messages.send(sender, "admin.not-ready");
                        return;
                      }
                      // The entity and the cache entry are removed only after the row has been
                      // deleted.
                      despawn(shopId);
                      shops.forget(shopId);
                      messages.send(sender, "shop.removed", Messages.of("id", String.valueOf(shopId)));
                    }));
  }

  public void rename(CommandSender sender, Long id, String name) {
    Shop target =
        id != null
            ? shops.shop(id)
            : sender instanceof Player player ? nearest(player) : null;
    if (target == null) {
      messages.send(sender, "shop.not-found");
      return;
    }
    // The trimmed name may contain tags; Text.render applies them to the entity, and
    // Text.stripTags removes them for chat.
    String wanted = name.trim();
    if (wanted.isEmpty()) {
      messages.send(sender, "generic.usage", Messages.of("usage", "/mobcoins shop rename [number] <name>"));
      return;
    }
    // Records are immutable, so a copy with only the name changed replaces the cached shop.
    Shop renamed =
        new Shop(
            target.id(),
            target.worldId(),
            target.x(),
            target.y(),
            target.z(),
            target.yaw(),
            target.pitch(),
            wanted,
            target.createdAt());
    repository
        .rename(renamed.id(), wanted)
        .whenComplete(
            (ignored, error) ->
                onServerThread(
                    () -> {
                      if (error != null) {
                        plugin.getLogger().log(Level.SEVERE, "Could not rename a shop", unwrap(error));
                        messages.send(sender, "admin.not-ready");
                        return;
                      }
                      shops.replace(renamed);
                      Entity body = bodyOf(renamed.id());
                      // Renames the body in place if it is spawned; otherwise dress uses the
                      // cached name at the next spawn.
                      if (body != null) body.setCustomName(Text.render(wanted));
                      messages.send(
                          sender,
                          "shop.renamed",
                          Messages.of("id", String.valueOf(renamed.id())),
                          Messages.of("name", Text.stripTags(wanted)));
                    }));
  }

  /** Glows the shopkeeper's body for a few seconds, for the admin. */
  public void highlight(Player admin, long shopId) {
    Entity body = bodyOf(shopId);
    if (body == null) return;
    body.setGlowing(true);
    // The callback looks the body up again, because it may have despawned during the 100 ticks.
    gui.scheduler()
        .forPlayerLater(
            admin,
            () -> {
              Entity stillThere = bodyOf(shopId);
              if (stillThere != null) stillThere.setGlowing(false);
            },
            HIGHLIGHT_TICKS);
  }

  private Entity bodyOf(long shopId) {
    UUID bodyId = bodies.get(shopId);
    if (bodyId == null) return null;
    Entity entity = Bukkit.getEntity(bodyId);
    return entity != null && entity.isValid() ? entity : null;
  }

  /** Lists every shop with its coordinates. */
  public void list(CommandSender sender) {
    List<Shop> all = shops.shops();
    if (all.isEmpty()) {
      messages.send(sender, "shop.none");
      return;
    }
    messages.send(sender, "shop.list-header");
    for (Shop shop : all) {
      // Coordinates are floored, so -0.5 shows as -1. The item count comes from shops.itemsOf.
      messages.sendPlain(
          sender,
          "shop.list-entry",
          Messages.of("id", String.valueOf(shop.id())),
          Messages.of("name", Text.stripTags(shop.name())),
          Messages.of("x", String.valueOf((int) Math.floor(shop.x()))),
          Messages.of("y", String.valueOf((int) Math.floor(shop.y()))),
          Messages.of("z", String.valueOf((int) Math.floor(shop.z()))),
          Messages.of("items", String.valueOf(shops.itemsOf(shop.id()).size())));
    }
  }

  /** The shop closest to the player within range, or null. */
  public Shop nearest(Player player) {
    Shop closest = null;
    // Compares squared distances, so a range of 6 becomes 36. For example, dx=3, dy=0, dz=4 gives
    // 25, which is in range. Because the test is <=, a later shop wins a tie.
    double best = NEAREST_RANGE * NEAREST_RANGE;
    for (Shop shop : shops.shops()) {
      if (!shop.worldId().equals(player.getWorld().getUID())) continue;
      double dx = shop.x() - player.getLocation().getX();
      double dy = shop.y() - player.getLocation().getY();
      double dz = shop.z() - player.getLocation().getZ();
      double distance = dx * dx + dy * dy + dz * dz;
      if (distance <= best) {
        best = distance;
        closest = shop;
      }
    }
    return closest;
  }

  // Listeners.

  @EventHandler(priority = EventPriority.MONITOR)
  public void onEntitiesLoad(EntitiesLoadEvent event) {
    // Chunks that load before restore are ignored here; restore spawns their bodies.
    if (!ready) return;
    for (Entity entity : event.getEntities()) {
      Long id = shopIdOf(entity);
      // A shop entity that is not the tracked body is a stale duplicate. Remove it.
      if (id != null && !entity.getUniqueId().equals(bodies.get(id))) {
        entity.remove();
      }
    }
    // After the cleanup, each shop in this chunk gets a body, unless a valid tracked body already
    // exists.
    for (Shop shop : shops.shops()) {
      int chunkX = (int) Math.floor(shop.x()) >> 4;
      int chunkZ = (int) Math.floor(shop.z()) >> 4;
      if (chunkX == event.getChunk().getX()
          && chunkZ == event.getChunk().getZ()
          && shop.worldId().equals(event.getWorld().getUID())) {
        ensureBody(shop);
      }
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onEntitiesUnload(EntitiesUnloadEvent event) {
    for (Entity entity : event.getEntities()) {
      Long id = shopIdOf(entity);
      // The two-argument remove drops the entry only if it still points at this entity, so
      // unloading an untracked copy leaves the tracked body's entry alone.
      if (id != null) bodies.remove(id, entity.getUniqueId());
    }
  }

  /**
   * Skipped when an earlier handler has already cancelled the click.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onInteract(PlayerInteractEntityEvent event) {
    Long id = shopIdOf(event.getRightClicked());
    if (id == null) return;
    // Every click on a tagged entity is cancelled before the throttle, so even clicks that are
    // then ignored never reach the entity's own interaction.
    event.setCancelled(true);
    Player player = event.getPlayer();
    // Ignore clicks that come too soon after the last one.
    long now = System.currentTimeMillis();
    Long last = lastOpen.get(player.getUniqueId());
    // For example, clicks at 1000 and 1250 ms: the second is 250 ms after the first, below 300, so
    // it is dropped and last stays 1000. A click at 1300 ms is accepted.
    if (last != null && now - last < OPEN_GAP_MILLIS) return;
    lastOpen.put(player.getUniqueId(), now);

    Shop shop = shops.shop(id);
    // A tagged entity whose shop is no longer cached just swallows the click.
    if (shop == null) return;
    if (!shops.isReady()) {
      messages.send(player, "admin.not-ready");
      return;
    }
    if (player.isSneaking() && player.hasPermission("sxmobcoins.admin")) {
      highlight(player, shop.id());
      gui.openEditor(player, shop);
    } else {
      gui.openShop(player, shop);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onDamage(EntityDamageEvent event) {
    // The damage, transform and combust handlers cancel the event for any tagged entity, whatever
    // its cancel state at HIGHEST.
    if (shopIdOf(event.getEntity()) != null) event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onTransform(EntityTransformEvent event) {
    if (shopIdOf(event.getEntity()) != null) event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onCombust(EntityCombustEvent event) {
    if (shopIdOf(event.getEntity()) != null) event.setCancelled(true);
  }

  private void onServerThread(Runnable action) {
    // Runs inline when already on the main thread; otherwise it queues a task for the server
    // thread, where the entity and player calls are made.
    if (Bukkit.isPrimaryThread()) action.run();
    else Bukkit.getScheduler().runTask(plugin, action);
  }

  private static Throwable unwrap(Throwable error) {
    Throwable cause = error;
    // Unwraps nested CompletionExceptions down to the real cause for the log. A null error stays
    // null.
    while (cause instanceof CompletionException && cause.getCause() != null) {
      cause = cause.getCause();
    }
    return cause;
  }
}
