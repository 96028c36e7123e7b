package com.beltatia.ageassurance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tennis.core.SuspendContinuation;

public interface IGeoLocationClient {
  /**
   * Suspend-style fetch, while the cached getter may return null.
   */
  @Nullable Object fetchGeoLocation(@NotNull SuspendContinuation<? super GeoLocationResponse> $completion);

  @Nullable GeoLocationResponse getCachedGeoLocation();
}
