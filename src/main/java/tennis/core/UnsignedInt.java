/*
 * Wraps an int whose 32 bits are read as an unsigned value. Ordering and text follow the range 0
 * to 4294967295, while equality and hashing use the raw bits.
 */
package tennis.core;

import kotlin.jvm.internal.Intrinsics;

public final class UnsignedInt implements Comparable {
    public final int value;

    public UnsignedInt(int i) {
        this.value = i;
    }

    @Override
    public final int compareTo(Object other) {
        // The other object must be an UnsignedInt, or this cast throws ClassCastException.
        int otherValue = ((UnsignedInt) other).value;
        // Flipping the sign bit maps unsigned order onto signed order. For example, -1
        // (0xFFFFFFFF) becomes 0x7FFFFFFF and 1 becomes 0x80000001, so -1 sorts above 1.
        int flippedValue = this.value ^ 0x80000000;
        int otherFlippedValue = otherValue ^ 0x80000000;
        return Intrinsics.compare(flippedValue, otherFlippedValue);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof UnsignedInt) {
            int otherValue = ((UnsignedInt) other).value;
            if (this.value == otherValue) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.value);
    }

    @Override
    public final java.lang.String toString() {
        // Masking into a long drops sign extension, so -1 prints as 4294967295.
        long unsignedValue = this.value & 0xFFFFFFFFL;
        return String.valueOf(unsignedValue);
    }
}
