package adsmanager.core.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.Intrinsics;


public final class DateChecker {

    private static final String PREFS_NAME = "WildAds_Preferences";
    private static final String KEY_LAST_REFRESH_DAY = "WildAds_LastDailyRefreshDay";
    /**
     * Unset until initialize runs. The read and save helpers throw before that.
     */
    private static SharedPreferences sharedPreferences;
    @NotNull
    public static final DateChecker INSTANCE = new DateChecker();

    private DateChecker() {
    }

    // Get an integer representing the current day (YYYYMMDD format)
    private static int getCurrentDayIdentifier() {
        // Calendar.getInstance uses the default time zone, so a "day" is a local day.
        Calendar calendar = Calendar.getInstance();

        // MONTH is zero-based, hence the +1. Year*10000 + month*100 + day makes integer order
        // match calendar order. For example, month 12 day 31 of one year stays below month 1 day 1
        // of the next year.
        return (
            calendar.get(Calendar.YEAR) * 10000 +
            (calendar.get(Calendar.MONTH) + 1) * 100 +
            calendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    // Get the saved last refresh day identifier
    private static int getLastRefreshDay() {
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPreferences");
            throw null;
        }

        // Gives 0 when nothing was ever saved, so the first check always reports a new day.
        return sharedPreferences.getInt(KEY_LAST_REFRESH_DAY, 0);
    }

    // Save the current day as the last refresh day
    private static void saveCurrentDayAsLastRefresh() {
        int currentDay = getCurrentDayIdentifier();

        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPreferences");
            throw null;
        }

        sharedPreferences.edit().putInt(KEY_LAST_REFRESH_DAY, currentDay).apply();
    }

    /**
     * Checks if a new day has started since the last refresh.
     * If a new day is detected, it saves the current day as the new last refresh day.
     *
     * @return true if a new day has started since the last successful refresh
     */
    public static boolean checkIsNewDay() {
        int currentDay = getCurrentDayIdentifier();

        // Return true only if current day is greater than the last refresh day
        boolean isNewDay = currentDay > getLastRefreshDay();

        // If it is a new day, update the last refresh day to the current day
        if (isNewDay) {
            saveCurrentDayAsLastRefresh();
        }

        return isNewDay;
    }

    /**
     * Returns the number of seconds until the next day.
     * @return Number of seconds until 00:00:00 of the next day
     */
    public static int getSecondsUntilNewDay() {
        Calendar calendar = Calendar.getInstance();
        long currentTimeMillis = System.currentTimeMillis();
        long startOfDayMillis;
        long nextDayMillis;
        int secondsUntilNewDay;

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        startOfDayMillis = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        nextDayMillis = calendar.getTimeInMillis();

        if (nextDayMillis <= startOfDayMillis) {
            secondsUntilNewDay = 60 * 60 * 24; // Safety fallback if something goes wrong
        } else {
            // Rounds up, so 1500 ms left gives 2 seconds. The span ends at the next local
            // midnight, so on a daylight-saving day it need not be 86400 seconds.
            secondsUntilNewDay = (int) Math.ceil((nextDayMillis - currentTimeMillis) / 1000.0);
        }

        return secondsUntilNewDay;
    }


    // Initialize with context to get SharedPreferences instance
    public static void initialize(@NotNull Context context) {
        sharedPreferences = context.getSharedPreferences("WildAds_Preferences", Context.MODE_PRIVATE);
    }
}
