/*
 * Creates a purchases manager builder bound to the given activity and helper class name, with the
 * shared analytics instance and a Unity purchase listener. It attaches a payload builder that
 * reads per-entry-point payloads from a static map on the singleton and falls back to the
 * "default" key. The map is read again on each request, so payloads replaced through
 * setCustomPayload after building are still seen.
 */
package com.beltatia.platform_unity.services.purchases;

import android.app.Activity;

import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.purchases.PayloadBuilder;
import com.beltatia.platform.services.purchases.PurchasesManagerBuilder;
import com.beltatia.platform.services.purchases.PurchasesStoreSettings;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PurchasesBuilderFactory {
    @NotNull
    private static Map<String, Map<String, String>> customPayload = new LinkedHashMap<>();
    @NotNull
    public static final PurchasesBuilderFactory INSTANCE = new PurchasesBuilderFactory();

    @NotNull
    public final PurchasesManagerBuilder createBuilder(@NotNull Activity activity, boolean isLoggingEnabled, @NotNull String helperClassName) {
        // Explicit null checks, since getClass throws NullPointerException on a null argument.
        activity.getClass();
        helperClassName.getClass();
        // Logging is only switched on here, never off, so a false flag leaves any earlier setting
        // in place.
        if (isLoggingEnabled) {
            Logger.setEnabled(true);
        }
        // Throws if AnalyticsWrapper.instance is still null, so analytics must be initialized
        // first. The no-argument listener uses the default Unity sender.
        return (new PurchasesManagerBuilder(new PurchasesStoreSettings(activity, Objects.requireNonNull(AnalyticsWrapper.instance), new UnityPurchasesListener(), helperClassName))).withPayloadBuilder(new PayloadBuilder() {
            @Override
            @Nullable
            public Map<String, String> onPayloadRequested(@NotNull String entryPoint) {
                entryPoint.getClass();
                // Example: with keys "shop" and "default", entry point "menu" gets the "default"
                // map; if neither key exists the result is null.
                Map<String, String> payload = (Map)PurchasesBuilderFactory.INSTANCE.getCustomPayload().get(entryPoint);
                if (payload == null) {
                    payload = (Map)PurchasesBuilderFactory.INSTANCE.getCustomPayload().get("default");
                }

                return payload;
            }
        });
    }

    @NotNull
    public final Map<String, Map<String, String>> getCustomPayload() {
        return customPayload;
    }

    public final void setCustomPayload(@NotNull Map<String, Map<String, String>> customPayload) {
        customPayload.getClass();
        // Stores the caller's map reference rather than a copy, so later edits to that map show up
        // in payload lookups.
        PurchasesBuilderFactory.customPayload = customPayload;
    }

    private PurchasesBuilderFactory() {
    }
}
