/*
 * Exposes the device model string from Build.MODEL as the player's device name through a static
 * method.
 */
package com.beltatia.platform;

import android.os.Build;

import org.jetbrains.annotations.NotNull;

public final class PlatformPlayer {
  @NotNull
  public static final PlatformPlayer INSTANCE = new PlatformPlayer();

  private PlatformPlayer() {
  }

  @NotNull
  public static final String getDeviceName() {
    return Build.MODEL;
  }

}
