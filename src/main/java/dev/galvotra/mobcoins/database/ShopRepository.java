/*
 * Maps the shops and shop_items tables to Shop and ShopItem values and back. Each public method
 * wraps its SQL in one work item passed to DatabaseManager.submit, so it runs on the database
 * thread in submission order. The caller gets a future that completes with the result, or
 * exceptionally with the failure. Items are stored as bytes through ItemCodec: putItem encodes
 * them on the calling thread and loadAll decodes them on the database thread.
 */
package dev.galvotra.mobcoins.database;

import dev.galvotra.mobcoins.model.Shop;
import dev.galvotra.mobcoins.model.ShopItem;
import dev.galvotra.mobcoins.serialization.ItemCodec;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;

/**
 * Every shop concern the plugin reads from disk, in one place: the statement and
 * its mapping live side by side.
 */
public final class ShopRepository {

    private final DatabaseManager database;
    private final ItemCodec codec;
    private final Logger logger;

    public ShopRepository(DatabaseManager database, ItemCodec codec, Logger logger) {
        this.database = database;
        this.codec = codec;
        this.logger = logger;
    }

    /**
     * Reads every shop and every shop item in a single database task.
     */
    public CompletableFuture<Loaded> loadAll() {
        // Both reads run inside one work item, so no other work submitted to the database can land
        // between them.
        return database.submit(connection -> {
            List<Shop> shops = new ArrayList<>();
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT id, world_uuid, x, y, z, yaw, pitch, name, created_at FROM shops");
                 ResultSet row = select.executeQuery()) {
                // Any IllegalArgumentException while building a row, such as a world id
                // UUID.fromString rejects, drops only that shop. An SQLException is not caught
                // here and fails the whole load.
                while (row.next()) {
                    try {
                        shops.add(new Shop(
                                row.getLong("id"),
                                UUID.fromString(row.getString("world_uuid")),
                                row.getDouble("x"),
                                row.getDouble("y"),
                                row.getDouble("z"),
                                row.getFloat("yaw"),
                                row.getFloat("pitch"),
                                row.getString("name"),
                                row.getLong("created_at")
                        ));
                    } catch (IllegalArgumentException badUuid) {
                        // A damaged world id must not take every other shop down with it.
                        logger.warning("Skipping shop " + row.getLong("id") + ": its world id is unreadable");
                    }
                }
            }

            // Items are not checked against the shops read above, so this list can hold items
            // whose shop was skipped.
            List<ShopItem> items = new ArrayList<>();
            // Ordered by slot rather than by creation order.
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT id, shop_id, slot, item, price FROM shop_items ORDER BY slot");
                 ResultSet row = select.executeQuery()) {
                while (row.next()) {
                    // The id is read before decoding so that the warning can name the row even
                    // when decoding throws.
                    long id = row.getLong("id");
                    try {
                        // Any RuntimeException from decoding or from building the ShopItem drops
                        // just that one item.
                        ItemStack item = codec.deserialize(row.getBytes("item"));
                        items.add(new ShopItem(id, row.getLong("shop_id"), row.getInt("slot"),
                                item, row.getInt("price")));
                    } catch (RuntimeException unreadable) {
                        // Skipped, not deleted: the row stays untouched in the database.
                        logger.log(Level.WARNING, "Skipping shop item " + id
                                + ": it cannot be read on this server. It stays in the database, so it will come"
                                + " back if the server it was created on is used again.", unreadable);
                    }
                }
            }
            return new Loaded(shops, items);
        });
    }

    /**
     * Inserts a shop from a draft whose id is not written. The returned Shop carries the generated
     * key together with the draft's other fields.
     */
    public CompletableFuture<Shop> insert(Shop draft) {
        return database.submit(connection -> {
            try (PreparedStatement insert = connection.prepareStatement("""
                    INSERT INTO shops (world_uuid, x, y, z, yaw, pitch, name, created_at)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?)""", Statement.RETURN_GENERATED_KEYS)) {
                insert.setString(1, draft.worldId().toString());
                insert.setDouble(2, draft.x());
                insert.setDouble(3, draft.y());
                insert.setDouble(4, draft.z());
                insert.setFloat(5, draft.yaw());
                insert.setFloat(6, draft.pitch());
                insert.setString(7, draft.name());
                insert.setLong(8, draft.createdAt());
                insert.executeUpdate();
                try (ResultSet keys = insert.getGeneratedKeys()) {
                    // If the driver returns no generated key, the id falls back to 0.
                    long id = keys.next() ? keys.getLong(1) : 0L;
                    return new Shop(id, draft.worldId(), draft.x(), draft.y(), draft.z(),
                            draft.yaw(), draft.pitch(), draft.name(), draft.createdAt());
                }
            }
        });
    }

    /**
     * Completes with true only when a row was removed, so false means no shop had that id. Its
     * items go with it through the schema's cascade.
     */
    public CompletableFuture<Boolean> delete(long shopId) {
        return database.submit(connection -> {
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM shops WHERE id = ?")) {
                delete.setLong(1, shopId);
                return delete.executeUpdate() > 0;
            }
        });
    }

    /**
     * An id that matches no row updates nothing, and the future still completes normally.
     */
    public CompletableFuture<Void> rename(long shopId, String name) {
        return database.submit(connection -> {
            try (PreparedStatement update = connection.prepareStatement("UPDATE shops SET name = ? WHERE id = ?")) {
                update.setString(1, name);
                update.setLong(2, shopId);
                update.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Fills a slot by deleting any row for this shop and slot, then inserting a new one. A
     * replaced item therefore gets a new id rather than keeping the old one. Both statements run
     * in one work item, so nothing else submitted to the database runs between them.
     */
    public CompletableFuture<ShopItem> putItem(long shopId, int slot, ItemStack item, int price) {
        // Serialized and copied here, on the calling thread, before the hop to the
        // database thread.
        byte[] bytes = codec.serialize(item);
        // The returned ShopItem holds this clone, so later changes to the caller's stack do not
        // reach it.
        ItemStack copy = item.clone();
        return database.submit(connection -> {
            // Whatever was in the slot before is replaced.
            try (PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM shop_items WHERE shop_id = ? AND slot = ?")) {
                delete.setLong(1, shopId);
                delete.setInt(2, slot);
                delete.executeUpdate();
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO shop_items (shop_id, slot, item, price) VALUES (?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                insert.setLong(1, shopId);
                insert.setInt(2, slot);
                // The serialized bytes go into the BLOB column unchanged, and loadAll reads them
                // back with codec.deserialize.
                insert.setBytes(3, bytes);
                insert.setInt(4, price);
                insert.executeUpdate();
                try (ResultSet keys = insert.getGeneratedKeys()) {
                    long id = keys.next() ? keys.getLong(1) : 0L;
                    return new ShopItem(id, shopId, slot, copy, price);
                }
            }
        });
    }

    /**
     * Addresses an item by its row id, not by shop and slot. An unknown id changes nothing, and
     * the future still completes normally.
     */
    public CompletableFuture<Void> setPrice(long itemId, int price) {
        return database.submit(connection -> {
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE shop_items SET price = ? WHERE id = ?")) {
                update.setInt(1, price);
                update.setLong(2, itemId);
                update.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Works by row id like setPrice. A missing row is not reported, unlike delete for shops.
     */
    public CompletableFuture<Void> deleteItem(long itemId) {
        return database.submit(connection -> {
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM shop_items WHERE id = ?")) {
                delete.setLong(1, itemId);
                delete.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Everything read from disk.
     *
     * @param shops every shop that exists
     * @param items every item for sale, across all of them
     */
    public record Loaded(List<Shop> shops, List<ShopItem> items) {
    }
}
