package tennis.core;

public final class ConstantMapper implements Mapper {
    public final int value;

    public ConstantMapper(int value) {
        this.value = value;
    }

    // Ignores the input and always yields the stored value.
    @Override
    public final Object apply(Object input){
        // The int is boxed into an Integer on every call.
        return this.value;
    }
}
