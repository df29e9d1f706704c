/**
 * Flags the internal properties package as internal API, not for outside use.
 */
@ApiStatus.Internal
package dev.galvotra.mobcoins.libs.kyori.adventure.internal.properties;

import org.jetbrains.annotations.ApiStatus;
