/*
 * Two-valued outcome, FAIL or SUCCESS, exposing an entries list built once from values().
 */
package adsmanager.core.internal;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


public enum CacheResult {
  FAIL,
  SUCCESS;

  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

  @NotNull
  public static EnumEntries getEntries() {
    return $ENTRIES;
  }
}
