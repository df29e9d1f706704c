/*
 * Creates the database's schema: a key and value table, a shops table, a shop items table tied to
 * shops, and an index on the items' shop id. Every statement uses IF NOT EXISTS, so running it
 * against a database that already has these objects changes nothing, which lets it run on every
 * start.
 */
package dev.galvotra.mobcoins.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates the database schema when it does not exist yet.
 */
final class Schema {

    private Schema() {
    }

    static void apply(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS plugin_meta (
                        key   TEXT PRIMARY KEY,
                        value TEXT NOT NULL
                    )""");
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS shops (
                        id         INTEGER PRIMARY KEY AUTOINCREMENT,
                        world_uuid TEXT    NOT NULL,
                        x          REAL    NOT NULL,
                        y          REAL    NOT NULL,
                        z          REAL    NOT NULL,
                        yaw        REAL    NOT NULL,
                        pitch      REAL    NOT NULL,
                        name       TEXT    NOT NULL,
                        created_at INTEGER NOT NULL
                    )""");
            // Deleting a shop removes its items through ON DELETE CASCADE, which SQLite enforces
            // only when foreign keys are on for the connection. The UNIQUE pair keeps at most one
            // item per slot in each shop.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS shop_items (
                        id      INTEGER PRIMARY KEY AUTOINCREMENT,
                        shop_id INTEGER NOT NULL REFERENCES shops (id) ON DELETE CASCADE,
                        slot    INTEGER NOT NULL,
                        item    BLOB    NOT NULL,
                        price   INTEGER NOT NULL,
                        UNIQUE (shop_id, slot)
                    )""");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_shop_items_shop ON shop_items (shop_id)");
        }
    }
}
