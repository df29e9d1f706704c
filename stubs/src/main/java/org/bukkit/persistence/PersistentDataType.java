// Stand-in for the server API (not the real one): the types persistent data is stored as.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = () -> String.class;
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    PersistentDataType<Long, Long> LONG = () -> Long.class;

    /**
     * Only the complex type here, unlike Bukkit, which also has a primitive type and conversion.
     */
    Class<C> getComplexType();
}
