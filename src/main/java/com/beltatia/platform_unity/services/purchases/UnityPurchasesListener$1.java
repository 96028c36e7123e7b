/*
 * Default sender for UnityPurchasesListener. Each invoke starts a new thread that calls
 * UnityPlayer.UnitySendMessage with the same three strings. The caller therefore never waits
 * for delivery, and messages sent close together can arrive in any order.
 */
package com.beltatia.platform_unity.services.purchases;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function3;

// Default event sender: forwards the message to Unity on a new thread.
final class UnityPurchasesListener$1 extends Lambda implements Function3 {
    public static final UnityPurchasesListener$1 INSTANCE = new UnityPurchasesListener$1();
    
    public UnityPurchasesListener$1() {
        super(3);
    }
    
    public final void invoke(@NotNull
    String targetClass, @NotNull
    String method, @NotNull
    String message) {
        Executors.defaultThreadFactory().newThread(() -> {
            UnityPlayer.UnitySendMessage(targetClass, method, message);
        }).start();
    }
    
    @Override
    public Object invoke(Object p1, Object p2, Object p3) {
        // The untyped entry point casts each argument to String, so a non-String argument throws
        // ClassCastException.
        invoke((String) p1, (String) p2, (String) p3);
        return Unit.INSTANCE;
    }
}
