package dev.galvotra.mobcoins.util;

import dev.galvotra.mobcoins.libs.kyori.adventure.text.Component;
import dev.galvotra.mobcoins.libs.kyori.adventure.text.format.TextDecoration;
import dev.galvotra.mobcoins.libs.kyori.adventure.text.minimessage.MiniMessage;
import dev.galvotra.mobcoins.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.galvotra.mobcoins.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import dev.galvotra.mobcoins.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

// MiniMessage rendering. Parsed MiniMessage is converted into legacy '§' formatting
// strings (including hex colors) for places that take plain strings rather than Components.
public final class Text {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /**
     * Emits '§' codes with hex colors in the repeated '§x' form that plain-string APIs accept.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private Text() {}

    // Parse a MiniMessage string (with optional resolvers) into legacy-formatted text.
    public static String render(String raw, TagResolver... resolvers) {
        // Null or empty input yields an empty string without invoking the parser.
        if (raw == null || raw.isEmpty()) return "";
        return LEGACY.serialize(parse(raw, resolvers));
    }

    /**
     * Like {@link #render}, but forces item italic decoration off.
     */
    public static String renderItemText(String raw, TagResolver... resolvers) {
        if (raw == null || raw.isEmpty()) return "";
        // Item names and lore render italic unless italic is explicitly false, so it is set off at
        // the root and inherited by children.
        Component component = parse(raw, resolvers).decoration(TextDecoration.ITALIC, false);
        return LEGACY.serialize(component);
    }

    // Strip MiniMessage tags to plain text (without placeholder resolvers).
    public static String stripTags(String raw) {
        // Unlike render, an empty string is still parsed; only null short-circuits.
        if (raw == null) return "";
        // Placeholder tags are not resolved here, so their text is not substituted.
        return PlainTextComponentSerializer.plainText().serialize(parse(raw));
    }

    // Flattens already-legacy-colored text to plain text.
    public static String stripLegacy(String rendered) {
        if (rendered == null) return "";
        // Reads back with the same serializer settings, so '§x' hex colors round-trip.
        return PlainTextComponentSerializer.plainText().serialize(LEGACY.deserialize(rendered));
    }

    private static Component parse(String raw, TagResolver... resolvers) {
        // With no resolvers given, an empty combined resolver is passed and only standard tags
        // apply.
        return MINI.deserialize(raw, TagResolver.resolver(resolvers));
    }
}
