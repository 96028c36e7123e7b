/*
 * Returns the serializer held in DurationAdjustedConfig.$serializer.INSTANCE; this class keeps no
 * state of its own.
 */
package adsmanager.core.configuration;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class DurationAdjustedConfigSerializer {
    @NotNull
    public final KSerializer serializer() {
        return DurationAdjustedConfig.$serializer.INSTANCE;
    }
}
