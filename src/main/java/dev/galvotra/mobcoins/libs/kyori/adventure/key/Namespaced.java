package dev.galvotra.mobcoins.libs.kyori.adventure.key;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the namespace of a key.
 */
public interface Namespaced {
  /**
   * The namespace of this key.
   *
   * @return the namespace
   */
  @KeyPattern.Namespace
  @NotNull String namespace();
}
