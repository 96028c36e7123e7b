/*
 * Sends a message to a Unity object's method on a newly started thread, so the caller does not
 * wait for the send. The Object overload casts its three arguments to String, delegates, and
 * returns ho4.a.
 */
package com.beltatia.platform_unity.services.purchases;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

import tennis.core.ek0;
import tennis.core.ho4;
import tennis.core.wl1;
import tennis.core.z82;

final class DefaultUnityEventSender extends z82 implements wl1 {
    public static final DefaultUnityEventSender INSTANCE = new DefaultUnityEventSender();

    public final void invoke(@NotNull String target, @NotNull String methodName, @NotNull String method) {
        target.getClass();
        methodName.getClass();
        method.getClass();
        // Each call starts its own thread, so messages from separate calls may arrive in any
        // order.
        Executors.defaultThreadFactory().newThread(() -> {
            ek0.x(target, methodName, method);
            UnityPlayer.UnitySendMessage(target, methodName, method);
        }).start();
    }

    @Override
    public Object invoke(Object target, Object methodName, Object method) {
        this.invoke((String)target, (String)methodName, (String)method);
        return ho4.a;
    }

    public DefaultUnityEventSender() {
        super(3);
    }
}
