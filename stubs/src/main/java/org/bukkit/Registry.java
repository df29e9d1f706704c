// Stand-in for the server API (not the real one): the registries the plugin looks things up in.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;

/**
 * Registry is an interface in Bukkit, while here it is a final class whose two maps are filled
 * once from each enum.
 */
public final class Registry<T> implements Iterable<T> {

    public static final Registry<Material> MATERIAL = new Registry<>(Material.values(), Registry::keyOf);
    public static final Registry<EntityType> ENTITY_TYPE = new Registry<>(EntityType.values(), Registry::keyOf);
    public static final Registry<Sound> SOUNDS = new Registry<>(Sound.values(), sound -> sound.key);
    public static final Registry<Villager.Profession> VILLAGER_PROFESSION =
            new Registry<>(Villager.Profession.values(), Registry::keyOf);

    private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();
    private final Map<T, NamespacedKey> keys = new LinkedHashMap<>();

    private Registry(T[] values, Function<T, String> key) {
        for (T value : values) {
            NamespacedKey namespaced = NamespacedKey.minecraft(key.apply(value));
            entries.put(namespaced, value);
            keys.put(value, namespaced);
        }
    }

    private static String keyOf(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    public T get(NamespacedKey key) {
        return entries.get(key);
    }

    public NamespacedKey getKey(T value) {
        return keys.get(value);
    }

    @Override
    public Iterator<T> iterator() {
        return entries.values().iterator();
    }
}
