package dev.galvotra.mobcoins.libs.kyori.adventure.identity;

import org.jetbrains.annotations.NotNull;

/**
 * An identified object has an {@link Identity}.
 */
public interface Identified {
  /**
   * Gets the identity of the object.
   *
   * @return the identity
   */
  @NotNull Identity identity();
}
