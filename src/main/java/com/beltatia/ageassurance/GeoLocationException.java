/*
 * Checked exception for geolocation failures, holding a message and an optional cause.
 */
package com.beltatia.ageassurance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GeoLocationException extends Exception {
  public GeoLocationException(java.lang.String message, @Nullable Throwable cause, int mask,
      DefaultConstructorMarker marker) {
    // When the 2 bit of mask is set, the given cause is dropped and null is used instead.
    this(message,(mask&2)!=0?null:cause);
  }

  public GeoLocationException(@NotNull java.lang.String message, @Nullable Throwable cause) {
    super(message,cause);
  }
}
