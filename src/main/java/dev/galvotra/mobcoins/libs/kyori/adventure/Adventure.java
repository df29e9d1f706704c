package dev.galvotra.mobcoins.libs.kyori.adventure;

/**
 * Central place to access globals.
 */
public final class Adventure {
  /**
   * The namespace.
   */
  public static final String NAMESPACE = "adventure";

  /**
   * Holds only constants, so it is never instantiated.
   */
  private Adventure() {
  }
}
