/*
 * Describes the device, app and locale as strings, plus a limit-ad-tracking flag;
 * WildAdsDeviceInfo implements it on Android.
 */
package adsmanager.core.utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import kotlin.coroutines.Continuation;


public abstract interface IWildAdsDeviceInfo {
    @NotNull
    public abstract String advertisingId();
    
    @NotNull
    public abstract String appBuildNumber();
    
    @NotNull
    public abstract String appBundle();
    
    @NotNull
    public abstract String appVersion();
    
    @NotNull
    public abstract String appVersionWithBuildNumber();
    
    /**
     * The only asynchronous member: it takes a Kotlin Continuation, so callers run it from a
     * coroutine and receive the String through that continuation, or get the value returned
     * directly when it does not suspend.
     */
    @Nullable
    public abstract Object connectionType(@NotNull
    Continuation<? super String> $completion);
    
    @NotNull
    public abstract String deviceModel();
    
    @NotNull
    public abstract String deviceType();
    
    public abstract boolean isLATEnabled();
    
    @NotNull
    public abstract String languageCode();
    
    @NotNull
    public abstract String regionCode();
    
    @NotNull
    public abstract String systemVersion();
    
    @NotNull
    public abstract String timeZoneName();
    
    @NotNull
    public abstract String vendorIdentifier();
}
