/*
 * Abstracts creation of the AgeSignalsManager, so another implementation can replace the
 * factory-backed default.
 */
package com.beltatia.ageassurance;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import com.google.android.play.agesignals.AgeSignalsManager;

public interface IAgeSignalsManagerProvider {
  @NotNull AgeSignalsManager create(@NotNull Context context);
}
