package dev.galvotra.mobcoins;

import dev.galvotra.mobcoins.config.PluginConfig;
import dev.galvotra.mobcoins.item.CoinItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/** The stand-in server with this plugin loaded from the class path and enabled, as the host does it. */
final class TestServer implements AutoCloseable {

    /** Zombies always pay two coins; the rest of the settings come from the shipped config. */
    static final String ZOMBIES_PAY = """
            drops:
              mobs:
                zombie:
                  chance: 1.0
                  min: 2
                  max: 2
            protection:
              max-per-hour: 5
            """;

    /**
     * Creating the Server makes it the one Bukkit hands on to, and the constructing test thread
     * becomes its main thread.
     */
    final Server server = new Server();
    final File folder;
    final JavaPlugin plugin;
    /**
     * Log records can be published from any thread while the test reads the list, so a
     * copy-on-write list avoids concurrent-modification failures.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private TestServer(File folder) throws Exception {
        this.folder = folder;
        // The handler goes on before loading so that messages logged while the plugin enables are
        // captured too.
        Logger.getLogger("SxMobCoins").addHandler(capture);
        plugin = JavaPluginLoader.load(getClass().getClassLoader(), new File(folder, "plugins"));
        JavaPluginLoader.enable(plugin);
        // Tests begin only after the plugin reports either outcome; if neither line appears,
        // tickUntil throws after ten seconds.
        until(() -> log.stream().anyMatch(line -> line.startsWith("Loaded") || line.startsWith("Could not open")));
    }

    /** Starts the server once the plugin's data folder holds this config.yml, when one is given. */
    static TestServer start(File folder, String configYml) throws Exception {
        // With null nothing is written, so a config already in the folder, such as one from an
        // earlier start, stays as it is.
        if (configYml != null) {
            File config = new File(folder, "plugins/SxMobCoins/config.yml");
            config.getParentFile().mkdirs();
            Files.writeString(config.toPath(), configYml, StandardCharsets.UTF_8);
        }
        return new TestServer(folder);
    }

    static TestServer start(File folder) throws Exception {
        return start(folder, null);
    }

    Player op(String name) {
        Player player = server.join(name);
        player.setOp(true);
        return player;
    }

    /** The genuine coins a player holds, as the plugin's own CoinItem counts them with the stored key. */
    int coins(Player player) throws SQLException {
        PluginConfig config = new PluginConfig(plugin.getLogger());
        config.load(plugin.getConfig());
        CoinItem checker = new CoinItem(plugin, config);
        checker.setSigningKey(signingKey());
        return checker.count(player);
    }

    byte[] signingKey() throws SQLException {
        // Opens its own connection to the plugin's shops.db, separate from any connection the
        // plugin holds.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "shops.db"));
             PreparedStatement select = connection.prepareStatement("SELECT value FROM plugin_meta WHERE key = ?")) {
            select.setString(1, "item_signing_key");
            try (ResultSet row = select.executeQuery()) {
                // Null when no signing key row has been stored yet.
                return row.next() ? Base64.getDecoder().decode(row.getString(1)) : null;
            }
        }
    }

    /** A mob spawns near spawn and dies at once, killed by the player when one is given. */
    void kill(EntityType type, SpawnReason reason, Player killer) {
        // At block 3, 3 this lies in chunk 0, 0 (3 >> 4 is 0), which the world loads from the
        // start.
        Location at = new Location(server.getWorld(), 3.0D, 64.0D, 3.0D);
        ((LivingEntity) server.getWorld().spawnEntity(at, type, reason)).damage(100.0D, killer);
    }

    void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.tick();
        }
    }

    void until(BooleanSupplier condition) {
        server.tickUntil(condition);
    }

    /** Runs the command and waits for the sender's next chat line, which it returns. */
    String command(Player sender, String line) {
        // The size before dispatch marks where the reply starts, so older messages are skipped;
        // with no reply the wait throws after ten seconds.
        int before = sender.messages().size();
        server.dispatchCommand(sender, line);
        until(() -> sender.messages().size() > before);
        return sender.messages().get(before);
    }

    /**
     * Only villagers in loaded chunks are returned, because the world lists only those entities.
     */
    List<Villager> shopkeepers() {
        return server.getWorld().getEntities().stream()
                .filter(Villager.class::isInstance).map(Villager.class::cast).toList();
    }

    /** Waits long enough for the plugin's click and purchase throttles to pass. */
    static void pause() throws InterruptedException {
        Thread.sleep(450L);
    }

    @Override
    public void close() {
        // The plugin is disabled before the handler is removed, so shutdown messages are still
        // captured.
        JavaPluginLoader.disable(plugin);
        Logger.getLogger("SxMobCoins").removeHandler(capture);
    }
}
