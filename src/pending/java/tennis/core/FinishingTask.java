/*
 * complete runs c() first and then passes the b field, cast to zu8, to zu8.t.
 */
package tennis.core;

public final class FinishingTask extends jh7 {
    public FinishingTask(pi7 pi7Var) {
        super(pi7Var);
    }

    public final void complete() {
        c();
        zu8.t((zu8) this.b);
    }
}
