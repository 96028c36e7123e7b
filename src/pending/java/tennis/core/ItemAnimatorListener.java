/*
 * Animator listener for one RecyclerView item animation, with its behaviour fixed by the
 * constructor used. The (animator, view) order sets mode 0, and the (view, animator) order sets
 * mode 1. When the animation ends, both modes clear the animator's listener, call adapter.c with
 * the view holder, remove the holder from an adapter list, and call adapter.i. Mode 0 also resets
 * alpha to 1 and removes the holder from q. Mode 1 removes it from o instead, and resets alpha
 * only when the animation is cancelled.
 */
package tennis.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

public final class ItemAnimatorListener extends AnimatorListenerAdapter {
    /**
     * Either 0 or 1, set only by the constructors, which differ just in the order of the animator
     * and view parameters.
     */
    public final int mode;
    public final au0 adapter;
    public final androidx.recyclerview.widget.n viewHolder;
    public final View itemView;
    public final ViewPropertyAnimator animator;

    public ItemAnimatorListener(au0 au0Var, androidx.recyclerview.widget.n nVar, ViewPropertyAnimator viewPropertyAnimator, View view) {
        this.mode = 0;
        this.adapter = au0Var;
        this.viewHolder = nVar;
        this.animator = viewPropertyAnimator;
        this.itemView = view;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationCancel(Animator animator) {
        // Mode 0 does nothing extra on cancel; alpha is reset in onAnimationEnd, which Animator
        // still calls after a cancel.
        switch (this.mode) {
            case 1:
                this.itemView.setAlpha(1.0f);
                return;
            default:
                super.onAnimationCancel(animator);
                return;
        }
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        switch (this.mode) {
            case 0:
                // Clearing the listener first keeps this callback from firing again when later
                // animations run on the same view's animator.
                this.animator.setListener(null);
                this.itemView.setAlpha(1.0f);
                au0 au0Var = this.adapter;
                androidx.recyclerview.widget.n nVar = this.viewHolder;
                au0Var.c(nVar);
                // The holder is removed from the list before adapter.i runs, so i sees this
                // animation as finished.
                au0Var.q.remove(nVar);
                au0Var.i();
                return;
            default:
                this.animator.setListener(null);
                au0 au0Var2 = this.adapter;
                androidx.recyclerview.widget.n nVar2 = this.viewHolder;
                au0Var2.c(nVar2);
                au0Var2.o.remove(nVar2);
                au0Var2.i();
                return;
        }
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationStart(Animator animator) {
        switch (this.mode) {
            // Both modes only call getClass on adapter, which throws NullPointerException if
            // adapter is null.
            case 0:
                this.adapter.getClass();
                return;
            default:
                this.adapter.getClass();
                return;
        }
    }

    public ItemAnimatorListener(au0 au0Var, androidx.recyclerview.widget.n nVar, View view, ViewPropertyAnimator viewPropertyAnimator) {
        this.mode = 1;
        this.adapter = au0Var;
        this.viewHolder = nVar;
        this.itemView = view;
        this.animator = viewPropertyAnimator;
    }
}
