// Stand-in for the server API (not the real one): a section of YAML settings, read by dotted paths.
// get(path) falls back to the root's defaults; typed getters given a default do not.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    /** Only the root's are used. */
    protected ConfigurationSection defaults;
    protected boolean copyDefaults;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    /** Fills this section from parsed YAML, nested maps becoming sections. */
    protected void fill(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> nested) {
                ConfigurationSection child = new ConfigurationSection(root, path.isEmpty() ? key : path + "." + key);
                child.fill(nested);
                values.put(key, child);
            } else if (entry.getValue() != null) {
                values.put(key, entry.getValue());
            }
        }
    }

    private Object own(String key) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            return values.get(key);
        }
        return values.get(key.substring(0, dot)) instanceof ConfigurationSection child
                ? child.own(key.substring(dot + 1)) : null;
    }

    private ConfigurationSection defaultSection() {
        ConfigurationSection fallback = root.defaults;
        if (fallback == null || path.isEmpty()) {
            return fallback;
        }
        return fallback.get(path) instanceof ConfigurationSection section ? section : null;
    }

    public Object get(String key) {
        Object value = own(key);
        ConfigurationSection fallback = value == null ? defaultSection() : null;
        return fallback == null ? value : fallback.get(key);
    }

    public Object get(String key, Object def) {
        Object value = own(key);
        return value == null ? def : value;
    }

    /** Keys in this section; with copyDefaults on the root, the defaults' keys too. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection fallback = defaultSection();
        if (fallback != null && root.copyDefaults) {
            keys.addAll(fallback.getKeys(deep));
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (String key : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + key);
                }
            }
        }
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String key) {
        return get(key) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null || value instanceof ConfigurationSection ? null : String.valueOf(value);
    }

    public String getString(String key, String def) {
        Object value = get(key, def);
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(String key, int def) {
        return get(key, def) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String key, double def) {
        return get(key, def) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String key, boolean def) {
        return get(key, def) instanceof Boolean value ? value : def;
    }

    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        if (get(key) instanceof List<?> values) {
            for (Object value : values) {
                // Any element that is neither null nor a map becomes a string here, nested lists
                // included, while Bukkit keeps only strings and primitive wrappers such as
                // numbers, booleans and characters.
                if (value != null && !(value instanceof Map<?, ?>)) {
                    list.add(String.valueOf(value));
                }
            }
        }
        return list;
    }
}
