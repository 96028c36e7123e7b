/*
 * Checked exception that reports a configuration failure, with a message and an optional cause.
 */
package com.beltatia.ageassurance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ConfigurationException extends Exception {
  public ConfigurationException(java.lang.String message, @Nullable Throwable cause, int mask,
      DefaultConstructorMarker marker) {
    // When the 2 bit of mask is set, the cause argument is ignored and null is passed on.
    this(message,(mask&2)!=0?null:cause);
  }

  public ConfigurationException(@NotNull java.lang.String message, @Nullable Throwable cause) {
    super(message,cause);
  }
}
