package dev.galvotra.mobcoins.platform;

import org.bukkit.inventory.ItemStack;

/**
 * What the running server offers, found out once at start.
 */
public final class ServerPlatform {

    private final boolean regionised;
    private final boolean nativeItemBytes;

    private ServerPlatform(boolean regionised, boolean nativeItemBytes) {
        this.regionised = regionised;
        this.nativeItemBytes = nativeItemBytes;
    }

    /**
     * Both probes use reflection, so the plugin loads on servers that lack either feature.
     */
    public static ServerPlatform detect() {
        boolean regionised;
        try {
            // Only regionised forks carry this class.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            regionised = true;
        } catch (ClassNotFoundException absent) {
            regionised = false;
        }
        boolean nativeItemBytes;
        try {
            // getMethod finds public methods only and throws when the method is absent.
            ItemStack.class.getMethod("serializeAsBytes");
            nativeItemBytes = true;
        } catch (NoSuchMethodException absent) {
            nativeItemBytes = false;
        }
        return new ServerPlatform(regionised, nativeItemBytes);
    }

    /** True on a regionised fork, where work is scheduled per region. */
    public boolean isRegionised() {
        return regionised;
    }

    /** True when ItemStack has the native serializeAsBytes. */
    public boolean hasNativeItemBytes() {
        return nativeItemBytes;
    }
}
