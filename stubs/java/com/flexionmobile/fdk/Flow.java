// Stand-in for the Flexion FDK (not served by any registry): one start-up step: its inputs, its success and error callbacks, and start.
package com.flexionmobile.fdk;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.function.Consumer;

/**
 * Setters only store inputs, and context, activity and the purchase listener go unread; start runs
 * the fixed work at once on the calling thread, and FLX's work always reports success.
 */
public final class Flow<S, E> {
    Context context;
    Activity activity;
    List<ItemDefinition> itemDefinitions;
    Callback<PurchaseResult> purchaseListener;
    Callback<S> success;
    Callback<E> error;
    private final Consumer<Flow<S, E>> work;

    Flow(Consumer<Flow<S, E>> work) {
        this.work = work;
    }

    public Flow<S, E> context(Context context) {
        this.context = context;
        return this;
    }

    public Flow<S, E> activity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public Flow<S, E> itemDefinitions(List<ItemDefinition> itemDefinitions) {
        this.itemDefinitions = itemDefinitions;
        return this;
    }

    public Flow<S, E> purchaseListener(Callback<PurchaseResult> purchaseListener) {
        this.purchaseListener = purchaseListener;
        return this;
    }

    public Flow<S, E> onSuccess(Callback<S> success) {
        this.success = success;
        return this;
    }

    public Flow<S, E> onError(Callback<E> error) {
        this.error = error;
        return this;
    }

    public void start() {
        work.accept(this);
    }
}
