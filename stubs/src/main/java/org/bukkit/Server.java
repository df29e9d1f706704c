// Stand-in for the server host (not a real server): one world, the players, the main thread's ticks,
// the plugins folder and the console. Run it with a folder whose plugins/ holds the plugin jars.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {

    private final World world = new World(UUID.nameUUIDFromBytes("world".getBytes(StandardCharsets.UTF_8)));
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    /** The thread that made the server is its main thread. */
    private final Thread mainThread = Thread.currentThread();

    public Server() {
        Bukkit.setServer(this);
    }

    public World getWorld() {
        return world;
    }

    public Player getPlayer(UUID uid) {
        return players.get(uid);
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** A player joins, standing at the world's spawn. */
    public Player join(String name) {
        Player player = new Player(name, new Location(world, 0.5D, 64.0D, 0.5D));
        players.put(player.getUniqueId(), player);
        world.addEntity(player);
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        world.removeEntity(player);
    }

    /** Runs one tick of the main thread. */
    public void tick() {
        scheduler.tick();
    }

    /** Runs ticks until the condition holds, for at most ten seconds. */
    public void tickUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("Timed out waiting on the server");
            }
            tick();
            try {
                Thread.sleep(5L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs a command line as typed, without the slash. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        for (Plugin plugin : pluginManager.getPlugins()) {
            // The first word is looked up as typed, while Bukkit's command map lowercases it
            // before the lookup.
            PluginCommand command = plugin instanceof JavaPlugin java ? java.getCommand(words[0]) : null;
            if (command != null && plugin.isEnabled() && command.getExecutor() != null) {
                // The executor is called directly, so unlike Bukkit's PluginCommand.execute, no
                // permission is tested and a false result sends no usage message. An exception
                // from onCommand also escapes unwrapped instead of as a CommandException.
                return command.getExecutor().onCommand(sender, command, words[0],
                        Arrays.copyOfRange(words, 1, words.length));
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
        return false;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        File folder = new File(args.length > 0 ? args[0] : ".");
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        Server server = new Server();
        List<JavaPlugin> loaded = new ArrayList<>();
        File[] jars = plugins.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars == null ? new File[0] : jars);
        for (File jar : jars == null ? new File[0] : jars) {
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
            loaded.add(JavaPluginLoader.load(loader, plugins));
        }
        loaded.forEach(JavaPluginLoader::enable);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // End of input ends the server like stop does.
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done: " + loaded.size() + " plugin(s) in " + plugins + ". Type stop to end.");

        while (true) {
            server.tick();
            String line = lines.poll(50L, TimeUnit.MILLISECONDS);
            if (line == null || line.isBlank()) {
                continue;
            }
            if (line.trim().equals("stop")) {
                break;
            }
            server.dispatchCommand(server.console, line);
        }
        loaded.forEach(JavaPluginLoader::disable);
        System.exit(0);
    }
}
