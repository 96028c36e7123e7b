/*
 * Contract an APS module implements: setting up from a Context and ApsConfig, and loading a bid
 * per request with the result reported through a callback.
 */
package adsmanager.core.mediation.aps;

import adsmanager.core.configuration.ApsConfig;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface IApsBidLoader {
    void initialize(@NotNull Context context, @NotNull ApsConfig apsConfig);

    void loadBid(@NotNull ApsBidRequest apsBidRequest, @NotNull Function1<? super ApsBid, Unit> callback);
}
