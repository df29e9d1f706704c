// Stand-in for the server API (not the real one): settings read from YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** A missing or unreadable file gives an empty configuration; the latter is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (FileNotFoundException missing) {
            return new YamlConfiguration();
        } catch (IOException failure) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, failure);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // A top-level value that is not a map leaves the configuration empty with no log
            // entry, whereas Bukkit rejects it as an invalid configuration and logs it.
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                config.fill(map);
            }
        } catch (RuntimeException invalid) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration", invalid);
        }
        return config;
    }
}
