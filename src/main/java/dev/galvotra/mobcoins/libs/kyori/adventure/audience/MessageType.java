package dev.galvotra.mobcoins.libs.kyori.adventure.audience;

import org.jetbrains.annotations.ApiStatus;

/**
 * Message types sent to an audience.
 */
@Deprecated
@ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
public enum MessageType {
  /**
   * Messages that appear in the chat area of the normal interface.
   */
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
  CHAT,
  /**
   * Messages that appear in non-specific areas of the interface.
   */
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
  SYSTEM
}
