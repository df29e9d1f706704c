/*
 * A deprecated, internal platform placeholder type with no members of its own.
 */
package dev.galvotra.mobcoins.libs.kyori.adventure.bossbar;

import dev.galvotra.mobcoins.libs.kyori.adventure.util.PlatformAPI;

import org.jetbrains.annotations.ApiStatus;

@Deprecated
@PlatformAPI
@ApiStatus.Internal
abstract class HackyBossBarPlatformBridge {
}
