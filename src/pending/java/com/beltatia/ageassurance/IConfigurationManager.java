package com.beltatia.ageassurance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tennis.core.SuspendContinuation;

public interface IConfigurationManager {
  /**
   * Suspend-style call: the continuation receives the fetched configuration.
   */
  @Nullable Object fetchConfiguration(@NotNull SuspendContinuation<? super AgeAssuranceConfig> $completion);

  void setPlayerId(@NotNull java.lang.String playerId);

  /**
   * Nullable, for when no configuration is cached.
   */
  @Nullable AgeAssuranceConfig getCachedConfig();
}
