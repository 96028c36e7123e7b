/*
 * Enumerates four resolution states, each carrying a fixed integer code from -1 for UNKNOWN up to
 * 2 for FAILED, read through getValue and a cached entries list.
 */
package com.beltatia.ageassurance;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ResolutionStatus {
  UNKNOWN(-1),
  PENDING(0),
  RESOLVED(1),
  FAILED(2);

  private static final EnumEntries<ResolutionStatus> $ENTRIES = EnumEntriesKt.enumEntries(values());
  private final int value;

  ResolutionStatus(int value) {
    this.value = value;
  }

  public final int getValue() {
    return this.value;
  }

  @NotNull
  public static EnumEntries<ResolutionStatus> getEntries() {
    return $ENTRIES;
  }
}
