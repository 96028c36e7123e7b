/*
 * Factory whose zzb behaviour is fixed by the constructor used. Kind 0 picks one of two eu8
 * providers using the h0 flag on the context's et7, and returns that provider's ut7 after passing
 * it to rq1.F. Kind 1 builds a gz7 from the Context in context.a and the ExecutorService held by
 * fallback.
 */
package tennis.core;

import android.content.Context;

import java.util.concurrent.ExecutorService;

public final class ProviderFactory implements fu8 {
    public final int kind;
    public final eu8 provider;
    public final Object fallback;
    public final hu8 context;

    /**
     * Kind 0 requires context.a to be an et7 and fallback to be an eu8, or the casts in zzb throw
     * ClassCastException.
     */
    public ProviderFactory(eu8 eu8Var, eu8 eu8Var2, hu8 hu8Var) {
        this.kind = 0;
        this.provider = eu8Var;
        this.fallback = eu8Var2;
        this.context = hu8Var;
    }

    @Override
    public final Object zzb() {
        switch (this.kind) {
            case 0:
                eu8 fallbackProvider = (eu8) this.fallback;
                // Both providers go through eu8.b before the flag is read, even though only one
                // result is used.
                cu8 b = eu8.b(this.provider);
                cu8 b2 = eu8.b(fallbackProvider);
                ut7 obj;
                // The flag chooses between the two providers.
                if (((et7) this.context.a).h0()) {
                    obj = (ut7) b.zzb();
                } else {
                    obj = (ut7) b2.zzb();
                }
                rq1.F(obj);
                return obj;
            default:
                Context context = (Context) this.context.a;
                ys7 configuration = (ys7) this.provider.zzb();
                ExecutorService executor = (ExecutorService) ((hu8) this.fallback).a;
                return new gz7(context, executor, gz7.g);
        }
    }

    /**
     * Kind 1 requires context.a to be a Context and fallback to be an hu8 whose a field is an
     * ExecutorService.
     */
    public ProviderFactory(hu8 hu8Var, eu8 eu8Var, hu8 hu8Var2) {
        this.kind = 1;
        this.context = hu8Var;
        this.provider = eu8Var;
        this.fallback = hu8Var2;
    }
}
