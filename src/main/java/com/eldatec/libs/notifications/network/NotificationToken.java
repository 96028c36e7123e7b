/*
 * Immutable request body for token registration. The SerializedName annotations set the JSON keys,
 * so advertisingId is sent as adid, firstInstallId as fiu, optOuts as opt_out, timeZone as tz,
 * userId as user_id and buildNumber as build_n, while locale, region and token keep their field
 * names.
 */
package com.eldatec.libs.notifications.network;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationToken {
    @SerializedName("adid")
    @NotNull
    private final String advertisingId;
    @SerializedName("fiu")
    @NotNull
    private final String firstInstallId;
    @NotNull
    private final String locale;
    @SerializedName("opt_out")
    @NotNull
    private final List<String> optOuts;
    @NotNull
    private final String region;
    @SerializedName("tz")
    @NotNull
    private final String timeZone;
    @NotNull
    private final String token;
    @SerializedName("user_id")
    @NotNull
    private final String userId;
    /**
     * As a primitive, buildNumber always has a value in the JSON and can never be null.
     */
    @SerializedName("build_n")
    private final int buildNumber;

    /**
     * Only timeZone, firstInstallId and advertisingId go through checkNotNullParameter, which
     * throws on null; the other arguments are assigned without a check.
     */
    public NotificationToken(@NotNull String token, int buildNumber, @NotNull String userId, @NotNull List<String> optOuts, @NotNull String locale, @NotNull String region, @NotNull String timeZone, @NotNull String firstInstallId, @NotNull String advertisingId) {
        super();
        Intrinsics.checkNotNullParameter(timeZone, "timeZone");
        Intrinsics.checkNotNullParameter(firstInstallId, "firstInstallId");
        Intrinsics.checkNotNullParameter(advertisingId, "advertisingId");
        this.token = token;
        this.buildNumber = buildNumber;
        this.userId = userId;
        this.optOuts = optOuts;
        this.locale = locale;
        this.region = region;
        this.timeZone = timeZone;
        this.firstInstallId = firstInstallId;
        this.advertisingId = advertisingId;
    }
}
