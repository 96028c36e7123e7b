/*
 * Subclass of bp8 that only forwards a dp8 message to the superclass constructor.
 */
package tennis.core;

public final class LiteMessageBuilder extends bp8 {
    public LiteMessageBuilder(dp8 dp8Var) {
        super(dp8Var);
    }
}
