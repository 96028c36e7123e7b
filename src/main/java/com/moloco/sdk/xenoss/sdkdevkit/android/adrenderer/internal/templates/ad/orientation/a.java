package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.ad.orientation;

/**
 * Equality and hashing use both the orientation code and the flag, so two settings with the same
 * code but a different flag are not equal.
 */
public final class a {
    // 1 = Portrait, 2 = Landscape, 3 = None
    public final int a;
    public final boolean b;

    public a(int orientation, boolean allowOrientationChange) {
        a = orientation;
        this.b = allowOrientationChange;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof a) {
                a other = (a) o;
                if (a == other.a && b == other.b) {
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
        int hash = (a - 1) * 31;
        return Boolean.hashCode(b) + hash;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("OrientationSettings(orientation=");
        int orientation = a;
        // A code outside 1..3 prints as "null" instead of throwing.
        return builder.append(orientation != 1 ? orientation != 2 ? orientation != 3 ? "null" : "None" : "Landscape" : "Portrait")
                .append(", allowOrientationChange=").append(b).append(')').toString();
    }

    /**
     * The default is code 3 ("None") with orientation changes allowed.
     */
    public a() {
        this(3, true);
    }
}
