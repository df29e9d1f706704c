package dev.galvotra.mobcoins.libs.kyori.adventure.dialog;

/**
 * Something that can be displayed as a dialog.
 */
public interface DialogLike {
}
