// Stand-in for the server API (not the real one): what the server and other code know of a plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

public interface Plugin {

    String getName();

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();

    void saveResource(String path, boolean replace);

    InputStream getResource(String path);
}
