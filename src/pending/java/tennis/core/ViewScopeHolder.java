/*
 * Takes its context from the given ij0, and keeps an o30 built from 1 and the result of vb0.z on
 * that ij0.
 */
package tennis.core;

public final class ViewScopeHolder extends ys3 {
    public final o30 scope;

    public ViewScopeHolder(ij0 ij0Var) {
        super(ij0Var.getContext());
        this.scope = new o30(1, vb0.z(ij0Var));
    }
}
