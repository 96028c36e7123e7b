/*
 * Fetches the age assurance configuration asynchronously through Kotlin's Continuation calling
 * form. It also exposes the last cached configuration, which may be null, and accepts a player ID.
 */
package com.beltatia.ageassurance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.coroutines.Continuation;

public interface IConfigurationManager {
  @Nullable Object fetchConfiguration(@NotNull Continuation<? super AgeAssuranceConfig> $completion);

  void setPlayerId(@NotNull java.lang.String playerId);

  @Nullable AgeAssuranceConfig getCachedConfig();
}
