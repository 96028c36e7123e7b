/*
 * Names three deployment environments, each tied to a lowercase string. fromValue turns such a
 * string back into its constant by exact string equality.
 */
package com.beltatia.ageassurance;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;

public enum PlatformEnvironment {
  DEVELOPMENT("development"),
  STAGING("staging"),
  PRODUCTION("production"),
  ;

  public static final @NotNull Companion Companion = new Companion(null);

  private static final EnumEntries<PlatformEnvironment> entries = EnumEntriesKt.enumEntries(values());

  /**
   * This is the string that fromValue compares the raw input against.
   */
  private final java.lang.String value;

  private PlatformEnvironment(java.lang.String value) {
    this.value = value;
  }

  public static final @NotNull PlatformEnvironment fromValue(@NotNull java.lang.String raw) {
    return Companion.fromValue(raw);
  }

  public static @NotNull EnumEntries<PlatformEnvironment> getEntries() {
    return entries;
  }

  public final java.lang.String getValue() {
    return this.value;
  }

  public static final class Companion {
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    private Companion() {
    }

    /**
     * Any unmatched string is refused with IllegalArgumentException, as the Unity bridge expects.
     * Null throws at raw.getClass().
     */
    public final @NotNull PlatformEnvironment fromValue(@NotNull java.lang.String raw) {
      raw.getClass();
      for (Object element : PlatformEnvironment.getEntries()) {
        // The comparison is exact and case-sensitive. "production" gives PRODUCTION, while
        // "Production" or " production" throws.
        if (Intrinsics.areEqual(((PlatformEnvironment) element).getValue(), raw)) {
          return (PlatformEnvironment) element;
        }
      }
      throw new IllegalArgumentException("Unknown platform environment: " + raw);
    }
  }
}
