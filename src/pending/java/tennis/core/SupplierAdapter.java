/*
 * Supplies a value from AppOpenAdParams: kind 0 returns its eventSource cast to EventSource, and
 * any other kind returns the params object itself.
 */
package tennis.core;

public final class SupplierAdapter implements ValueSupplier {

    public final int kind;

    public final AppOpenAdParams source;

    public SupplierAdapter(AppOpenAdParams source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override // tennis.core.ValueSupplier
    public final Object provide() {
        switch (this.kind) {
            case 0:
                return (EventSource) this.source.eventSource;
            default:
                return this.source;
        }
    }
}
