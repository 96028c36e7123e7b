/*
 * Collects identifiers for the app install and device: the advertising ID and limit-tracking flag,
 * the app build number, a platform device ID, and legacy install data read from default
 * SharedPreferences and a LocalyticsProvider database. Every method is static and stateless except
 * convertToUnixTimestamp, which getLegacyFirstInstallTimestamp calls through INSTANCE. Most
 * failures map to "" or false. getBuildNumber, getLegacyFirstInstallTimestamp and the legacy
 * install query instead let their exceptions reach the caller.
 */
package com.beltatia.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.beltatia.ageassurance.AdIdSwapperKt;
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever;
import com.beltatia.platform.services.analytics.topaz.LocalyticsProvider;
import com.beltatia.platform.services.identification.DeviceIdGenerator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.text.StringsKt;

public final class PlatformIdentification {
  @NotNull
  private static final String TAG = "PlatformIdentification";
  @NotNull
  public static final PlatformIdentification INSTANCE = new PlatformIdentification();

  private PlatformIdentification() {
  }

  @NotNull
  public static final String getAdId(@NotNull Context context) {
    String id;
    try {
      // Called on the main thread, getAdvertisingIdInfo throws IllegalStateException, which lands
      // in the catch and yields "".
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
      id = String.valueOf(AdIdSwapperKt.getOriginalId(adInfo));
    } catch (Exception e) {
      Log.w("PlatformIdentification", "Could not retrieve Google Advertising ID; attribution/targeting may be degraded.", e);
      id = "";
    }

    return id;
  }

  @NotNull
  public static final String getBuildNumber(@NotNull Context context) throws PackageManager.NameNotFoundException {
    // The package lookup sits outside the try, so a NameNotFoundException here reaches the caller.
    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

    try {
      if (false) {
        throw (PackageManager.NameNotFoundException) null;
      }
      // The version code as decimal text, using the long form from API 28.
      return Build.VERSION.SDK_INT >= 28 ? String.valueOf(info.getLongVersionCode()) : String.valueOf(info.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      Log.w("PlatformIdentification", "Failed to read app build number from PackageManager; using fallback value.", e);
      return "android-build-number-not-available";
    }
  }

  @NotNull
  public static final String getLegacyFirstInstallId(@NotNull Context context) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    // Defaults to "" when the key is missing, so the legacy retriever is consulted only if the
    // read yields null.
    String fiuString = pref.getString("fiu", "");
    if (fiuString == null) {
      fiuString = LegacyTopazInfoRetriever.getLegacyFirstInstallId(context);
    }

    // Blank values, including whitespace only, are reported as "".
    if (fiuString != null && !StringsKt.isBlank(fiuString)) {
      return fiuString;
    } else {
      return "";
    }
  }

  public static final long getLegacyFirstInstallTimestamp(@NotNull Context context) throws ParseException {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    // A missing key gives "", which convertToUnixTimestamp maps to 0.
    String activationDateKey = pref.getString("activation_date", "");
    return INSTANCE.convertToUnixTimestamp(activationDateKey);
  }

  @NotNull
  public static final String getLegacyInstallId(@NotNull Context context, @NotNull String apiKey) {
    String uuid = null;
    Cursor cursor = null;
    try {
      LocalyticsProvider localyticsDatabase = LocalyticsProvider.getInstance(context, apiKey);
      // Looks up the uuid for this API key in the api_keys table; only the first matching row is
      // read.
      cursor = localyticsDatabase.query("api_keys", new String[]{"uuid"}, "api_key = ?", new String[]{apiKey}, null);
      if (cursor.moveToFirst()) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing, and the
        // finally block still closes the cursor.
        int index = cursor.getColumnIndexOrThrow("uuid");
        uuid = cursor.getString(index);
      }
    } finally {
      // The cursor stays null if getInstance or query throws, so the guard avoids a second
      // exception while closing.
      if (cursor != null) {
        cursor.close();
      }
    }

    if (uuid != null && !StringsKt.isBlank(uuid)) {
      return uuid;
    } else {
      return "";
    }
  }

  public static final boolean getLimitedAdTrackingEnabled(@NotNull Context context) {
    boolean isLimitTrackingEnabled;
    try {
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
      isLimitTrackingEnabled = AdIdSwapperKt.getOriginalIsLimitAdTrackingEnabled(adInfo);
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure reports tracking as not limited.
      isLimitTrackingEnabled = false;
    }
    return isLimitTrackingEnabled;
  }

  @NotNull
  public static final String getPlatformDeviceId(@NotNull Context context) {
    String deviceId = DeviceIdGenerator.INSTANCE.generate(context);
    // A null from the generator becomes "" so the method never returns null.
    if (deviceId == null) {
      deviceId = "";
    }

    return deviceId;
  }

  public final long convertToUnixTimestamp(@Nullable String dateString) throws ParseException {
    long timestamp;
    // Both null and blank input map to 0 instead of being parsed.
    if (dateString == null) {
      timestamp = 0;
    } else if (StringsKt.isBlank(dateString)) {
      timestamp = 0;
    } else {
      // Parsed as midnight in the device's default time zone; text whose beginning can't be parsed
      // as yyyy-MM-dd throws ParseException to the caller.
      Date date = (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).parse(dateString);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      // Dividing by 1000 turns milliseconds into whole Unix seconds, dropping any remainder.
      timestamp = calendar.getTimeInMillis() / 1000L;
    }

    return timestamp;
  }

}
