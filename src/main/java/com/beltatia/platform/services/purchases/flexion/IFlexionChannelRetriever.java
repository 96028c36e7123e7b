/*
 * Reads the store provider name and the store URL from a Context. FlexionStore takes it as a
 * constructor dependency rather than calling FLX directly.
 */
package com.beltatia.platform.services.purchases.flexion;

import android.content.Context;

import com.flexionmobile.fdk.slho;

import org.jetbrains.annotations.NotNull;

public interface IFlexionChannelRetriever {
    @NotNull
    String getStoreProvider(@NotNull Context context);

    @NotNull
    String getStoreUrl(@NotNull Context context) throws slho;
}
