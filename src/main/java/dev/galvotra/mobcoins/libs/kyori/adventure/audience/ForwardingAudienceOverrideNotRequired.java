package dev.galvotra.mobcoins.libs.kyori.adventure.audience;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.jetbrains.annotations.ApiStatus;

/**
 * Marks {@link Audience} methods that <b>should not</b> have overrides generated in an
 * {@link ForwardingAudience} implementation.
 */
@Retention(RetentionPolicy.RUNTIME)
@ApiStatus.Internal
@interface ForwardingAudienceOverrideNotRequired {
}
