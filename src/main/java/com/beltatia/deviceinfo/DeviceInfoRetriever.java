/*
 * Implements the DeviceInfo contract by reading Android system state afresh on each call, with no
 * caching or shared state. App version lookups ask the PackageManager about the calling app's own
 * package and fall back to 0 or null when it can't be found. Language and region come from the
 * default Locale and fall back to "en" and "US" when they are not two letters. The root check
 * probes a fixed list of file paths.
 */
package com.beltatia.deviceinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DeviceInfoRetriever implements DeviceInfo {
    @NotNull
    private final String tag = "DeviceInfoRetriever";

    @Override
    public long getAppVersionCode(@NotNull Context context) {
        long versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older releases expose only the int
            // versionCode, which is widened to long.
            if (Build.VERSION.SDK_INT >= 28) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            String logTag = this.tag;
            Log.w(logTag, "Couldn't get version code", e);
            // A failed lookup is logged and reported as 0 rather than thrown.
            return 0;
        }
    }

    @Override
    @Nullable
    public String getAppVersionName(@NotNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            String logTag = this.tag;
            Log.w(logTag, "Couldn't get version name", e);
            return null;
        }
    }

    @Override
    @Nullable
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    @NotNull
    public String getLanguageCode() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Anything other than exactly two letters, including an empty language, is replaced by
        // "en"; lowercasing with Locale.US keeps the result independent of the device locale.
        if (!isValidLanguage(language)) {
            String logTag = this.tag;
            Log.w(logTag, "Illegal language code '" + language + '\'');
            return "en";
        }
        Locale usLocale = Locale.US;
        return language.toLowerCase(usLocale);
    }

    @Override
    @NotNull
    public String getRegionCode() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // Same two-letter rule as the language; a default locale with no country gives "" and so
        // "US".
        if (!isValidRegion(country)) {
            String logTag = this.tag;
            Log.w(logTag, "Illegal region code '" + country + '\'');
            return "US";
        }
        Locale usLocale = Locale.US;
        String upperCase = country.toUpperCase(usLocale);
        return upperCase;
    }

    @Override
    @NotNull
    public String getRegionTimezone() {
        TimeZone timeZone = TimeZone.getDefault();
        // The offset is taken at the current instant, so daylight saving time in effect now is
        // included.
        int offset = timeZone.getOffset(Calendar.getInstance(timeZone).getTimeInMillis());
        String sign = offset >= 0 ? "+" : "-";
        Locale usLocale = Locale.US;
        // Hours and minutes are computed separately and made positive, with the sign carried
        // apart: -9000000 ms gives hours -2 and minutes -150 % 60 = -30, formatted as "-0230";
        // +20700000 ms gives "+0545".
        Object[] formatArgs = {sign, Integer.valueOf(Math.abs(offset / 3600000)), Integer.valueOf(Math.abs((offset / 60000) % 60))};
        String format = String.format(usLocale, "%s%02d%02d", Arrays.copyOf(formatArgs, formatArgs.length));
        return format;
    }

    @Override
    public long getSystemBootTime() {
        // Wall-clock time now minus milliseconds since boot gives the epoch time of boot, which
        // moves if the wall clock is changed.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    @Override
    public int getSystemSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    @Nullable
    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public boolean isRooted() {
        try {
            // Returns true at the first path that exists and false only if none do.
            for (String path : new String[]{"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"}) {
                if (new File(path).exists()) {
                    return true;
                }
            }
            return false;
        } catch (SecurityException e) {
            // If a security manager denies the file check, the device is reported as not rooted.
            return false;
        }
    }

    /**
     * Requires exactly two characters, both passing Character.isLetter, so non-ASCII letters also
     * pass.
     */
    private final boolean isValidLanguage(String code) {
        return !TextUtils.isEmpty(code) && code.length() == 2 && Character.isLetter(code.charAt(0)) && Character.isLetter(code.charAt(1));
    }

    private final boolean isValidRegion(String code) {
        return !TextUtils.isEmpty(code) && code.length() == 2 && Character.isLetter(code.charAt(0)) && Character.isLetter(code.charAt(1));
    }
}
