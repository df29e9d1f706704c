package dev.galvotra.mobcoins.libs.kyori.adventure.bossbar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.UnmodifiableView;

/**
 * Something that can view a bossbar.
 */
public interface BossBarViewer {

  /**
   * Iterates over all {@link BossBar bossbars} that this viewer is currently viewing.
   *
   * @return an unmodifiable view of active bossbars
   */
  @UnmodifiableView
  @NotNull Iterable<? extends BossBar> activeBossBars();
}
