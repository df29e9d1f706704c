package dev.galvotra.mobcoins.database;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Owns the SQLite connection and the single thread it is touched from. Every
 * statement in this connection is created and used inside a work item on that
 * thread, so the connection is confined by construction instead of by a lock.
 */
public final class DatabaseManager {

    private final Logger logger;
    private final ExecutorService executor;
    private Connection connection;

    public DatabaseManager(Logger logger) {
        this.logger = logger;
        // One thread is the whole concurrency model: every work item runs in submission order on
        // it, so nothing here needs a lock. Daemon, so a missed close never keeps the JVM alive.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "SxMobCoins-Database");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Opens the database and creates the schema. Failure is delivered exceptionally
     * rather than thrown.
     */
    public CompletableFuture<Void> start(File file) {
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            // Opening happens on the worker too, so the connection field is written and read on
            // the same thread.
            executor.execute(() -> {
                try {
                    // Load the driver explicitly rather than relying on a service lookup.
                    Class.forName("org.sqlite.JDBC");
                    File parent = file.getParentFile();
                    if (parent != null) {
                        // A failed mkdirs is not checked here; it shows up as the connection
                        // failing below.
                        parent.mkdirs();
                    }
                    this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
                    try (Statement statement = connection.createStatement()) {
                        // WAL and NORMAL sync trade a little durability on power loss for fewer
                        // blocking fsyncs.
                        statement.execute("PRAGMA journal_mode=WAL");
                        statement.execute("PRAGMA synchronous=NORMAL");
                        // Waits up to 5000 ms for a lock held by another process before failing
                        // with a busy error.
                        statement.execute("PRAGMA busy_timeout=5000");
                        // SQLite ignores REFERENCES unless this is on per connection; the cascade
                        // from shops to shop_items depends on it.
                        statement.execute("PRAGMA foreign_keys=ON");
                    }
                    Schema.apply(connection);
                    started.complete(null);
                } catch (ClassNotFoundException failure) {
                    started.completeExceptionally(
                            new SQLException("This server does not provide the SQLite driver", failure));
                } catch (Throwable failure) {
                    // A connection left open by a failed pragma or schema would take later work as
                    // if the database were open.
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (SQLException closeFailure) {
                            failure.addSuppressed(closeFailure);
                        }
                        connection = null;
                    }
                    started.completeExceptionally(failure);
                }
            });
        } catch (RejectedExecutionException failure) {
            started.completeExceptionally(new SQLException("The database has been closed", failure));
        }
        return started;
    }

    /**
     * Runs one unit of database work, strictly in order with everything else
     * submitted here. Never call this from the server thread: this is where the
     * blocking I/O belongs.
     */
    public <T> CompletableFuture<T> submit(Work<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    // Work queued before start, or after start failed, lands here rather than
                    // failing on a null connection.
                    if (connection == null) {
                        throw new SQLException("The database is not open");
                    }
                    result.complete(work.run(connection));
                } catch (Throwable failure) {
                    result.completeExceptionally(failure);
                }
            });
        } catch (RejectedExecutionException failure) {
            result.completeExceptionally(new SQLException("The database has been closed", failure));
        }
        return result;
    }

    /**
     * Returns the item signing key, creating it on first use. The key is stored in
     * the database.
     */
    public CompletableFuture<byte[]> itemSigningKey() {
        // Read and create run in one work item, and all work is serialised, so two callers cannot
        // both create a key.
        return submit(connection -> {
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT value FROM plugin_meta WHERE key = 'item_signing_key'");
                 ResultSet row = select.executeQuery()) {
                if (row.next()) {
                    return Base64.getDecoder().decode(row.getString(1));
                }
            }
            // 32 random bytes, stored Base64 encoded (44 characters).
            byte[] fresh = new byte[32];
            new SecureRandom().nextBytes(fresh);
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO plugin_meta (key, value) VALUES ('item_signing_key', ?)")) {
                insert.setString(1, Base64.getEncoder().encodeToString(fresh));
                insert.executeUpdate();
            }
            return fresh;
        });
    }

    /**
     * Closes the database after the work already submitted has finished, then stops
     * the worker thread. Anything still running after 15 seconds is cancelled.
     */
    public void close() {
        try {
            // Queued behind everything already submitted, so pending writes finish before the
            // connection closes.
            executor.execute(() -> {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (SQLException failure) {
                    logger.log(Level.WARNING, "Could not close the database cleanly", failure);
                }
            });
        } catch (RejectedExecutionException alreadyClosed) {
            // Nothing to close; the thread pool is being stopped below either way.
        }
        // No new work is accepted after this; later submit calls complete exceptionally.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(15, TimeUnit.SECONDS)) {
                logger.severe("Database work was still running after 15 seconds; stopping it");
                executor.shutdownNow();
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller still sees it after this returns.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    /**
     * One unit of database work.
     *
     * @param <T> the value the work produces
     */
    @FunctionalInterface
    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }
}
