/*
 * Handles /mobcoins for senders with the admin permission. The first argument and, after shop, the
 * second are joined into one key such as "shop rename", and the work goes to the shopkeeper
 * service. Reload re-reads the config and messages and then reloads the shopkeepers. Rename and
 * remove first read an optional shop number. Every path returns true, so the server never prints
 * its own usage text.
 */
package dev.galvotra.mobcoins.command;

import dev.galvotra.mobcoins.config.Messages;
import dev.galvotra.mobcoins.config.PluginConfig;
import dev.galvotra.mobcoins.npc.NpcService;

import java.util.Arrays;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /mobcoins: help, reload, and shop create, list, rename and remove. Admins only.
 */
public final class MobCoinsCommand implements CommandExecutor {

    private static final String PERMISSION = "sxmobcoins.admin";
    private static final String USAGE = "/mobcoins <help|reload|shop create|shop list|shop rename|shop remove>";

    private final JavaPlugin plugin;
    private final PluginConfig config;
    private final Messages messages;
    private final NpcService npcs;

    public MobCoinsCommand(JavaPlugin plugin, PluginConfig config, Messages messages, NpcService npcs) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.npcs = npcs;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            messages.send(sender, "generic.no-permission");
            return true;
        }
        // No arguments means help. Lower-casing with Locale.ROOT makes "SHOP" and "Shop" match the
        // same case whatever the server's default locale.
        String action = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // The second word is read only after shop. So "help anything" still builds "help " and
        // shows help, while a bare "shop" builds "shop " and falls to usage.
        String shopAction = args.length > 1 && action.equals("shop") ? args[1].toLowerCase(Locale.ROOT) : "";
        switch (action + " " + shopAction) {
            case "help " -> messages.sendList(sender, "help");
            case "reload " -> reload(sender);
            case "shop create" -> {
                if (sender instanceof Player player) {
                    npcs.create(player);
                } else {
                    messages.send(sender, "generic.player-only");
                }
            }
            case "shop list" -> npcs.list(sender);
            case "shop rename" -> rename(sender, args);
            case "shop remove" -> remove(sender, args);
            default -> usage(sender, USAGE);
        }
        return true;
    }

    private void reload(CommandSender sender) {
        // Each step reads what the one before it loaded: the file, then the language setting, then
        // the messages. The confirmation is therefore already sent in the new language.
        plugin.reloadConfig();
        config.load(plugin.getConfig());
        messages.load(config.language());
        npcs.reload();
        messages.send(sender, "admin.reloaded");
    }

    /** A number right after rename picks the shop when a name follows it; otherwise the nearest shop. */
    private void rename(CommandSender sender, String[] args) {
        // A number is taken only when a name can still follow it. "shop rename 1 Diamond Deals"
        // has four or more words, so id is 1 and the name starts at index 3. "shop rename 7" has
        // three, so id is null and 7 becomes the name. A first word that is not a number stays
        // part of the name.
        Long id = args.length > 3 ? number(args[2]) : null;
        String name = String.join(" ", Arrays.copyOfRange(args, id == null ? 2 : 3, args.length));
        // With no words after rename the copied range is empty and joins to "", which lands here.
        if (name.isBlank()) {
            usage(sender, "/mobcoins shop rename [number] <name>");
            return;
        }
        npcs.rename(sender, id, name);
    }

    private void remove(CommandSender sender, String[] args) {
        Long id = args.length > 2 ? number(args[2]) : null;
        // A number that parses but names no shop is left for the service to reject; words after
        // the number are ignored.
        if (args.length > 2 && id == null) {
            usage(sender, "/mobcoins shop remove [number]");
            return;
        }
        npcs.remove(sender, id);
    }

    private void usage(CommandSender sender, String usage) {
        messages.send(sender, "generic.usage", Messages.of("usage", usage));
    }

    /**
     * Returns null for any word parseLong rejects, including numbers outside the long range;
     * negative numbers parse.
     */
    private static Long number(String word) {
        try {
            return Long.parseLong(word);
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }
}
