// Stand-in for the server API (not the real one): the host's part in loading a plugin from its
// plugin.yml, enabling and disabling it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    /** Loads the plugin whose plugin.yml the class loader holds; its data folder is named after it. */
    public static JavaPlugin load(ClassLoader loader, File pluginsFolder) throws IOException, ReflectiveOperationException {
        URL url = loader instanceof URLClassLoader own ? own.findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (url == null) {
            throw new IOException("No plugin.yml");
        }
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.name = description.getString("name");
        plugin.loader = loader;
        plugin.dataFolder = new File(pluginsFolder, plugin.name);
        plugin.logger = Logger.getLogger(plugin.name);
        ConfigurationSection commands = description.getConfigurationSection("commands");
        for (String command : commands == null ? java.util.Set.<String>of() : commands.getKeys(false)) {
            plugin.commands.put(command, new PluginCommand(command));
        }
        Bukkit.getPluginManager().addPlugin(plugin);
        return plugin;
    }

    /** Enables the plugin; one that fails to start is logged and disabled again. */
    public static void enable(JavaPlugin plugin) {
        plugin.enabled = true;
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError failure) {
            plugin.logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.name, failure);
            disable(plugin);
        }
    }

    public static void disable(JavaPlugin plugin) {
        if (plugin.enabled) {
            plugin.enabled = false;
            // Tasks and handlers stay registered and an onDisable failure propagates here; Bukkit
            // cancels and unregisters them and logs the failure.
            plugin.onDisable();
        }
    }
}
