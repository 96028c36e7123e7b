/*
 * Immutable value holding one int counter, which Gson writes and reads under the short JSON key
 * "co". Equality and hashing depend on the counter alone, so two instances with the same count act
 * as the same map key.
 */
package com.drabenex.xmediator.core.infrastructure.dto.notification;

import com.google.gson.annotations.SerializedName;

public final class AdTypeStatusDto {
    @SerializedName("co")
    private final int counter;

    public AdTypeStatusDto(int counter) {
        this.counter = counter;
    }

    public final String toString() {
        return new StringBuilder("AdTypeStatusDto(counter=").append(this.counter).append(')').toString();
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof AdTypeStatusDto)) {
            return false;
        }
        return this.counter == ((AdTypeStatusDto) obj).counter;
    }

    public final int hashCode() {
        return Integer.hashCode(this.counter);
    }
}
