/*
 * An OrtbParseError that carries the list of fields found missing. Two instances are equal when
 * their lists pass z12.e, and the hash code and text form are both taken from that same list.
 */
package com.moloco.sdk.internal.ortb;

import java.util.List;

import tennis.ads.z12;

public final class MissingRequiredFields extends OrtbParseError {
    public final List items;

    public MissingRequiredFields(List list) {
        // The given list reference is stored as is, so later changes to that list show through
        // items.
        items = (List) list;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MissingRequiredFields)) {
            return false;
        }
        MissingRequiredFields missingRequiredFields = (MissingRequiredFields) other;
        if (!z12.e(items, missingRequiredFields.items)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.items.hashCode();
    }

    @Override
    public final String toString() {
        return "MissingRequiredFields(fields=" + items + ")";
    }
}
