// Stand-in for the server API (not the real one): an item's name, lore and persistent data.
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * A class holding only a name, lore and persistent data, where Bukkit's ItemMeta is an interface
 * whose implementations also keep enchantments, item flags and more.
 */
public class ItemMeta implements Serializable, Cloneable {

    private String displayName;
    private List<String> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lines) {
        lore = lines == null ? null : new ArrayList<>(lines);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** No name, no lore, no data. */
    public boolean isEmpty() {
        return displayName == null && !hasLore() && data.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = getLore();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta that && Objects.equals(displayName, that.displayName)
                && hasLore() == that.hasLore() && (!hasLore() || lore.equals(that.lore)) && data.equals(that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, data);
    }
}
