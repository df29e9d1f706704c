package dev.galvotra.mobcoins.item;

import dev.galvotra.mobcoins.config.PluginConfig;
import dev.galvotra.mobcoins.util.Text;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Creates, identifies and moves the physical mob-coin items.
 *
 * <p>A coin is an ordinary item of a configured material carrying two persistent-data tags:
 *
 * <ul>
 *   <li>a fixed {@link #MARKER} ("this item claims to be a mob-coin"), and
 *   <li>a {@code signature} — an HMAC of that marker computed with the plugin's secret key.
 * </ul>
 *
 * <p>The marker alone can be hand-crafted by anyone; recomputing the HMAC requires the key.
 * {@link #isCoin} therefore requires a <em>redeemable</em> coin (marker + valid signature), while
 * {@link #claimsToBeCoin} merely recognises the marker.
 *
 * <p>Creation and verification are refused until {@link #setSigningKey(byte[])} delivers the key;
 * see {@link #isReady()}.
 */
public final class CoinItem {

  /** The value a genuine coin stores under its marker key. Changing this invalidates every coin. */
  private static final String MARKER = "sxmobcoins";

  /**
   * The same algorithm name is used for both the Mac and its key spec.
   */
  private static final String HMAC = "HmacSHA256";

  private final PluginConfig config;
  private final NamespacedKey markerKey;
  private final NamespacedKey signatureKey;

  /** Volatile so that every thread sees the key once it has been set. */
  private volatile byte[] signingKey;

  public CoinItem(Plugin plugin, PluginConfig config) {
    this.config = config;
    this.markerKey = new NamespacedKey(plugin, "coin");
    this.signatureKey = new NamespacedKey(plugin, "signature");
  }

  /**
   * Installs the key coins are signed with. Until then {@link #isReady()} is {@code false} and
   * coins can neither be created nor verified.
   */
  public void setSigningKey(byte[] key) {
    // Copied so that later changes to the caller's array cannot alter the key.
    this.signingKey = key.clone();
  }

  /** Whether the signing key is present. */
  public boolean isReady() {
    return signingKey != null;
  }

  /** Builds a coin stack of {@code amount} (clamped to the material's max stack size). */
  public ItemStack create(int amount) {
    // Never builds an empty stack: 0 or less gives one coin, and 100 with a max of 64 gives 64.
    int size = Math.max(1, Math.min(amount, config.coinMaterial().getMaxStackSize()));
    ItemStack stack = new ItemStack(config.coinMaterial(), size);
    // Signed before the meta is touched, so this throws while the key is missing, even for an item
    // without meta.
    String signature = sign();

    ItemMeta meta = stack.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(Text.renderItemText(config.coinName()));
      List<String> lore = new ArrayList<>();
      for (String line : config.coinLore()) {
        lore.add(Text.renderItemText(line));
      }
      // Lore is only set when configured, so an empty config leaves no empty lore list.
      if (!lore.isEmpty()) {
        meta.setLore(lore);
      }
      PersistentDataContainer pdc = meta.getPersistentDataContainer();
      pdc.set(markerKey, PersistentDataType.STRING, MARKER);
      pdc.set(signatureKey, PersistentDataType.STRING, signature);
      stack.setItemMeta(meta);
    }
    return stack;
  }

  /** Splits a total amount into a minimal list of max-stack coin stacks. */
  public List<ItemStack> createStacks(int amount) {
    List<ItemStack> stacks = new ArrayList<>();
    // A total of 0 or less yields an empty list.
    int remaining = Math.max(0, amount);
    int maxStack = config.coinMaterial().getMaxStackSize();
    // For example 150 with a max stack of 64 gives stacks of 64, 64 and 22.
    while (remaining > 0) {
      int part = Math.min(remaining, maxStack);
      stacks.add(create(part));
      remaining -= part;
    }
    return stacks;
  }

  /**
   * Whether {@code item} is a <em>genuine</em> coin: it carries the marker and its signature
   * verifies against this server's key. It also fails while the key is not yet loaded.
   */
  public boolean isCoin(ItemStack item) {
    PersistentDataContainer pdc = dataOf(item);
    if (pdc == null || !MARKER.equals(pdc.get(markerKey, PersistentDataType.STRING))) {
      return false;
    }
    String signature = pdc.get(signatureKey, PersistentDataType.STRING);
    // A missing key returns false here instead of letting sign() throw.
    if (signature == null || signingKey == null) {
      return false;
    }
    // Constant-time comparison of the signatures.
    return MessageDigest.isEqual(
        sign().getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Whether {@code item} carries the coin marker at all — genuine or counterfeit. {@link #isCoin}
   * is the check that verifies the signature.
   */
  public boolean claimsToBeCoin(ItemStack item) {
    PersistentDataContainer pdc = dataOf(item);
    return pdc != null && pdc.has(markerKey, PersistentDataType.STRING);
  }

  /** Total number of coins in a player's inventory (every stack contributes its amount). */
  public int count(Player player) {
    int total = 0;
    // Storage contents are the main inventory slots; armour and off-hand coins are not counted.
    for (ItemStack item : player.getInventory().getStorageContents()) {
      if (isCoin(item)) {
        total += item.getAmount();
      }
    }
    return total;
  }

  /**
   * Removes exactly {@code amount} coins from a player's inventory, across stacks.
   *
   * @return {@code true} when the full amount was removed, {@code false} when they did not hold
   *     enough (in which case nothing is removed).
   */
  public boolean take(Player player, int amount) {
    if (amount <= 0) {
      return true;
    }
    // Counting first keeps the rule that a short balance removes nothing at all.
    if (count(player) < amount) {
      return false;
    }
    Inventory inv = player.getInventory();
    int remaining = amount;
    ItemStack[] contents = inv.getStorageContents();
    for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
      ItemStack stack = contents[slot];
      if (!isCoin(stack)) {
        continue;
      }
      int take = Math.min(remaining, stack.getAmount());
      remaining -= take;
      if (stack.getAmount() == take) {
        // A fully used stack clears the slot rather than being left at amount zero.
        inv.setItem(slot, null);
      } else {
        stack.setAmount(stack.getAmount() - take);
        // Written back through setItem so the change reaches the inventory whether or not the
        // array holds copies.
        inv.setItem(slot, stack);
      }
    }
    return remaining == 0;
  }

  /** Gives a player coins, dropping any overflow at their feet. */
  public void give(Player player, int amount) {
    List<ItemStack> stacks = createStacks(amount);
    if (stacks.isEmpty()) {
      return;
    }
    Map<Integer, ItemStack> overflow =
        player.getInventory().addItem(stacks.toArray(new ItemStack[0]));
    dropAll(player.getWorld(), player.getLocation(), overflow.values(), player);
  }

  /** Drops a coin stack set at a location. */
  public void drop(World world, Location at, int amount, Player owner) {
    dropAll(world, at, createStacks(amount), owner);
  }

  private void dropAll(World world, Location at, Collection<ItemStack> stacks, Player owner) {
    for (ItemStack stack : stacks) {
      Item drop = world.dropItemNaturally(at, stack);
      if (owner != null) {
        // With an owner set, only that player can pick the drop up; a null owner leaves it open to
        // anyone.
        drop.setOwner(owner.getUniqueId());
      }
    }
  }

  /** The item's persistent data container, or {@code null} when it has no meta / is empty. */
  private static PersistentDataContainer dataOf(ItemStack item) {
    // Checking hasItemMeta first avoids creating fresh meta just to read it.
    if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
      return null;
    }
    return item.getItemMeta().getPersistentDataContainer();
  }

  /**
   * @throws IllegalStateException when called before the key has been loaded.
   */
  private String sign() {
    // Read once, so the null check and the key used come from the same value.
    byte[] key = signingKey;
    if (key == null) {
      throw new IllegalStateException("The coin signing key has not been loaded yet");
    }
    try {
      Mac mac = Mac.getInstance(HMAC);
      mac.init(new SecretKeySpec(key, HMAC));
      byte[] digest = mac.doFinal(MARKER.getBytes(StandardCharsets.UTF_8));
      // A 32-byte digest encodes to 43 characters without padding; changing this encoding
      // invalidates every coin.
      return Base64.getEncoder().withoutPadding().encodeToString(digest);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("HmacSHA256 is not available on this Java runtime", e);
    }
  }
}
