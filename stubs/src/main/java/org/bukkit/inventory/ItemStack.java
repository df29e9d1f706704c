// Stand-in for the server API (not the real one): a stack of one material with optional meta.
// Both byte forms use Java serialization.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Implements java.io.Serializable, which Bukkit's ItemStack does not; Bukkit's is
 * ConfigurationSerializable instead.
 */
public class ItemStack implements Serializable, Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta, or fresh meta; air has none. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : type.isAir() ? null : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta value) {
        meta = value == null || value.isEmpty() ? null : value.clone();
        // Always returns true here; Bukkit returns false when the meta does not suit the item's
        // material.
        return true;
    }

    /** The same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    public byte[] serializeAsBytes() {
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(buffer)) {
            out.writeObject(this);
            out.flush();
            return buffer.toByteArray();
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (ItemStack) in.readObject();
        } catch (IOException | ClassNotFoundException failure) {
            throw new IllegalArgumentException("Not an item", failure);
        }
    }
}
