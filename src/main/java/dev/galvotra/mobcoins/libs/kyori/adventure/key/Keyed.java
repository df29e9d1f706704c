package dev.galvotra.mobcoins.libs.kyori.adventure.key;

import org.jetbrains.annotations.NotNull;

/**
 * An object bound to a key.
 */
public interface Keyed {
  /**
   * Gets the key that identifies the object.
   *
   * @return the object's key
   */
  @NotNull Key key();
}
