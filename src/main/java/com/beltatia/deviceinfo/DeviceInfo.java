/*
 * Contract for reading app version, device model, locale language and region, timezone, boot time,
 * SDK level, OS release and a root check; only the app version methods need a Context.
 */
package com.beltatia.deviceinfo;

import android.content.Context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DeviceInfo {
  long getAppVersionCode(@NotNull Context context);

  @Nullable
  String getAppVersionName(@NotNull Context context);

  @Nullable
  String getDeviceModel();

  @NotNull
  String getLanguageCode();

  @NotNull
  String getRegionCode();

  @NotNull
  String getRegionTimezone();

  long getSystemBootTime();

  int getSystemSdkInt();

  @Nullable
  String getSystemVersion();

  boolean isRooted();
}
