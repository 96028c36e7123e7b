package com.beltatia.ageassurance;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import tennis.core.AgeSignalsManager;
import tennis.core.AgeSignalsManagerImpl;
import tennis.core.PlayAgeSignalsClient;

public final class DefaultAgeSignalsManagerProvider implements IAgeSignalsManagerProvider {
  @Override
  @NotNull
  public AgeSignalsManager create(@NotNull Context context) {
    context.getClass();
    return new AgeSignalsManagerImpl(new PlayAgeSignalsClient(context),27);
  }
}
