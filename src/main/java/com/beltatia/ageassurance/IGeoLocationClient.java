/*
 * Fetches a geolocation response asynchronously through a Kotlin Continuation, and exposes the
 * most recent cached response, which may be null.
 */
package com.beltatia.ageassurance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.coroutines.Continuation;

public interface IGeoLocationClient {
  @Nullable Object fetchGeoLocation(@NotNull Continuation<? super GeoLocationResponse> $completion);

  @Nullable GeoLocationResponse getCachedGeoLocation();
}
