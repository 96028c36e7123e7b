/*
 * Exposes one shared instance whose get returns the SuppliedValue built in the constructor, held
 * inside a ValueHolder.
 */
package tennis.ads;

public final class SingletonSupplier implements ValueProvider {
    public static final SingletonSupplier instance = new SingletonSupplier();
    public final ValueHolder lazyValue;

    public SingletonSupplier() {
        SuppliedValue value = new SuppliedValue();
        lazyValue = new ValueHolder(value);
    }

    public final Object get() {
        return (SuppliedValue) lazyValue.value;
    }
}
