/*
 * Immutable value that pairs an orientation code with a flag for whether the orientation may
 * change. Equality and hashing use both fields, and the string form maps each code to a name.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.ad.orientation;

public final class OrientationSettings {
    // 1 = Portrait, 2 = Landscape, 3 = None
    public final int orientation;
    public final boolean allowOrientationChange;

    public OrientationSettings(int orientation, boolean allowOrientationChange) {
        this.orientation = orientation;
        this.allowOrientationChange = allowOrientationChange;
    }

    @Override
    public final boolean equals(Object o) {
        // Identity returns true at once; otherwise only another OrientationSettings with the same
        // code and the same flag is equal.
        if (this != o) {
            if (o instanceof OrientationSettings) {
                OrientationSettings other = (OrientationSettings) o;
                if (orientation == other.orientation && allowOrientationChange == other.allowOrientationChange) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The code is the orientation's ordinal plus one.
        int hash = (orientation - 1) * 31;
        return Boolean.hashCode(allowOrientationChange) + hash;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("OrientationSettings(orientation=");
        // Any code outside 1 to 3 prints as the text "null".
        return builder.append(orientation != 1 ? orientation != 2 ? orientation != 3 ? "null" : "None" : "Landscape" : "Portrait")
                .append(", allowOrientationChange=").append(allowOrientationChange).append(')').toString();
    }

    public OrientationSettings() {
        // The no-argument form defaults to code 3 with change allowed.
        this(3, true);
    }
}
