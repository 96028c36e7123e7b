/*
 * Default provider that builds the Play Age Signals manager for a given context through
 * AgeSignalsManagerFactory.
 */
package com.beltatia.ageassurance;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;

public final class DefaultAgeSignalsManagerProvider implements IAgeSignalsManagerProvider {
  @Override
  @NotNull
  public AgeSignalsManager create(@NotNull Context context) {
    // Fails fast with a NullPointerException on a null context.
    context.getClass();
    return AgeSignalsManagerFactory.create(context);
  }
}
