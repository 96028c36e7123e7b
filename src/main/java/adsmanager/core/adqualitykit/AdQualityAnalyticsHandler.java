/*
 * Callback contract that receives one named analytics event along with its parameter map.
 */
package adsmanager.core.adqualitykit;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface AdQualityAnalyticsHandler {

    void onEvent(
            @NotNull String name,
            @NotNull Map<String, ? extends Object> params
    );

}
