/*
 * Supplies a shared one-argument function object that turns a Throwable into a new FailureWrapper;
 * INSTANCE is built once when the class loads, with the constructor's name and signature.
 */
package tennis.core;

// Function reference to the FailureWrapper constructor.
public final class ExceptionWrapperFactory extends FunctionReferenceBase implements SingleArgFunction {
    public static final ExceptionWrapperFactory INSTANCE;

    static {
        ExceptionWrapperFactory instance = new ExceptionWrapperFactory(1, FailureWrapper.class, "<init>", "<init>(Ljava/lang/Throwable;)V", 0);
        INSTANCE = instance;
    }

    public ExceptionWrapperFactory(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object value) {
        // The cast throws ClassCastException for a non-Throwable argument, while null passes the
        // cast and reaches FailureWrapper.
        Throwable throwable = (Throwable) value;
        return new FailureWrapper(throwable);
    }
}
