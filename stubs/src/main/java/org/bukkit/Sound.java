// Stand-in for the server API (not the real one): a handful of sounds with their keys.
package org.bukkit;

public enum Sound {
    BLOCK_CHEST_OPEN("block.chest.open"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    ENTITY_VILLAGER_YES("entity.villager.yes"),
    UI_BUTTON_CLICK("ui.button.click");

    final String key;

    Sound(String key) {
        this.key = key;
    }
}
