/*
 * Reads the current Flexion channel through FLX on every call and returns its channel name as the
 * store provider and its store page URI as a string.
 */
package com.beltatia.platform.services.purchases.flexion;

import android.content.Context;

import com.flexionmobile.fdk.FLX;
import com.flexionmobile.fdk.slho;

import org.jetbrains.annotations.NotNull;

public final class FlexionChannelRetriever implements IFlexionChannelRetriever {
    @Override
    @NotNull
    public String getStoreProvider(@NotNull Context context) {
        String channelName = FLX.getCurrentChannelInfo(context).getChannelName();
        return channelName;
    }

    @Override
    @NotNull
    public String getStoreUrl(@NotNull Context context) throws slho {
        // Any slho thrown while getting the channel or its URI goes straight to the caller, as the
        // signature declares.
        String storeUrl = FLX.getCurrentChannelInfo(context).getStorePageUri().toString();
        return storeUrl;
    }
}
