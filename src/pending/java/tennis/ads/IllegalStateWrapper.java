/*
 * Carries an IllegalStateException together with the ErrorOrigin it came from.
 */
package tennis.ads;

public final class IllegalStateWrapper extends ErrorWrapper {
    public IllegalStateWrapper(IllegalStateException exception, ErrorOrigin errorOrigin) {
        super(exception, errorOrigin);
    }
}
