/*
 * Every DefaultMarker equals every other one and all share the class hash code; each holds a qt3
 * built with 4 and 0.
 */
package tennis.core;

public final class DefaultMarker {
    public final qt3 spec;

    public DefaultMarker() {
        int i = rt3.a;
        this.spec = new qt3(4, 0);
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof DefaultMarker;
    }

    @Override
    public final int hashCode() {
        return DefaultMarker.class.hashCode();
    }
}
