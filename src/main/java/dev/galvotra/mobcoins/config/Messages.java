/*
 * Loads a per-language YAML message file from the plugin's data folder, fills its gaps from the
 * copies bundled in the jar, and flattens it into immutable maps that the render and send methods
 * read. load must run before any lookup; until then raw returns the key itself and rawList returns
 * an empty list. load first writes any missing bundled files to disk, then picks the language,
 * layers the defaults, and splits every leaf path into either the string map or the list map,
 * caching the "prefix" entry. send, sendPlain and sendActionBar send nothing for a key whose
 * template is empty.
 */
package dev.galvotra.mobcoins.config;

import dev.galvotra.mobcoins.libs.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import dev.galvotra.mobcoins.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.galvotra.mobcoins.util.Text;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messages {

    /**
     * Codes whose files ship inside the jar; saveBundledLanguages writes each to disk when
     * missing, and load always accepts them.
     */
    public static final Set<String> BUNDLED = Set.of("en", "ru");
    private static final String FALLBACK_LANGUAGE = "en";

    private final Plugin plugin;
    /**
     * Flattened dotted path to scalar text, e.g. "shop.title"; replaced as a whole on each load
     * rather than edited in place.
     */
    private Map<String, String> messages = Map.of();
    private Map<String, List<String>> lists = Map.of();
    private String prefix = "";
    private String language = FALLBACK_LANGUAGE;

    public Messages(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Loads a language, falling back to English when it is neither bundled nor present on disk.
     */
    public void load(String requested) {
        saveBundledLanguages();

        // Normalising means " RU " selects "ru" and the file messages_ru.yml; null or blank
        // becomes the empty code, which falls back to English without a warning.
        String chosen = requested == null ? "" : requested.trim().toLowerCase(Locale.ROOT);
        // A code that is not bundled is still accepted when its file exists in the data folder,
        // e.g. "de" with lang/messages_de.yml present.
        if (!BUNDLED.contains(chosen) && !languageFile(chosen).exists()) {
            if (!chosen.isEmpty()) {
                plugin.getLogger().warning("Unknown language '" + chosen
                        + "'. Available: " + String.join(", ", BUNDLED)
                        + ". Falling back to " + FALLBACK_LANGUAGE + ".");
            }
            chosen = FALLBACK_LANGUAGE;
        }
        language = chosen;

        YamlConfiguration config = YamlConfiguration.loadConfiguration(languageFile(chosen));
        applyDefaults(config, chosen);

        Map<String, String> flat = new LinkedHashMap<>();
        Map<String, List<String>> flatLists = new LinkedHashMap<>();
        // Deep keys include section paths such as "shop" as well as leaves such as "shop.title";
        // sections are skipped below so only leaves are stored.
        for (String key : config.getKeys(true)) {
            Object value = config.get(key);
            // Every list element is stringified, so a number in a list becomes its text.
            if (value instanceof List<?> list) {
                List<String> lines = new ArrayList<>(list.size());
                for (Object line : list) {
                    lines.add(String.valueOf(line));
                }
                flatLists.put(key, List.copyOf(lines));
            } else if (value != null && !(value instanceof ConfigurationSection)) {
                flat.put(key, String.valueOf(value));
            }
        }
        this.messages = Map.copyOf(flat);
        this.lists = Map.copyOf(flatLists);
        // With no "prefix" key anywhere in the chain, prefixed messages carry no prefix.
        this.prefix = flat.getOrDefault("prefix", "");
    }

    /**
     * The language code actually in use, e.g. {@code en} or {@code ru}.
     */
    public String language() {
        return language;
    }

    private File languageFile(String code) {
        return new File(plugin.getDataFolder(), "lang/messages_" + code + ".yml");
    }

    /**
     * Existing files are skipped so an admin's edits are never overwritten; a resource missing
     * from the jar throws IllegalArgumentException, which is logged so the other languages still
     * get saved.
     */
    private void saveBundledLanguages() {
        for (String code : BUNDLED) {
            File file = languageFile(code);
            if (file.exists()) {
                continue;
            }
            try {
                plugin.saveResource("lang/messages_" + code + ".yml", false);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().log(Level.WARNING, "Bundled language file is missing: " + code, ex);
            }
        }
    }

    /**
     * Fills in any keys missing from the chosen file from the bundled copy of that language,
     * and then from the bundled English file.
     */
    private void applyDefaults(YamlConfiguration config, String code) {
        // Builds the lookup chain file, then same-language jar copy, then English jar copy; for
        // "ru" a missing key is looked up in the jar's ru file, then its en file. For "en", or a
        // custom code the jar lacks, only English applies.
        FileConfiguration english = readBundled(FALLBACK_LANGUAGE);
        FileConfiguration same = code.equals(FALLBACK_LANGUAGE) ? null : readBundled(code);
        if (english != null && same != null) {
            same.setDefaults(english);
            config.setDefaults(same);
        } else if (english != null) {
            config.setDefaults(english);
        } else if (same != null) {
            config.setDefaults(same);
        }
        // Copying defaults makes getKeys(true) in load report the default keys too, so entries
        // absent from the disk file still reach the flat maps.
        config.options().copyDefaults(true);
    }

    private FileConfiguration readBundled(String code) {
        // getResource yields null when the jar has no such file; the stream is closed once parsing
        // finishes.
        try (InputStream in = plugin.getResource("lang/messages_" + code + ".yml")) {
            if (in == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not read bundled language " + code, ex);
            return null;
        }
    }

    /**
     * The raw MiniMessage template for a key, without any prefix.
     */
    public String raw(String key) {
        // A missing key returns the key text itself, so the player sees the key instead of
        // nothing; only an explicitly empty value suppresses sending.
        return messages.getOrDefault(key, key);
    }

    /**
     * The raw templates for a multi-line key (a list in the language file), one per line.
     */
    public List<String> rawList(String key) {
        return lists.getOrDefault(key, List.of());
    }

    public String render(String key, TagResolver... placeholders) {
        return Text.render(raw(key), placeholders);
    }

    /**
     * Sends the message with the configured prefix.
     */
    public void send(CommandSender target, String key, TagResolver... placeholders) {
        String template = raw(key);
        // Returning before the prefix is added means a disabled message never sends a lone prefix.
        if (template.isEmpty()) {
            return;
        }
        target.sendMessage(Text.render(prefix + template, placeholders));
    }

    /**
     * Sends the message without the prefix.
     */
    public void sendPlain(CommandSender target, String key, TagResolver... placeholders) {
        String template = raw(key);
        if (template.isEmpty()) {
            return;
        }
        target.sendMessage(Text.render(template, placeholders));
    }

    /**
     * Sends a multi-line message, rendering every line.
     */
    public void sendList(CommandSender target, String key, TagResolver... placeholders) {
        for (String line : rawList(key)) {
            target.sendMessage(Text.render(line, placeholders));
        }
    }

    public void sendActionBar(Player player, String key, TagResolver... placeholders) {
        String template = raw(key);
        if (template.isEmpty()) {
            return;
        }
        String rendered = Text.render(template, placeholders);
        // The rendered string is converted from legacy codes for the action bar; servers without
        // the spigot() or chat component classes raise a linkage error and get an ordinary chat
        // message instead.
        try {
            player.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(rendered));
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
            player.sendMessage(rendered);
        }
    }

    /**
     * A named placeholder for a message template.
     */
    public static TagResolver of(String name, String value) {
        // Unparsed placeholders insert the value as literal text, so tags inside player-supplied
        // values are not interpreted; null becomes empty text.
        return Placeholder.unparsed(name, value == null ? "" : value);
    }
}
