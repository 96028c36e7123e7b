/*
 * Remote config data type holding the segxp tracking key and value that the update listener adds
 * to attribution events and passes along with exposed experiments.
 */
package com.beltatia.platform.services.remoteconfig.abtest;

import com.beltatia.platform.services.remoteconfig.RemoteConfigCustomDataType;

import org.jetbrains.annotations.NotNull;

public final class SegXPTracking implements RemoteConfigCustomDataType<SegXPTracking> {
    @NotNull
    public static final Companion Companion = new Companion();
    @NotNull
    public static final String TAG = "SegXPTracking";
    /**
     * Both fields default to empty; with an empty key the listener leaves the pair out of events.
     */
    @NotNull
    private String trackingKey = "";
    @NotNull
    private String trackingValue = "";

    public static final class Companion {
        private Companion() {
        }
    }

    @NotNull
    public final String getTrackingKey() {
        return this.trackingKey;
    }

    @NotNull
    public final String getTrackingValue() {
        return this.trackingValue;
    }

    @Override
    public void mergeData(@NotNull SegXPTracking other) {
        this.trackingKey = other.trackingKey;
        this.trackingValue = other.trackingValue;
    }
}
