// Stand-in for the server API (not the real one): a handful of materials, not the whole game.
package org.bukkit;

public enum Material {
    AIR(0, false),
    WATER(0, false),
    STONE(64, true),
    DIRT(64, true),
    SUNFLOWER(64, true),
    GRAY_STAINED_GLASS_PANE(64, true),
    BLACK_STAINED_GLASS_PANE(64, true),
    DIAMOND(64, true),
    EMERALD(64, true),
    GOLD_INGOT(64, true),
    GOLD_NUGGET(64, true),
    IRON_INGOT(64, true),
    BREAD(64, true),
    GOLDEN_APPLE(64, true),
    EXPERIENCE_BOTTLE(64, true),
    ENDER_PEARL(16, true),
    NAME_TAG(64, true),
    DIAMOND_SWORD(1, true),
    DIAMOND_PICKAXE(1, true);

    private final int maxStackSize;
    private final boolean item;

    Material(int maxStackSize, boolean item) {
        this.maxStackSize = maxStackSize;
        this.item = item;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR;
    }
}
