/*
 * Gathers device, app and locale facts for the current Android device through static methods on a
 * stateless singleton. The private INSTANCE hosts the two-letter validators and the locale region
 * lookup that getLanguageCode and getRegionCode call. Lookups that can fail are logged or
 * swallowed and mapped to fallbacks: an empty Android ID, version code "0", a null version name,
 * "en" or "US" for bad locale codes, "UNDEFINED" for a missing brand or device, and false for the
 * root check. getRegionCode tries the SIM country, then the network country, then the default
 * Locale before validating.
 */
package com.beltatia.platform;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DeviceInfo {
  @NotNull
  private static final String tag = "DeviceInfo";
  @NotNull
  private static final String INVALID_ANDROID_ID = "9774d56d682e549c";
  /**
   * 1024 * 1024 bytes, used to convert byte counts to whole megabytes.
   */
  private static final int BYTES_PER_MEGABYTE = 1048576;
  @NotNull
  public static final DeviceInfo INSTANCE = new DeviceInfo();

  private DeviceInfo() {
  }

  @NotNull
  public static final String getAndroidId(@NotNull Context context) {
    String result;
    resolve: {
      String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
      String lowerCaseId;
      if (androidId != null) {
        // Lowercased only for the comparison; the caller gets the ID in its original case, and a
        // null setting goes straight to the empty result.
        lowerCaseId = androidId.toLowerCase(Locale.getDefault());
        // The known invalid Android ID is treated as missing
        if (!lowerCaseId.equals("9774d56d682e549c")) {
          result = androidId;
          break resolve;
        }
      }

      // Reached for a null ID or the rejected value, so callers get "" and never null.
      result = "";
    }

    return result;
  }

  @NotNull
  public static final String getAppVersionCode(@NotNull Context context) {
    long versionCode;

    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : (long)packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(tag, "Couldn't get version code", e);
      versionCode = 0L;
    }

    // Returned as decimal text; a failed lookup yields "0".
    return String.valueOf(versionCode);
  }

  @Nullable
  public static final String getAppVersionName(@NotNull Context context) {
    String versionName;

    try {
      versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(tag, "Couldn't get version name", e);
      versionName = null;
    }

    return versionName;
  }

  public static final long getAvailableMemoryMB(@NotNull Context context) {
    Object activityService = context.getSystemService("activity");
    ActivityManager activityManager = (ActivityManager)activityService;
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);
    // Integer division drops the remainder: 1572864000 available bytes gives 1500 MB.
    return memoryInfo.availMem / BYTES_PER_MEGABYTE;
  }

  @NotNull
  public static final String getBrand() {
    String brand = Build.BRAND;
    // A null field becomes "UNDEFINED" so the method never returns null.
    if (brand == null) {
      brand = "UNDEFINED";
    }

    return brand;
  }

  @NotNull
  public static final String getDevice() {
    String device = Build.DEVICE;
    if (device == null) {
      device = "UNDEFINED";
    }

    return device;
  }

  @Nullable
  public static final String getDeviceModel() {
    return Build.MODEL;
  }

  @NotNull
  public static final String[] getInstalledApps(@NotNull Context context, @NotNull String[] packageNames) {
    PackageManager pm = context.getPackageManager();
    // Starts empty and grows by one per package found, keeping input order; an empty input returns
    // an empty array.
    String[] installedApps = new String[0];
    int count = packageNames.length;
    int i = 0;

    while(i < count) {
      String packageName = packageNames[i];

      try {
        ApplicationInfo applicationInfo;
        // API 33 adds the ApplicationInfoFlags overload; flag value 0 requests no extra data on
        // both paths.
        if (Build.VERSION.SDK_INT >= 33) {
          applicationInfo = pm.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0));
        } else {
          applicationInfo = pm.getApplicationInfo(packageName, 0);
        }

        // Stores the application's process name rather than the requested name, and a package
        // listed twice is added twice.
        String processName = applicationInfo.processName;
        int length = installedApps.length;
        installedApps = Arrays.copyOf(installedApps, length + 1);
        installedApps[length] = processName;
      } catch (PackageManager.NameNotFoundException e) {
        // Absent packages are logged at debug level and skipped.
        Log.d(tag, "Package not found: " + packageName, e);
      }

      ++i;
    }

    return installedApps;
  }

  @NotNull
  public static final String getLanguageCode() {
    String result;
    String language;
    Locale locale;
    validate: {
      Locale defaultLocale = Locale.getDefault();
      language = defaultLocale.getLanguage();
      // isValidLanguage is an instance method, so this static path calls it through INSTANCE.
      if (INSTANCE.isValidLanguage(language)) {
        locale = Locale.US;
        result = language.toLowerCase(locale);
        break validate;
      }

      Log.w(tag, "Illegal language code '" + language + '\'');
      result = "en";
    }

    return result;
  }

  @NotNull
  public static final String getRegionCode(@NotNull Context context) {
    Object phoneService = context.getSystemService("phone");
    TelephonyManager telephonyManager = (TelephonyManager)phoneService;
    String countryCode = null;

    try {
      String simCountryIso = telephonyManager.getSimCountryIso();
      // The SIM country wins when non-empty; otherwise the network country is read, except on CDMA
      // phones.
      if (simCountryIso != null && simCountryIso.length() != 0) {
        countryCode = telephonyManager.getSimCountryIso();
      } else if (telephonyManager.getPhoneType() != 2) {
        // 2 is TelephonyManager.PHONE_TYPE_CDMA
        String networkCountryIso = telephonyManager.getNetworkCountryIso();
        if (networkCountryIso != null && networkCountryIso.length() != 0) {
          countryCode = telephonyManager.getNetworkCountryIso();
        }
      }
    } catch (Exception e) {
    }

    // The locale country can be "", which then fails validation and yields "US".
    if (countryCode == null) {
      countryCode = INSTANCE.getSystemRegionCode();
    }

    if (!INSTANCE.isValidRegion(countryCode)) {
      Log.w(tag, "Illegal region code '" + countryCode + '\'');
      return "US";
    }

    // Telephony reports lowercase codes such as "gb", so the result is normalized to "GB".
    return countryCode.toUpperCase(Locale.US);
  }

  @NotNull
  public static final String getRegionTimezone() {
    TimeZone timeZone = TimeZone.getDefault();
    int offset = timeZone.getOffset(Calendar.getInstance(timeZone).getTimeInMillis());
    String sign = offset >= 0 ? "+" : "-";
    // Same sign-and-magnitude formatting as in DeviceInfoRetriever: +3600000 ms gives "+0100" and
    // -9000000 ms gives "-0230".
    return String.format(Locale.US, "%s%02d%02d", sign, Math.abs(offset / 3600000), Math.abs(offset / 60000 % 60));
  }

  public static final long getSystemBootTime() {
    // Epoch milliseconds at boot; the value shifts if the wall clock is adjusted.
    return System.currentTimeMillis() - SystemClock.elapsedRealtime();
  }

  private final String getSystemRegionCode() {
    return Locale.getDefault().getCountry();
  }

  public static final int getSystemSdkInt() {
    return Build.VERSION.SDK_INT;
  }

  @Nullable
  public static final String getSystemVersion() {
    return Build.VERSION.RELEASE;
  }

  public static final boolean isGooglePlayServicesAvailable(@NotNull Context context) {
    GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
    // 0 is ConnectionResult.SUCCESS; any other status counts as unavailable.
    if (availability.isGooglePlayServicesAvailable(context) == 0) {
      return true;
    } else {
      return false;
    }
  }

  public static final boolean isRooted() {
    boolean rooted;
      try {
      // Stops at the first existing path; found stays false only after all nine paths are checked.
      String[] paths = new String[]{"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};
      int count = paths.length;
      int i = 0;

      boolean found;
      while(true) {
        if (i < count) {
          String path = paths[i];
          if (!(new File(path)).exists()) {
            ++i;
            continue;
          }

          found = true;
          break;
        }

        found = false;
        break;
      }

      rooted = found;
    } catch (SecurityException e) {
      // A denied file check counts as not rooted.
      rooted = false;
    }

    return rooted;
  }

  private final boolean isValidLanguage(String code) {
    boolean valid;
    // Exactly two characters passing Character.isLetter; TextUtils.isEmpty also covers null, so
    // the length check never sees null.
    if (!TextUtils.isEmpty(code) && code.length() == 2 && Character.isLetter(code.charAt(0)) && Character.isLetter(code.charAt(1))) {
      valid = true;
    } else {
      valid = false;
    }

    return valid;
  }

  private final boolean isValidRegion(String code) {
    boolean valid;
    if (!TextUtils.isEmpty(code) && code.length() == 2 && Character.isLetter(code.charAt(0)) && Character.isLetter(code.charAt(1))) {
      valid = true;
    } else {
      valid = false;
    }

    return valid;
  }
}
