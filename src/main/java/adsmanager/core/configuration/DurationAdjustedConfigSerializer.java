/*
 * Returns the serializer of DurationAdjustedConfig, looked up by its class; this class keeps no
 * state of its own.
 */
package adsmanager.core.configuration;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializersKt;

import org.jetbrains.annotations.NotNull;

public final class DurationAdjustedConfigSerializer {
    @NotNull
    public final KSerializer serializer() {
        return SerializersKt.serializer(DurationAdjustedConfig.class);
    }
}
