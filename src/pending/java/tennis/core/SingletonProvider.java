/*
 * Offers one eagerly created shared InstanceProvider whose get returns the value in its
 * InstanceHolder, cast to the SingletonValue the constructor wrapped.
 */
package tennis.core;

public final class SingletonProvider implements InstanceProvider {

    public static final SingletonProvider instance = new SingletonProvider();

    public final InstanceHolder provider;

    public SingletonProvider() {
        SingletonValue value = new SingletonValue();
        provider = new InstanceHolder(value);
    }

    @Override // tennis.core.InstanceProvider
    public final Object get() {
        return (SingletonValue) this.provider.value;
    }
}
