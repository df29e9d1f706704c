// Stand-in for the server API (not the real one): a namespace:key pair.
package org.bukkit;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Serializable {

    private final String namespace;
    private final String key;

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        // No validity check is made here, while Bukkit's constructor throws
        // IllegalArgumentException for an invalid lowered key.
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** Parses {@code namespace:key} or a bare key in the minecraft namespace; null when malformed. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String key = text.substring(colon + 1);
        // A leading colon gives null here, as with ":stone", while Bukkit reads that as
        // minecraft:stone.
        if (namespace.isEmpty() || key.isEmpty()
                || !namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
