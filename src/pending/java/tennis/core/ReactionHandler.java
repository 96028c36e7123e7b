/*
 * Two-argument function that reads the second argument as a Number. It then calls tt6.e with the
 * stored flag, the stored callback and the first argument cast to ne0, and returns ho4.a.
 */
package tennis.core;

public final class ReactionHandler extends z82 implements ul1 {
    public final boolean $isParsingRestore;
    public final el1 $onRestored;

    public ReactionHandler(boolean z, el1 el1Var, int i) {
        super(2);
        this.$isParsingRestore = z;
        this.$onRestored = el1Var;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((Number) obj2).intValue();
        tt6.e(this.$isParsingRestore, this.$onRestored, (ne0) obj, 1);
        return ho4.a;
    }
}
