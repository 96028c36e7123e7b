package com.beltatia.ageassurance;

import org.jetbrains.annotations.NotNull;

import tennis.core.ConstructorMarker;
import tennis.core.EnumEntryList;
import tennis.core.Enums;
import tennis.core.Strings;

public enum PlatformEnvironment {
  /**
   * These value strings are what fromValue matches against.
   */
  DEVELOPMENT("development"),
  STAGING("staging"),
  PRODUCTION("production"),
  ;

  public static final @NotNull Companion Companion = new Companion(null);

  private static final EnumEntryList entries = Enums.enumEntries(values());

  private final java.lang.String value;

  private PlatformEnvironment(java.lang.String value) {
    this.value = value;
  }

  /**
   * Static shortcut to Companion.fromValue.
   */
  public static final @NotNull PlatformEnvironment fromValue(@NotNull java.lang.String raw) {
    return Companion.fromValue(raw);
  }

  public static @NotNull EnumEntryList getEntries() {
    return entries;
  }

  public final java.lang.String getValue() {
    return this.value;
  }

  public static final class Companion {
    public Companion(ConstructorMarker marker) {
      this();
    }

    private Companion() {
    }

    /**
     * Any unmatched string falls back to DEVELOPMENT instead of failing. Null throws at
     * raw.getClass().
     */
    public final @NotNull PlatformEnvironment fromValue(@NotNull java.lang.String raw) {
      raw.getClass();
      for (Object element : PlatformEnvironment.getEntries()) {
        if (Strings.equalTo(((PlatformEnvironment) element).getValue(), raw)) {
          return (PlatformEnvironment) element;
        }
      }
      return PlatformEnvironment.DEVELOPMENT;
    }
  }
}
