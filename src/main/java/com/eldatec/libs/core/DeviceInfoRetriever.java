/*
 * A static facade over the platform's device info retriever. Every method forwards to one shared
 * instance, created when the class loads, and the private constructor keeps the facade from being
 * instantiated.
 */
package com.eldatec.libs.core;

import android.content.Context;

/**
 * The libraries' static device facts, read through the platform's device info retriever.
 */
public final class DeviceInfoRetriever {
    private static final com.beltatia.deviceinfo.DeviceInfoRetriever INFO = new com.beltatia.deviceinfo.DeviceInfoRetriever();

    private DeviceInfoRetriever() {
    }

    public static int getAppVersionCode(Context context) {
        // The cast narrows the platform's version code to int for the callers of this method.
        return (int) INFO.getAppVersionCode(context);
    }

    public static String getAppVersionName(Context context) {
        return INFO.getAppVersionName(context);
    }

    public static String getDeviceModel() {
        return INFO.getDeviceModel();
    }

    public static String getLanguageCode() {
        return INFO.getLanguageCode();
    }

    public static String getRegionCode() {
        return INFO.getRegionCode();
    }

    public static String getRegionTimezone() {
        return INFO.getRegionTimezone();
    }
}
